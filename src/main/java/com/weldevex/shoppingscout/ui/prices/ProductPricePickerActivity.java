/*
 * An activity for updating one product price, usually as part of a reservation. It loads the Price
 * named in the intent, plus an optional MissionReservation, and binds three PricePickerView
 * widgets, one each for the regular, loyalty and promo types, all sharing that Price. Each picker
 * can open ProductUpdateActivity to enter a new value, confirm the current value as a
 * PriceSubmission, or reset its status. Every change goes through updatePrice(), which saves the
 * Price, rebuilds this activity's result intent and toggles the Done and Swap buttons. Swap opens
 * SwapActivity, and its outcomes are passed back to the caller before this activity finishes.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.Price.PriceType;
import com.weldevex.shoppingscout.model.entity.Price.PriceUpdateStatus;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.scanner.ProductDetailActivity;
import com.weldevex.shoppingscout.ui.swap.SwapActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.shoppingscout.utils.MyUtils;

public class ProductPricePickerActivity extends SSActivity {
	private static final int REQUEST_UPDATE_PRICE = 1;
	private static final int REQUEST_SWAP = 2;
	/**
	 * The value 1 equals Activity.RESULT_FIRST_USER, which keeps it apart from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_SWAPPED = 1;
	private Price price;

	private PricePickerView pricePickerRegular, pricePickerLoyalty, pricePickerPromo;
	private Button btnSwap, btnDone;
	/**
	 * Set only when a reservation loads whose price is not yet updated. It is cleared after the
	 * first store check that succeeds, so later validations skip the check. It is also passed on
	 * to ProductUpdateActivity.
	 */
	private boolean checkStoreAround = false;
	private boolean isReplacement = false;
	/**
	 * Once any type has been updated or validated, every later result intent carries
	 * priceUpdated=true.
	 */
	private boolean priceUpdated = false;
	private MissionReservation reservation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Update Price");
		setContentView(R.layout.activity_product_price_picker);

		// refreshPrice() has already called finish() on failure. Returning here stops the view
		// setup below from touching a null price.
		if (!refreshPrice()){
			MyUtils.showInternalErrorToast();
			finish();
			return;
		}

		// A reservationId of 0 means no reservation. A failed lookup is only logged, leaving
		// reservation null and checkStoreAround false.
		if (getIntent().getLongExtra("reservationId", 0)>0) {
			try {
				reservation = getHelper().getMissionReservationDao().queryForId(getIntent().getLongExtra("reservationId", 0));
				checkStoreAround=!reservation.isPriceUpdated();
			} catch (Exception e) {
				Logger.logE("Error loading reservation", e);
			}
		}
		isReplacement = getIntent().getBooleanExtra("isReplacement", false);
		View view = findViewById(R.id.layout_header);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProductPricePickerActivity.this, ProductDetailActivity.class);
				intent.putExtra("priceId", price.getPriceId());
				// The detail screen shows the UPC only while working on a reservation.
				intent.putExtra("showUpc", reservation!=null);
				startActivity(intent);
			}
		});
		
		ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
		price.displayImage(ivImage);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(price.getProductName());
		TextView tvStore = (TextView) findViewById(R.id.tv_store);
		TextView tvCategory = (TextView) findViewById(R.id.tv_category);
		btnSwap = (Button) findViewById(R.id.btn_swap);
		btnSwap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSwaps();
			}
		});
		btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setVisibility(View.GONE);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(price.getStore()!=null){
			tvStore.setText(price.getStore().getNameAndWholeAddress());
		}else{
			tvStore.setText("");
		}
		if(price.getCategory()!=null){
			tvCategory.setText(price.getCategory().getCategoryName());
		}else{
			tvCategory.setText("");
		}

		
		// setChecked runs before the listener is attached, so the starting state is not saved
		// back. Each later toggle is stored straight away through updatePrice().
		CompoundButton switchInStock = MyUtils.createSwitch(ProductPricePickerActivity.this);
		switchInStock.setChecked(price.isInStock());
		switchInStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				price.setInStock(isChecked);
				updatePrice();
			}
		});
		LinearLayout layoutInStock = (LinearLayout) findViewById(R.id.layout_in_stock);
		layoutInStock.addView(switchInStock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		View.OnClickListener updatePriceClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPriceUpdate((PricePickerView)v);
			}
		};
		// When the store check is still pending, validation waits for it. On a false result the
		// tap is dropped and the flag stays set, so the next tap asks again.
		View.OnClickListener validatePriceClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				if(checkStoreAround){
					price.checkStoreAround(ProductPricePickerActivity.this, new SSFinishListener() {
						
						@Override
						public void onFinish(boolean result, String errorMessage) {
							if(result){
								checkStoreAround=false;
								clickValidate(v);
							}
						}
					});
				}else{
					clickValidate(v);
				}
			}
		};
		// Tapping an overlay resets that picker's type to status NONE and saves the price at once.
		View.OnClickListener overlayClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PricePickerView pricePicker = (PricePickerView)v;
				pricePicker.showOverlay(PriceUpdateStatus.NONE, true);
				price.setUpdateStatus(pricePicker.getType(), PriceUpdateStatus.NONE);
				updatePrice();
			}
		};
		
		// Every picker needs its listeners, type and price before configure(). Because all three
		// hold the same Price object, a change made through one is seen by the others.
		pricePickerRegular = (PricePickerView) findViewById(R.id.price_picker_regular);
		pricePickerRegular.setUpdatePriceClickListener(updatePriceClickListener);
		pricePickerRegular.setValidatePriceClickListener(validatePriceClickListener);
		pricePickerRegular.setOverlayClickListener(overlayClickListener);
		pricePickerRegular.setType(PriceType.REGULAR);
		pricePickerRegular.setPrice(price);
		pricePickerRegular.configure();
		
		pricePickerLoyalty = (PricePickerView) findViewById(R.id.price_picker_loyalty);
		pricePickerLoyalty.setUpdatePriceClickListener(updatePriceClickListener);
		pricePickerLoyalty.setValidatePriceClickListener(validatePriceClickListener);
		pricePickerLoyalty.setOverlayClickListener(overlayClickListener);
		pricePickerLoyalty.setType(PriceType.LOYALTY);
		pricePickerLoyalty.setPrice(price);
		pricePickerLoyalty.configure();
		
		pricePickerPromo = (PricePickerView) findViewById(R.id.price_picker_promo);
		pricePickerPromo.setUpdatePriceClickListener(updatePriceClickListener);
		pricePickerPromo.setValidatePriceClickListener(validatePriceClickListener);
		pricePickerPromo.setOverlayClickListener(overlayClickListener);
		pricePickerPromo.setType(PriceType.PROMO);
		pricePickerPromo.setPrice(price);
		pricePickerPromo.configure();
		
		showOrHideButtons();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applies each picker's overlay from the per-type status stored on the price whenever
		// window focus changes, for example after returning from a child activity. These calls
		// pass false, where user actions pass true.
		pricePickerRegular.showOverlay(price.getUpdateStatus(PriceType.REGULAR), false);
		pricePickerLoyalty.showOverlay(price.getUpdateStatus(PriceType.LOYALTY), false);
		pricePickerPromo.showOverlay(price.getUpdateStatus(PriceType.PROMO), false);
	}
	
	private void clickValidate(View v){
		PricePickerView pricePicker = (PricePickerView)v;
		validatePrice(pricePicker);
	}

	/**
	 * A missing priceId reads as 0. A missing row is turned into an exception so that it shares
	 * the catch path, and the related store, category and shopping-list objects are refreshed from
	 * the database.
	 */
	private boolean refreshPrice(){
		try {
			price = getHelper().getPriceDao().queryForId(getIntent().getLongExtra("priceId", 0));
			if(price==null){
				throw new Exception("Price not found");
			}
			getHelper().getShoppingListItemDao().refresh(price.getShoppingListItem());
			getHelper().getShoppingListDao().refresh(price.getShoppingList());
			getHelper().getStoreDao().refresh(price.getStore());
			getHelper().getCategoryDao().refresh(price.getCategory());
		} catch (Exception e) {
			Logger.logE("Error loading price", e);
			finish();
			return false;
		}
		return true;
	}

	private void showSwaps(){
		// Dereferences reservation. The Swap button is shown only when reservation is non-null,
		// which keeps this call from running without one.
		Intent intent = SwapActivity.createStartIntent(this, price.getPriceId(), price.getShoppingListItem().getId(), price.getUpcFamilyId(), reservation.getId(), true, true, false);
		startActivityForResult(intent, REQUEST_SWAP);
	}

	/**
	 * Each call replaces the previous result, so the caller receives the state after the latest
	 * change. The buttons are refreshed even if the save throws.
	 */
	private void updatePrice(){
		try {
			getHelper().getPriceDao().update(price);
			Intent intent = new Intent();
			intent.putExtra("priceId",price.getPriceId());
			if(price.getShoppingListItem()!=null){
				intent.putExtra("shoppingListItemId",price.getShoppingListItem().getId());
			}
			intent.putExtra("isReplacement",isReplacement);
			if(priceUpdated){
				intent.putExtra("priceUpdated",true);
			}
			setResult(RESULT_OK, intent);
		} catch (Exception e) {
			Logger.logE("Error updating price", e);
		}
		showOrHideButtons();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.hideKeyboard(this);
	}
	private void showOrHideButtons(){
		// Once the price counts as updated, Done replaces Swap. Before that, Swap appears only for
		// a reservation that is not a replacement.
		if(price.isUpdated()){
			btnDone.setVisibility(View.VISIBLE);
			btnSwap.setVisibility(View.GONE);
		}else{
			btnDone.setVisibility(View.GONE);
			if(reservation!=null && !isReplacement){
				btnSwap.setVisibility(View.VISIBLE);
			}else{
				btnSwap.setVisibility(View.GONE);
			}
		}
	}
	private void showPriceUpdate(PricePickerView pricePicker){
		Intent intent = new Intent(this, ProductUpdateActivity.class);
		// The type travels as its ordinal, so the receiver must map it back using the same
		// PriceType order, and reordering that enum changes the meaning.
		intent.putExtra("type", pricePicker.getType().ordinal());
		intent.putExtra("checkStoreAround",checkStoreAround);
		intent.putExtra("isReplacement",isReplacement);
		intent.putExtra("priceId", price.getPriceId());
		if(reservation!=null){
			intent.putExtra("reservationId", reservation.getId());
		}
		startActivityForResult(intent, REQUEST_UPDATE_PRICE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_UPDATE_PRICE){
			if(resultCode==RESULT_OK){
				// A missing or zero submission id means nothing was entered, so the pickers and
				// price stay as they were.
				long priceSubmissionId = data.getLongExtra("priceSubmissionId", 0);
				if(priceSubmissionId>0){
					try {
						PriceSubmission sub = getHelper().getPriceSubmissionDao().queryForId(priceSubmissionId);
						// Any type other than REGULAR or LOYALTY lands on the promo picker.
						if(sub.getPriceType()==PriceType.REGULAR){
							pricePickerRegular.showOverlay(PriceUpdateStatus.UPDATED, true);
						}else if(sub.getPriceType()==PriceType.LOYALTY){
							pricePickerLoyalty.showOverlay(PriceUpdateStatus.UPDATED, true);
						}else{
							pricePickerPromo.showOverlay(PriceUpdateStatus.UPDATED, true);
						}
						// The submitted value and quantity are copied into the shared Price,
						// marked UPDATED and unskipped, then saved and reported through
						// updatePrice().
						price.setPriceValue(sub.getPriceType(), sub.getPriceValue());
						price.setQuantity(sub.getPriceType(), sub.getQuantity());
						price.setUpdateStatus(sub.getPriceType(), PriceUpdateStatus.UPDATED);
						price.setSkipped(false);
						priceUpdated=true;
						updatePrice();
					} catch (Exception e) {
						Logger.logE("Error loading price submission", e);
					}
				}
			}
		}else if(requestCode==REQUEST_SWAP){
			if(resultCode == RESULT_OK){
				// A successful swap forwards SwapActivity's data unchanged under RESULT_SWAPPED. A
				// skip adds this priceId and a scan adds the shopping-list item id. Any other
				// result code leaves this activity open.
				setResult(RESULT_SWAPPED, data);
				finish();
			}else if(resultCode==SwapActivity.RESULT_SKIP){
				data.putExtra("priceId", price.getPriceId());
				setResult(SwapActivity.RESULT_SKIP, data);
				finish();
			}else if(resultCode == SwapActivity.RESULT_SCANNED){
				data.putExtra("shoppingListItemId",price.getShoppingListItem().getId());
				setResult(SwapActivity.RESULT_SCANNED, data);
				finish();
			}
		}
	}
	
	/**
	 * Rejects a stored value of zero or below, for example 0.00, with a warning and no state
	 * change. Otherwise it reuses the submission the price has prepared or creates one, fills it
	 * from the price for this type, saves it locally, then sends it.
	 */
	private void validatePrice(PricePickerView pricePicker){
		PriceType type = pricePicker.getType();
		if(price.getPriceValue(type) <= 0){
			MyAlertDialog.showMessage(ProductPricePickerActivity.this, MyAlertDialogType.WARNING, "Uh Oh!", "$0 doesn't seem right. Please submit the latest price.");
		}else{
			pricePicker.showOverlay(PriceUpdateStatus.VALIDATED, true);
			// save price submission
			PriceSubmission sub = price.getPreparedPriceSubmission();
			
			if(sub==null){
				// create
				sub = new PriceSubmission();
			}
			sub.setWaitingForSubmit(true);
			sub.setUserId(User.getLoggedUser().getId());
			sub.updateFromPrice(price);
			sub.setPriceType(type);
			sub.setPriceValue(price.getPriceValue(type));
			sub.setQuantity(price.getQuantity(type));
			sub.setExpireDate(price.getExpires(type));
			// The replacement flag is read from the intent again, with the same default as the
			// isReplacement field.
			sub.setReplacement(getIntent().getBooleanExtra("isReplacement", false));
			if(reservation!=null){
				sub.setReservationId(reservation.getId());
			}
			sub.save(getApplicationContext());
			// A final copy is needed so the anonymous listener can call submitJob on this
			// submission.
			final PriceSubmission sent = sub;
			sub.send(getApplicationContext(), new SSFinishListener() {
				
				@Override
				public void onFinish(boolean result, String errorMessage) {
					if(!result){
						Toast.makeText(getApplicationContext(), "Error during sending price!", Toast.LENGTH_LONG).show();
					}else{
						// The job is verified once the server holds the price.
						sent.submitJob(getApplicationContext());
					}
				}
			});
			// The VALIDATED status is set and saved right after send() is called, without waiting
			// for its callback. A failed send shows only the toast.
			price.setUpdateStatus(type, PriceUpdateStatus.VALIDATED);
			price.setSkipped(false);
			priceUpdated=true;
			updatePrice();
		}
	}
}
