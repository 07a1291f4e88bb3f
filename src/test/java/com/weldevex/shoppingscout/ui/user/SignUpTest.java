/*
 * Drives sign-up from the tutorial's Sign up button, as a first run reaches it. It checks the
 * account and default list the server holds, the local refusals of bad input, and the privacy and
 * terms pages. After a successful sign-up, the main screen opens the new list once. The
 * listIdAfterLogin preference is then cleared, so a later start opens nothing. fill sets all three
 * fields every time, so each refusal starts from a known form.
 */
package com.weldevex.shoppingscout.ui.user;

import static com.weldevex.shoppingscout.ui.user.LoginTest.dialog;
import static com.weldevex.shoppingscout.ui.user.LoginTest.message;
import static com.weldevex.shoppingscout.ui.user.LoginTest.waitForSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.WebViewActivity;
import com.weldevex.shoppingscout.ui.lists.ShoppingListDetailActivity;

import java.util.Map;

import org.junit.Test;

/** J7 sign-up with the default list, J8 the privacy and terms pages. */
public class SignUpTest extends JobTestSupport {

	@Test
	public void signUpMakesTheAccountAndTheDefaultListThatOpensOnce() throws Exception {
		final SignUpActivity signUp = openSignUp();
		fill(signUp, "dora@example.com", "secret1", "secret1");
		signUp.findViewById(R.id.btn_signup).performClick();
		waitFor("the sign-up", () -> signUp.isFinishing());
		waitForSync();

		long userId = User.getLoggedUser().getId();
		// The default list is found on the server by the new user's id; get() fails the test if
		// sign-up made none.
		Map<String, Object> list = server.lists().stream().filter(l -> l.get("userId").equals(userId)).findFirst().get();
		assertEquals("My Shopping List", list.get("name"));

		MainActivity main = next(signUp);
		Activity detail = next(main);
		assertTrue(detail instanceof ShoppingListDetailActivity);
		assertEquals(list.get("id"), detail.getIntent().getLongExtra("shoppingListId", 0));
		// getLong defaults to 0, so this holds whether the preference was removed or set to 0.
		assertEquals(0, Config.getPreferences(app()).getLong("listIdAfterLogin", 0));
		// A second start opens nothing, because the list opens only once.
		assertNull(shadowOf(launch(MainActivity.class, null)).getNextStartedActivity());
	}

	@Test
	public void signUpRefusesABadEmailUnequalOrMissingPasswordsAndATakenEmail() throws Exception {
		SignUpActivity signUp = openSignUp();
		fill(signUp, "dora@example", "secret1", "secret1");
		signUp.findViewById(R.id.btn_signup).performClick();
		assertEquals("Invalid email address", message(dialog("Error")));

		fill(signUp, "eve@example.com", "secret1", "secret2");
		signUp.findViewById(R.id.btn_signup).performClick();
		// Passwords of valid length that differ are refused with "Uh Oh", not the Error title.
		assertTrue(message(dialog("Uh Oh")).startsWith("The passwords didn't match"));

		fill(signUp, "eve@example.com", "", "");
		signUp.findViewById(R.id.btn_signup).performClick();
		assertEquals("A password is required", message(dialog("Error")));

		LoginTest.register("eve@example.com");
		// The taken email is typed with a capitalised name and is still refused; the server keeps
		// its 1 account and nobody is signed in.
		fill(signUp, "EVE@example.com", "other12", "other12");
		signUp.findViewById(R.id.btn_signup).performClick();
		assertEquals("An account with this email already exists", message(dialog("Error")));
		assertFalse(signUp.isFinishing());
		assertNull(User.getLoggedUser());
		assertEquals(1, server.users().stream().filter(u -> "eve@example.com".equals(u.get("email"))).count());
	}

	@Test
	public void privacyAndTermsOpenTheirPages() throws Exception {
		SignUpActivity signUp = openSignUp();
		signUp.findViewById(R.id.tv_privacy).performClick();
		WebViewActivity page = next(signUp);
		assertEquals("Privacy Policy", page.getTitle().toString());
		assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		signUp.findViewById(R.id.tv_terms).performClick();
		page = next(signUp);
		assertEquals("Terms and Conditions", page.getTitle().toString());
		assertEquals("file:///android_asset/terms.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// Each asset opens and its first byte reads above zero, so the pages are not empty files.
		for (String asset : new String[] { "privacy.html", "terms.html" }) assertTrue(app().getAssets().open(asset).read() > 0);
	}

	/** The sign-up screen as a first run reaches it: the tutorial's Sign up button. */
	private SignUpActivity openSignUp() throws Exception {
		// Without the tutorialDisplayed preference, the start's next screen is the tutorial.
		Activity tutorial = next(launch(MainActivity.class, null));
		tutorial.findViewById(R.id.btn_sign_up).performClick();
		return next(tutorial);
	}

	private static void fill(Activity signUp, String email, String password, String confirm) {
		((EditText) signUp.findViewById(R.id.edit_email)).setText(email);
		((EditText) signUp.findViewById(R.id.edit_password)).setText(password);
		((EditText) signUp.findViewById(R.id.edit_confirm_password)).setText(confirm);
	}
}
