/*
 * Drives the profile editor as a signed-in user would: from the main screen's edit button, through
 * the state picker and a gallery photo, to a save whose result is checked both in the account the
 * backend server object holds and in the drawer's names. Results between screens are passed back
 * by hand. Each started-for-result intent is peeked before next() takes the screen, then handed to
 * receiveResult, so that order must be kept. The password test checks the editor's local refusals
 * before one save that reaches the server.
 */
package com.weldevex.shoppingscout.ui.user;

import static com.weldevex.shoppingscout.ui.user.LoginTest.dialog;
import static com.weldevex.shoppingscout.ui.user.LoginTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.utils.MyProgressDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9 edit profile: names, a state from the picker and a photo from the gallery, saved on the server. */
public class EditProfileTest extends JobTestSupport {

	@Test
	public void editProfileSavesNamesStateAndPhotoAndTheDrawerShowsThem() throws Exception {
		User user = signInNewUser("fay@example.com");
		// A public profile, as the mission settings make it.
		User.getLoggedUser().setPublicProfileYn(true);
		User.getLoggedUser().updateOnServer(null, null);
		// The public flag is pushed and awaited first, so the later "stays public" assertion
		// checks what the editor's save sends rather than racing this update.
		waitFor("the public profile", () -> Boolean.TRUE.equals(held(user).get("publicProfileYn")));
		MainActivity main = launch(MainActivity.class, null);
		main.findViewById(R.id.btn_profile_edit).performClick();
		// Peeked rather than taken, so next() still finds the started editor and the same intent
		// can be answered at the end with receiveResult.
		IntentForResult editStart = shadowOf(main).peekNextStartedActivityForResult();
		EditProfileActivity edit = next(main);
		// The form opens filled from the signed-in account, which reads Test and New York here.
		assertEquals("Test", text(edit, R.id.edit_first_name));
		assertEquals("New York", text(edit, R.id.edit_city));
		((EditText) edit.findViewById(R.id.edit_first_name)).setText("Fay");
		((EditText) edit.findViewById(R.id.edit_last_name)).setText("Smith");

		edit.findViewById(R.id.edit_state).performClick();
		IntentForResult pickStart = shadowOf(edit).peekNextStartedActivityForResult();
		StatePickerActivity picker = next(edit);
		ListView states = (ListView) picker.findViewById(R.id.listview);
		// Rows are built straight from the adapter with getView instead of being scrolled into
		// view; before any pick the row at 32 shows the tick.
		assertEquals(View.VISIBLE, states.getAdapter().getView(32, null, states).findViewById(R.id.tick).getVisibility());
		assertEquals("California", ((TextView) states.getAdapter().getView(4, null, states).findViewById(R.id.tv_name)).getText().toString());
		// A null view is enough for performItemClick; position 4 makes the picker set its result
		// and finish.
		states.performItemClick(null, 4, 0);
		assertTrue(picker.isFinishing());
		// The picker's code and intent are delivered to the editor by hand, which shows California
		// as its code CA.
		shadowOf(edit).receiveResult(pickStart.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("CA", text(edit, R.id.edit_state));

		pickPhoto(edit);
		edit.findViewById(R.id.btn_save).performClick();
		// The save uploads the photo and updates the account asynchronously, so the result code is
		// read only once the editor is finishing.
		waitFor("the profile update", () -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		Map<String, Object> held = held(user);
		assertEquals("Fay", held.get("firstName"));
		assertEquals("the profile stays public", true, held.get("publicProfileYn"));
		assertEquals("Smith", held.get("lastName"));
		assertEquals("CA", ((Map<?, ?>) held.get("address")).get("state"));
		// The stored image URL is opened and decoded: the 600x600 picture from pickPhoto is held
		// 400 pixels wide.
		try (InputStream photo = new URL((String) held.get("imageUrl")).openStream()) {
			assertEquals(400, ImageIO.read(photo).getWidth());
		}
		assertEquals("Fay", User.getLoggedUser().getFirstName());

		// The main screen gets RESULT_OK as if the editor had returned; idling the main looper for
		// 400 ms lets the drawer redraw before its upper-cased names are read.
		shadowOf(main).receiveResult(editStart.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("FAY", ((TextView) main.findViewById(R.id.tv_first_name)).getText().toString());
		assertEquals("SMITH", ((TextView) main.findViewById(R.id.tv_last_name)).getText().toString());
	}

	@Test
	public void newPasswordMustHaveSixLettersAndBeRepeated() throws Exception {
		User user = signInNewUser("gus@example.com");
		EditProfileActivity edit = launch(EditProfileActivity.class, null);
		EditText password = (EditText) edit.findViewById(R.id.edit_password);
		EditText repeat = (EditText) edit.findViewById(R.id.edit_confirm_password);

		password.setText("abc12");
		repeat.setText("abc12");
		pickPhoto(edit);
		edit.findViewById(R.id.btn_save).performClick();
		// "abc12" has five letters, one short of the minimum, and is refused with an Error dialog
		// before any save.
		assertEquals("Password should be at least 6 letters.", message(dialog("Error")));
		// A photo is picked before this save, so the check also covers the upload's progress
		// dialog, read from MyProgressDialog's static progressDialog field, which must be absent
		// or hidden after the refusal.
		Dialog progress = (Dialog) getStatic(MyProgressDialog.class, "progressDialog");
		assertTrue("the upload's progress dialog is left open", progress == null || !progress.isShowing());

		password.setText("newpass1");
		repeat.setText("newpass2");
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("Your new password and repeated password do not match.", message(dialog("Error")));

		repeat.setText("newpass1");
		edit.findViewById(R.id.btn_save).performClick();
		waitFor("the profile update", () -> edit.isFinishing());
		// The server keeps the password under _password; it becomes newpass1 only once both fields
		// agree.
		assertEquals("newpass1", held(user).get("_password"));
	}

	/** The account as the server holds it. */
	private static Map<String, Object> held(User user) {
		// Matches on the server's id; get() throws when no such account exists, failing the test.
		return server.users().stream().filter(u -> u.get("id").equals(user.getId())).findFirst().get();
	}

	/** Add image, Gallery, and a 600x600 picture handed back as the gallery would. */
	private static void pickPhoto(EditProfileActivity edit) throws Exception {
		edit.findViewById(R.id.btn_change_photo).performClick();
		// The change-photo button opens a list dialog; item 1 starts a chooser for a result, which
		// is taken here so it can be answered below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		File file = new File(app().getCacheDir(), "picked.png");
		// A blank 600x600 PNG in the app's cache directory is handed back as a file URI, as a
		// gallery would return it; the highlighted tick confirms the editor took it.
		ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", file);
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(R.drawable.tick_highlighted, shadowOf(((android.widget.ImageView) edit.findViewById(R.id.iv_tick)).getDrawable()).getCreatedFromResId());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
