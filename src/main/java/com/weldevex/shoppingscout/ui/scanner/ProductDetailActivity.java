/*
 * Opens a product detail screen either for a stored price, found by the "priceId" extra, or for a
 * product passed as JSON in the "upcProduct" extra. For a product, it first builds and stores a
 * new Price. Both paths end with a persisted Price that ProductDetailView displays, and whose id
 * is passed to ProductPricePickerActivity when the update button is tapped.
 */
package com.weldevex.shoppingscout.ui.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.prices.ProductDetailView;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;

/*
 * Inputs: priceId or upcProduct
 */
public class ProductDetailActivity extends SSActivity {

	private Price price;
	private ProductDetailView detailView;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// priceId takes precedence when both extras are present.
		if (getIntent().hasExtra("priceId")) {
			try {
				price = getHelper().getPriceDao().queryForId(getIntent().getLongExtra("priceId", 0));
				if (price == null) {
					// A missing row is thrown here so it shares the logging, toast and finish path
					// with DAO errors.
					throw new Exception("Price not found!");
				}
			} catch (Exception e) {
				Logger.logE("Error loading price", e);
				MyUtils.showInternalErrorToast();
				finish();
				// Returning after finish stops onCreate from building the view with a null price.
				return;
			}
		} else {
			UpcProduct upcProduct = UpcProduct.createFromJson(getIntent().getStringExtra("upcProduct"));

			if (upcProduct == null) {
				Toast.makeText(getApplicationContext(), "Error loading product data!", Toast.LENGTH_LONG).show();
				Logger.logE("Error loading product data");
				finish();
				return;
			}

			// The new record has no store and is marked neither in stock nor purchased, so it
			// carries only the product data.
			price = new Price();
			price.updateFromUpcProduct(upcProduct);
			price.setStore(null); // TODO: do we want to save a price record so soon?
			price.setInStock(false);
			price.setPurchase(false);
			try {
				getHelper().getPriceDao().createOrUpdate(price);
			} catch (Exception e) {
				Logger.logE("Error saving price in ProductDetailActivity", e);
				MyUtils.showInternalErrorToast();
				finish();
				return;
			}
		}

		detailView = new ProductDetailView(this);
		detailView.setPrice(price);
		detailView.setShowUpc(getIntent().getBooleanExtra("showUpc", false));
		detailView.setUpdateClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProductUpdate();
			}
		});
		detailView.configure();
		setContentView(detailView);
		setTitle("Product Detail");
	}

	private void showProductUpdate() {
		try {
			Intent intent = new Intent(this, ProductPricePickerActivity.class);
			// Passes the id of the record loaded or saved in onCreate.
			intent.putExtra("priceId", price.getPriceId());
			startActivity(intent);
		} catch (Exception e) {
			Logger.logE("Error saving price", e);
		}
	}

}
