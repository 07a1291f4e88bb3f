package com.weldevex.shoppingscout.ui.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.lists.ItemAddedToast;
import com.weldevex.shoppingscout.ui.lists.ListPickerActivity;
import com.weldevex.shoppingscout.ui.prices.ProductDetailView;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;

/**
 * Product found by a barcode scan. The user adds it to a shopping list, or updates its price when
 * it was found in the store the scanner offered.
 * Inputs: upcProduct (JSON), shoppingListId (0 = the user picks a list), storeId (0 = no store),
 * showUpc.
 */
public class ScannedProductActivity extends SSActivity {
	private static final int REQUEST_PICK_LIST = 1;
	private static final int REQUEST_COMPARE = 2;

	private Price price;
	private ProductDetailView detailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UpcProduct upcProduct = UpcProduct.createFromJson(getIntent().getStringExtra("upcProduct"));
		if (upcProduct == null) {
			Toast.makeText(getApplicationContext(), "Error loading product data!", Toast.LENGTH_LONG).show();
			Logger.logE("Error loading product data");
			finish();
			return;
		}

		// The price is saved so the price picker can load it by id. The store is the one the user
		// confirmed in ScannerActivity, which saved it; the product is then in stock there.
		price = new Price();
		price.updateFromUpcProduct(upcProduct);
		try {
			Store store = null;
			long storeId = getIntent().getLongExtra("storeId", 0);
			if (storeId > 0) {
				store = getHelper().getStoreDao().queryForId(storeId);
			}
			price.setStore(store);
			price.setInStock(store != null);
			price.setPurchase(false);
			getHelper().getPriceDao().createOrUpdate(price);
		} catch (Exception e) {
			Logger.logE("Error saving price in ScannedProductActivity", e);
			MyUtils.showInternalErrorToast();
			finish();
			return;
		}

		setContentView(R.layout.activity_scanned_product);
		setTitle("Scanned Product");

		detailView = (ProductDetailView) findViewById(R.id.layout_view);
		detailView.setPrice(price);
		detailView.setHelper(getHelper());
		detailView.setShowUpc(getIntent().getBooleanExtra("showUpc", false));

		// A price is entered for a store, so without one the price rows do nothing.
		if (price.getStore() != null) {
			detailView.setUpdateClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showProductUpdate();
				}
			});
		}
		detailView.configure();

		Button btnAdd = (Button) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long shoppingListId = getIntent().getLongExtra("shoppingListId", 0);
				if (shoppingListId > 0) {
					addToList(shoppingListId);
				} else {
					startActivityForResult(new Intent(ScannedProductActivity.this, ListPickerActivity.class), REQUEST_PICK_LIST);
				}
			}
		});

		findViewById(R.id.btn_compare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCompare();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_LIST && resultCode == RESULT_OK && data != null) {
			addToList(data.getLongExtra("shoppingListId", 0));
		} else if (requestCode == REQUEST_COMPARE && resultCode == RESULT_OK && data != null) {
			// The chosen product takes the scanned one's place, with the same list and store.
			Intent intent = new Intent(getIntent());
			intent.putExtra("upcProduct", data.getStringExtra("upcProduct"));
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (detailView != null) {
			detailView.close();
		}
	}

	private void showProductUpdate() {
		Intent intent = new Intent(this, ProductPricePickerActivity.class);
		intent.putExtra("priceId", price.getPriceId());
		startActivity(intent);
	}

	/**
	 * Compares the product in the favourite nearby stores, whose ids are comma-joined as
	 * ShoppingList.loadItems sends them.
	 */
	private void showCompare() {
		String storeIds = "";
		try {
			for (Store store : Store.getFavoriteNearbyStoresBuilder(getHelper()).query()) {
				if (!storeIds.equals(""))
					storeIds += ",";
				storeIds += Long.toString(store.getId());
			}
		} catch (Exception e) {
			Logger.logE("Error loading stores to compare", e);
		}
		Intent intent = new Intent(this, CompareScannedActivity.class);
		intent.putExtra("upcFamilyId", price.getUpcFamilyId());
		intent.putExtra("storeIds", storeIds);
		startActivityForResult(intent, REQUEST_COMPARE);
	}

	/**
	 * Adds the product by name, as typed items are added, and closes so the next code can be
	 * scanned. Without a network nothing is added and the screen stays.
	 */
	private void addToList(long shoppingListId) {
		try {
			ShoppingList shoppingList = getHelper().getShoppingListDao().queryForId(shoppingListId);
			if (shoppingList == null) {
				throw new Exception("Shopping list not found");
			}
			if (Config.checkNetworkAvailable(this)) {
				ItemAddedToast.show(getApplicationContext(), price.getProductName());
				logAction("add_item");
				// The application context outlives this screen, which finishes before the answer.
				ShoppingListItem.quickAddItem(getApplicationContext(), price.getProductName(), shoppingList);
				finish();
			}
		} catch (Exception e) {
			Logger.logE("Error adding scanned product to list", e);
			MyUtils.showInternalErrorToast();
		}
	}
}
