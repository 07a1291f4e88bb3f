/*
 * Opens the app's database helper on the Robolectric application and counts the tables its schema
 * creates in sqlite_master, expecting exactly seventeen.
 */
package com.weldevex.shoppingscout;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void helperCreatesAllTables() {
		SSDatabaseHelper helper = new SSDatabaseHelper(RuntimeEnvironment.getApplication());
		// android_metadata and sqlite_sequence are excluded because Android and SQLite add them on
		// their own, so only the helper's own tables are counted.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT count(*) FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata','sqlite_sequence')", null);
		c.moveToFirst();
		assertEquals(17, c.getInt(0));
		c.close();
		helper.close();
	}
}
