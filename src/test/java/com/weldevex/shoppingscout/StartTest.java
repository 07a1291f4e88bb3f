/*
 * Checks where the launcher screen sends the user and how the tutorial behaves. MainActivity
 * finishes in onCreate and starts another screen until the tutorial flag is saved and a user is
 * signed in. Only then does it stay open as the drawer on its saved item. The tutorial test swipes
 * the pager with synthetic touch events and follows each button to the screen it starts.
 */
package com.weldevex.shoppingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weldevex.shoppingscout.components.HorizontalPager;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.SettingsFragment;
import com.weldevex.shoppingscout.ui.TutorialActivity;
import com.weldevex.shoppingscout.ui.user.LoginActivity;
import com.weldevex.shoppingscout.ui.user.SignUpActivity;

import org.junit.Test;

/** J1 the start and its routing, J2 the tutorial. */
public class StartTest extends JobTestSupport {

	@Test
	public void startRoutesFirstRunThenLoginThenTheDrawerOnItsLastItem() throws Exception {
		// With nothing saved yet, MainActivity finishes during onCreate and starts the tutorial,
		// which next then launches.
		Activity main = launch(MainActivity.class, null);
		assertTrue(main.isFinishing());
		assertTrue(next(main) instanceof TutorialActivity);

		// Once tutorialDisplayed is saved, the same launch routes to the login screen.
		Config.savePreference(app(), "tutorialDisplayed", true);
		main = launch(MainActivity.class, null);
		assertTrue(main.isFinishing());
		assertTrue(next(main) instanceof LoginActivity);

		signInNewUser("start@example.com");
		// With a user signed in and item 2 saved, MainActivity stays open as the drawer showing
		// Settings, both in its title and in content_frame.
		Config.savePreference(app(), "mainActivitySelectedItem", 2);
		MainActivity drawer = launch(MainActivity.class, null);
		assertFalse(drawer.isFinishing());
		assertEquals("Settings", drawer.getTitle().toString());
		assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
	}

	@Test
	public void tutorialPagesSwipeAndItsButtonsLeadToLoginOrSignUp() throws Exception {
		// A fresh test again routes to the tutorial, and next's generic return type yields the
		// TutorialActivity without a cast.
		TutorialActivity tutorial = next(launch(MainActivity.class, null));
		HorizontalPager pager = (HorizontalPager) tutorial.findViewById(R.id.pager);
		assertEquals(4, pager.getChildCount());
		assertTrue(visibleTexts(pager).contains("Save Money. Make Money."));
		assertEquals(View.GONE, tutorial.findViewById(R.id.iv_close).getVisibility());

		// After one swipe the pager is on screen 1, and the first dot shows the selected drawable,
		// checked through the resource it was created from.
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentScreen());
		ImageView dot1 = (ImageView) tutorial.findViewById(R.id.iv_dot1);
		assertEquals(R.drawable.wdotselected, shadowOf(dot1.getDrawable()).getCreatedFromResId());
		assertTrue(visibleTexts(pager).contains("Enjoy Personalized Shopping."));

		// Tapping sign up saves tutorialDisplayed, finishes the tutorial and starts
		// SignUpActivity.
		tutorial.findViewById(R.id.btn_sign_up).performClick();
		assertTrue(tutorial.isFinishing());
		assertTrue(Config.getPreferences(app()).getBoolean("tutorialDisplayed", false));
		assertTrue(next(tutorial) instanceof SignUpActivity);

		// The tutorial is relaunched directly because the previous one finished. The login button
		// and the Facebook layout both lead to LoginActivity.
		tutorial = launch(TutorialActivity.class, null);
		tutorial.findViewById(R.id.btn_login).performClick();
		assertTrue(next(tutorial) instanceof LoginActivity);
		tutorial = launch(TutorialActivity.class, null);
		tutorial.findViewById(R.id.layout_login_fb).performClick();
		assertTrue(next(tutorial) instanceof LoginActivity);
	}

	/** A fast swipe from right to left across the pager, as a finger would. */
	private static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		// The finger moves from 90% through 60% to 30% of the width in 40 ms. For a 480-pixel
		// pager that is 432, 288 and 144, so 288 pixels in 40 ms.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.6f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w * 0.3f, y, 0));
		// 500 ms of looper time lets whatever the pager posted after the release run before the
		// page is checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}
}
