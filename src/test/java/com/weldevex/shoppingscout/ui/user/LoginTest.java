/*
 * Exercises the login screen against the backend server object: email sign-in with the live email
 * check, password reset, Facebook sign-in, and visitor mode with its banners. Each test reaches
 * the screen from MainActivity with the tutorial marked as seen. Each successful sign-in is
 * followed by waitForSync, so the sync and push registration it starts are done before the next
 * step. The static helpers register, dialog, message and waitForSync are shared with the profile
 * and sign-up tests. dialog waits for an alert by exact title, and message reads that alert's text
 * and then dismisses it.
 */
package com.weldevex.shoppingscout.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.SSSynchronizer;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 email login with the live email check, J4 password reset, J5 Facebook, J6 visitor. */
public class LoginTest extends JobTestSupport {

	@Test
	public void emailLoginChecksTheEmailLiveAndRefusesBadInput() throws Exception {
		register("ann@example.com");
		// An address without a dot after the @ is refused locally with an Error dialog; no login
		// request is made.
		LoginActivity login = logIn("ann@example", "secret1");
		assertEquals("Invalid email address", message(dialog("Error")));

		// Once verify has ticked the email, an empty password disables Sign in, so it cannot be
		// tapped.
		EditText password = verify(login, "ann@example.com");
		password.setText("");
		assertFalse(login.findViewById(R.id.btn_signin).isEnabled());

		password.setText("wrong1");
		login.findViewById(R.id.btn_signin).performClick();
		assertTrue(message(dialog("Uh Oh")).startsWith("The password didn't match"));

		password.setText("secret1");
		login.findViewById(R.id.btn_signin).performClick();
		waitFor("the login", () -> login.isFinishing());
		assertEquals("ann@example.com", User.getLoggedUser().getEmail());
		assertTrue(next(login) instanceof MainActivity);
		waitForSync();

		// A fresh login screen is needed after the finished one; titles are compared exactly, so
		// "Uh oh!" here and "Uh Oh" above are distinct dialogs.
		LoginActivity again = launch(LoginActivity.class, null);
		((EditText) again.findViewById(R.id.edit_email)).setText("nobody@example.com");
		((EditText) again.findViewById(R.id.edit_password)).setText("secret1");
		again.findViewById(R.id.btn_signin).performClick();
		assertTrue(message(dialog("Uh oh!")).startsWith("That email isn't recognized"));
	}

	@Test
	public void passwordResetMailsATemporaryPasswordThatSignsIn() throws Exception {
		register("bob@example.com");
		LoginActivity login = openLogin();
		EditText password = verify(login, "bob@example.com");
		password.setText("forgot");
		// A wrong password brings up the "Uh Oh" dialog, whose positive button asks the server to
		// mail a temporary password.
		login.findViewById(R.id.btn_signin).performClick();

		dialog("Uh Oh").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(message(dialog("Confirmation")).startsWith("Your temporary password has been emailed"));
		// The temporary password is read from the server's account under _password; it has 8
		// characters and signs in like any other.
		String temporary = (String) account("bob@example.com").get("_password");
		assertEquals(8, temporary.length());

		password.setText(temporary);
		login.findViewById(R.id.btn_signin).performClick();
		waitFor("the login", () -> login.isFinishing());
		assertEquals("bob@example.com", User.getLoggedUser().getEmail());
		waitForSync();
	}

	@Test
	public void facebookSignInRegistersOnceThenSignsIn() throws Exception {
		// Facebook sign-in here follows the facebook.id and facebook.email system properties; the
		// finally block clears them so later tests see no Facebook user.
		try {
			LoginActivity login = openLogin();
			login.findViewById(R.id.btn_signin_fb).performClick();
			assertTrue(message(dialog("Facebook error")).contains("no Facebook user"));

			System.setProperty("facebook.id", "fb-77");
			login.findViewById(R.id.btn_signin_fb).performClick();
			// An id without an email is not enough to register, and gives the generic error.
			assertEquals("Error during facebook login!", message(dialog("Facebook error")));

			System.setProperty("facebook.email", "carl@example.com");
			login.findViewById(R.id.btn_signin_fb).performClick();
			// With both set, the first tap registers a new account with that email and stores the
			// id as _facebookUID.
			waitFor("the Facebook registration", () -> login.isFinishing());
			assertEquals("fb-77", account("carl@example.com").get("_facebookUID"));
			long id = User.getLoggedUser().getId();
			waitForSync();

			LoginActivity again = launch(LoginActivity.class, null);
			again.findViewById(R.id.btn_signin_fb).performClick();
			waitFor("the Facebook login", () -> again.isFinishing());
			// A second tap signs in to the same user id, and the server still holds only 1 account
			// for the email.
			assertEquals(id, User.getLoggedUser().getId());
			assertEquals(1, server.users().stream().filter(u -> "carl@example.com".equals(u.get("email"))).count());
			waitForSync();
		} finally {
			System.clearProperty("facebook.id");
			System.clearProperty("facebook.email");
		}
	}

	@Test
	public void visitorGetsTheBannersThatLeadToLoginAndSignUp() throws Exception {
		MainActivity main = next(visit(openLogin()));
		assertEquals("WELCOME", ((TextView) main.findViewById(R.id.tv_first_name)).getText().toString());
		assertEquals("VISITOR", ((TextView) main.findViewById(R.id.tv_last_name)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_profile_edit).getVisibility());
		// The visitor banner inside the lists content; its Sign in finishes the main screen and
		// signs the visitor out, leaving no logged user.
		View listsBanner = main.findViewById(R.id.content_frame).findViewById(R.id.view_visitor_login);
		assertEquals(View.VISIBLE, listsBanner.getVisibility());
		listsBanner.findViewById(R.id.btn_signin).performClick();
		assertTrue(main.isFinishing());
		assertNull(User.getLoggedUser());

		// next(main) is the login screen the banner started; skipping again gives a new visitor,
		// whose drawer banner leads to sign-up instead.
		main = next(visit(next(main)));
		View drawerBanner = main.findViewById(R.id.left_drawer).findViewById(R.id.view_visitor_login);
		assertEquals(View.VISIBLE, drawerBanner.getVisibility());
		drawerBanner.findViewById(R.id.btn_signup).performClick();
		assertTrue(main.isFinishing());
		assertNull(User.getLoggedUser());
		assertTrue(next(main) instanceof SignUpActivity);
	}

	/** Skip for now on the login screen. */
	private static LoginActivity visit(final LoginActivity login) throws Exception {
		login.findViewById(R.id.tv_skip).performClick();
		// Skipping signs in a visitor asynchronously, so the test waits for the login screen to
		// finish before checking isVisitor.
		waitFor("the visitor", () -> login.isFinishing());
		assertTrue(User.getLoggedUser().isVisitor());
		waitForSync();
		return login;
	}

	/** The login screen as the start reaches it once the tutorial was seen. */
	private static LoginActivity openLogin() throws Exception {
		// With the tutorial marked as seen, MainActivity's next screen is the login screen rather
		// than the tutorial that SignUpTest's openSignUp goes through.
		Config.savePreference(app(), "tutorialDisplayed", true);
		return next(launch(MainActivity.class, null));
	}

	/** Opens the login screen from the start, types the email and password and taps Sign in. */
	public static LoginActivity logIn(String email, String password) throws Exception {
		LoginActivity login = openLogin();
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_signin).performClick();
		return login;
	}

	/** An account on the backend with the password secret1. */
	public static User register(String email) throws Exception {
		// Registers straight through a request, without any screen; newsletter=false travels in
		// the path's query and run executes the request. The error message is shown if the server
		// refuses.
		SSRequest r = new SSRequest("register?newsletter=false", SSRequestMethod.POST);
		r.addParamString("email", email);
		r.addParamString("password", "secret1");
		r.setObjectTypeReference(new TypeReference<User>() {});
		User user = (User) run(r);
		assertTrue(r.getErrorMessage(), r.isOk());
		return user;
	}

	private static Map<String, Object> account(String email) {
		return server.users().stream().filter(u -> email.equals(u.get("email"))).findFirst().get();
	}

	/** Types a known email and waits for the live check to tick it; gives the password field. */
	private static EditText verify(LoginActivity login, String address) throws Exception {
		final EditText email = (EditText) login.findViewById(R.id.edit_email);
		email.setText(address);
		// Idling the main looper for 600 ms lets delayed work from the text change run. The wait
		// then polls until the right-hand compound drawable (index 2) exists and is the
		// highlighted tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor("the email check", () -> email.getCompoundDrawables()[2] != null
				&& shadowOf(email.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.tick_highlighted);
		return (EditText) login.findViewById(R.id.edit_password);
	}

	/** Waits for the app's alert with this title. */
	static AlertDialog dialog(final String title) throws Exception {
		waitFor("the dialog " + title, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Only a showing alert with this exact title counts; String.valueOf turns a null title
			// into "null", so no exception is thrown while waiting.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog's message; the dialog is closed. */
	static String message(AlertDialog d) {
		// The text is read before dismiss, so the next dialog call cannot match this alert again.
		String text = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		return text;
	}

	/** Waits for the sync and the push registration that every sign-in starts. */
	public static void waitForSync() throws Exception {
		// The private static syncing flag is read by reflection; the push registration is then
		// matched by the signed-in user's id among the server's push endpoints.
		waitFor("the sync", () -> !(Boolean) getStatic(SSSynchronizer.class, "syncing"));
		final long id = User.getLoggedUser().getId();
		waitFor("the push registration", () -> server.pushEndpoints().stream().anyMatch(e -> ((Number) e.get("userId")).longValue() == id));
	}
}
