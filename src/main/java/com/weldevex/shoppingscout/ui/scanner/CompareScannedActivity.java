/*
 * Shows up to ten products similar to a scanned product family across chosen stores and lets the
 * user pick one to hand back. onCreate reads upcFamilyId and storeIds from the launching intent,
 * attaches CompareAdapter to the list and calls loadProducts. The request's finish listener
 * flattens the per-store response into the shared products list, which the adapter renders.
 * Tapping a row returns that product as JSON with RESULT_OK and closes the screen, while an empty
 * or failed response shows a toast and also closes it.
 */
package com.weldevex.shoppingscout.ui.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompareScannedActivity extends SSActivity {

	/**
	 * Defaults to 0 when the intent carries no upcFamilyId, and is sent unchanged as a request
	 * parameter.
	 */
	private long upcFamilyId;
	private String storeIds;
	/**
	 * Shared state: the request listener refills it, and both the adapter and the click listener
	 * index into it by position.
	 */
	private List<UpcProduct> products = new ArrayList<UpcProduct>();
	private CompareAdapter adapter = new CompareAdapter();
	private ListView listView;
	private SSRequest request;
	

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setTitle("Compare products");
		
		setContentView(R.layout.activity_compare_scanned);
		upcFamilyId = getIntent().getLongExtra("upcFamilyId", 0);
		storeIds = getIntent().getStringExtra("storeIds");
		
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match indices in products because the adapter builds one row per
				// element, in order.
				UpcProduct product = products.get(position);
				Intent intent = new Intent();
				// The product is sent as a JSON string under the same "upcProduct" extra name that
				// ProductDetailActivity parses.
				intent.putExtra("upcProduct", product.toJson());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		loadProducts();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (request != null) request.close();
	}
	
	private void loadProducts() {
		LoadingView.show(this, listView, false, "Loading...");
		// Closes any earlier request before replacing it, so only the newest one is held.
		if (request != null) request.close();
		request = new SSRequest("products/similarInStores");
		request.addParam("varyBrand", false);
		request.addParam("varySize", false);
		request.addParam("limit", 10);
		request.addParam("upcFamilyId", upcFamilyId);
		request.addParam("storeIds", storeIds);
		// The response is parsed as a map from store id to that store's product list.
		request.setObjectTypeReference(new TypeReference<Map<String, List<UpcProduct>>>() {});
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@SuppressWarnings("unchecked")
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
				LoadingView.hide(listView);
				// Cleared before the result is checked, so a failed call leaves no old rows behind
				// before finish.
				products.clear();
				if (aRequest.isOk()) {
					Map<String, List<UpcProduct>> stores = (Map<String, List<UpcProduct>>) responseObject;
					// Merges every store's list into one list, and row order follows the map's key
					// order. A store with three products adds three rows.
					for (String storeId : stores.keySet()) {
						List<UpcProduct> tmpProducts = stores.get(storeId);
						for (UpcProduct product : tmpProducts) {
							products.add(product);
						}
					}
					adapter.notifyDataSetChanged();
					
					// An OK response with no products in any store still closes the screen, after
					// the adapter has been told the list is empty.
					if (products.size() == 0) {
						Toast.makeText(getApplicationContext(), "No similiar products found", Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					Toast.makeText(getApplicationContext(), aRequest.getErrorMessage(), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		request.exec();
	}
	
	private class CompareAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout;
			// Reuses a recycled row only if it carries the "product" tag set below; otherwise a
			// fresh row is inflated.
			if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals("product")) {
				layout = getLayoutInflater().inflate(R.layout.item_swap, null);
				layout.setTag("product");
			} else {
				layout = convertView;
			}

			UpcProduct product = products.get(position);

			ImageView ivIcon = (ImageView) layout.findViewById(R.id.iv_icon);
			SSImageLoader.displayImage(product.getImageSource(), ivIcon, R.drawable.item_default);

			TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
			tvName.setText(product.getProductName());
			
			TextView tvStore = (TextView) layout.findViewById(R.id.tv_store);
			tvStore.setText(product.getNameAndAddress());

			TextView tvPrice = (TextView) layout.findViewById(R.id.tv_price);
			// A lowest price of 0 is treated as unknown and shown as N/A rather than $0.00.
			if (product.getLowestPrice() == 0) {
				tvPrice.setText("N/A");
			} else {
				tvPrice.setText(String.format(Locale.US, "$%.2f",product.getLowestPrice()));
			}

			float savingsPerc = 0.0f;
			// Savings are computed only when both prices are positive. For example, a highest
			// price of 4.00 and a lowest of 3.00 give savings of 1.00, and 100 * 1.00 / 4.00 = 25,
			// shown as "save 25%".
			if (product.getHighestPrice() > 0 && product.getLowestPrice() > 0) {
				float savings = product.getHighestPrice() - product.getLowestPrice();
				savingsPerc = (100 * savings / product.getHighestPrice());
			}
			TextView tvSavings = (TextView) layout.findViewById(R.id.tv_savings);
			tvSavings.setText(String.format(Locale.US, "save %.0f", savingsPerc) + "%");
			// Hidden when no saving was computed, which includes the case where both prices are
			// equal.
			if (savingsPerc > 0.0f) {
				tvSavings.setVisibility(View.VISIBLE);
			} else {
				tvSavings.setVisibility(View.GONE);
			}
			
			// The item_swap layout has an exclusion overlay that this screen keeps hidden.
			layout.findViewById(R.id.excluded_overlay).setVisibility(View.INVISIBLE);

			return layout;
		}

	}
	
}
