package com.weldevex.shoppingscout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldevex.shoppingscout.ui.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the backend stand-in, then the app as Android starts it: MainApplication,
 * then the launcher MainActivity, following the screens it routes to. Prints the screen's texts
 * and saves a picture of it as target/start.png. Not a test: surefire runs it only by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends JobTestSupport {

	@Test
	public void start() throws Exception {
		Activity shown = launch(MainActivity.class, null);
		while (shown.isFinishing() && shadowOf(shown).peekNextStartedActivity() != null) {
			shown = next(shown);
		}
		idle();
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		View root = shown.getWindow().getDecorView().getRootView();
		for (String text : visibleTexts(root)) System.out.println("  " + text);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}
