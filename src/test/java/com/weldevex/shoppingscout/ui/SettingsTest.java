/*
 * Opens the settings screen from drawer position 4, reads every row's text, then clicks the rows
 * and checks what each one starts. That covers the tutorial in its closeable form, asset pages in
 * WebViewActivity, a chooser around a mail intent, and view intents for the four follow-us
 * buttons. The quick-tips switch is flipped twice, and tipsShown reads back the six per-tip
 * preference flags after each flip. Rows are built straight from the adapter through row(), so the
 * checks do not depend on which rows are laid out.
 */
package com.weldevex.shoppingscout.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

/** J13 settings: version, how it works, pages, contact, the tips switch, follow-us links (the rewards switch: RewardsTest). */
public class SettingsTest extends JobTestSupport {

	@Test
	public void settingsRowsSwitchesAndLinks() throws Exception {
		signInNewUser("kim@example.com");
		MainActivity main = launch(MainActivity.class, null);
		ListView drawer = (ListView) main.findViewById(R.id.sidebar_listview);
		// Position 4 is Settings; a null view is enough for this click.
		drawer.performItemClick(null, 4, 0);
		idle();
		ListView rows = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listview);
		List<String> texts = new ArrayList<String>();
		// Rows come from the adapter; texts are gathered from each row's views depth-first.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) texts(row(rows, i), texts);
		assertEquals("[ABOUT, Version 1.0, How It Works, Privacy Policy, Terms and Conditions, Contact Us, Quick Tips, Rewards]", texts.toString());

		click(rows, 2);
		TutorialActivity tutorial = next(main);
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.iv_close).getVisibility());
		// Opened from settings, the tutorial shows only its close button, not its button bar.
		assertEquals(View.GONE, tutorial.findViewById(R.id.layout_buttons).getVisibility());
		tutorial.findViewById(R.id.iv_close).performClick();
		assertTrue(tutorial.isFinishing());

		click(rows, 3);
		WebViewActivity page = next(main);
		assertEquals("Privacy Policy", page.getTitle().toString());
		assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		click(rows, 4);
		// Terms open the same page activity, with the asset address passed in the url extra.
		assertEquals("file:///android_asset/terms.html", next(main).getIntent().getStringExtra("url"));

		click(rows, 5);
		// The send intent comes wrapped in the started chooser's EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("hello@exampleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The switch is the row's last child.
		CompoundButton tips = (CompoundButton) last((ViewGroup) row(rows, 6));
		assertTrue(tips.isChecked());
		tips.performClick();
		// Turning tips off sets all six flags to true; turning them on again sets all six to
		// false.
		assertEquals("[true, true, true, true, true, true]", tipsShown());
		// Rebuilt, since getView with no recycled view makes a fresh row that shows the stored
		// state.
		tips = (CompoundButton) last((ViewGroup) row(rows, 6));
		assertFalse(tips.isChecked());
		tips.performClick();
		assertEquals("[false, false, false, false, false, false]", tipsShown());

		String[] links = { "https://www.facebook.com/exampleapp", "https://twitter.com/exampleapp",
				"https://plus.google.com/100000000000000000000", "http://www.pinterest.com/exampleapp/" };
		int[] ids = { R.id.layout_facebook, R.id.layout_twitter, R.id.layout_google, R.id.layout_pinterest };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(links[i], view.getDataString());
		}
	}

	/** The "don't show" flags of the six tips, kept under their class names (SavingsTipView ... TripMapTipView). */
	private static String tipsShown() {
		// A TreeMap orders the entries by key, so the six values come out in class-name order; the
		// pattern keeps only keys of TipView classes under the ui package.
		return new TreeMap<String, Object>(Config.getPreferences(app()).getAll()).entrySet().stream()
				.filter(e -> e.getKey().matches("com\\.weldevex\\.shoppingscout\\.ui\\.\\w+\\.\\w+TipView")).map(e -> String.valueOf(e.getValue())).collect(Collectors.toList()).toString();
	}

	private static View row(ListView rows, int position) {
		return rows.getAdapter().getView(position, null, rows);
	}

	private static void click(ListView rows, int position) {
		rows.performItemClick(row(rows, position), position, 0);
	}

	private static void texts(View view, List<String> texts) {
		// Empty TextViews are skipped, so blank labels add nothing to the list.
		if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static View last(ViewGroup group) {
		return group.getChildAt(group.getChildCount() - 1);
	}
}
