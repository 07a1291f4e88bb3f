package com.weldevex.shoppingscout.ui;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.ui.prices.PricePredictionView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job J42: TestActivity shows its sample price forecast. */
public class TestActivityTest extends JobTestSupport {

	@Test
	public void showsTheSampleForecast() throws Exception {
		// Declared in the manifest, so it can be started (nothing in the app starts it).
		app().getPackageManager().getActivityInfo(new ComponentName(app(), TestActivity.class), 0);
		TestActivity screen = launch(TestActivity.class, new Intent(app(), TestActivity.class));
		PricePredictionView view = (PricePredictionView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

		final List<String> drawn = new ArrayList<String>();
		final List<String> white = new ArrayList<String>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
				if (paint.getColor() == Color.WHITE) white.add(text);
			}
		};
		view.draw(canvas);
		// The estimate ($9.15 against a regional $8.07) falls in the third quarter, "Good".
		assertEquals("[Amazing, Great, Good, Okay, ShoppingScout, Estimate - $9.15]", drawn.toString());
		assertEquals("[Good, ShoppingScout, Estimate - $9.15]", white.toString());
	}
}
