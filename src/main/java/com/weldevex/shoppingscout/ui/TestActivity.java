/*
 * Shows a PricePredictionView filled with fixed national and regional prediction values, plus an
 * action-bar button that forces the view to redraw.
 */
package com.weldevex.shoppingscout.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.model.PricePrediction;
import com.weldevex.shoppingscout.ui.prices.PricePredictionView;

public class TestActivity extends SSActivity {

	PricePredictionView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sample values keep each estimate inside its range: national 9.15 within 5.42–15.44,
		// regional 8.07 within 3.65–17.86.
		PricePrediction pricePrediction = new PricePrediction();
		pricePrediction.setEstimatedPrice(9.15);
		pricePrediction.setEstimatedPriceMin(5.42);
		pricePrediction.setEstimatedPriceMax(15.44);
		pricePrediction.setSigma(0.26178315396526186);

		PricePrediction.RegionalPrediction regional = new PricePrediction.RegionalPrediction();
		regional.setEstimatedRegionalPrice(8.07);
		regional.setEstimatedRegionalPriceMin(3.65);
		regional.setEstimatedRegionalPriceMax(17.86);
		regional.setRegionalSigma(0.39699470482793936);

		pricePrediction.setRegional(regional);

		view = new PricePredictionView(this);
		view.setPricePrediction(pricePrediction);

		setContentView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the same id onOptionsItemSelected checks for.
		menu.add(0, 1, 0, "test").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Triggers a redraw with the same prediction data; the model is not changed.
			view.invalidate();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
