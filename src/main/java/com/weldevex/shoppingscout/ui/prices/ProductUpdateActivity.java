/*
 * Edits one stored price of a product at a store (quantity, price, and, for non-regular types, an
 * expiry date and a special offer), then turns the input into a PriceSubmission that is saved,
 * sent and returned to the caller. onCreate must first load the price through refresh, because
 * every later step reads price and priceType. The field activeBox holds the selected input box,
 * and selectBox is the single switch that highlights it and opens its bottom control: keyboard
 * toolbar, date picker or option list. selectNextBox walks the boxes in order, and confirmPrice
 * validates the values and builds the offer parameters before close ends the screen.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.PriceSubmissionOfferValue;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyDateUtils;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProductUpdateActivity extends SSActivity
{
	/**
	 * Request code passed to startActivityForResult in takePhoto and matched in onActivityResult.
	 */
	private final static int CAPTURE_IMAGE=1;

	/**
	 * Loaded by refresh from the "priceId" intent extra. priceType comes from the "type" extra as
	 * an ordinal of Price.PriceType and decides which stored values prefill the form and whether
	 * the expiry and offer boxes exist.
	 */
	private Price price;
	private Price.PriceType priceType;

	/**
	 * True while a keyboard toolbar, date picker or list is open. selectBox then waits 100 ms
	 * before opening the next control, which matches the 100 ms hide animations.
	 */
	private boolean bottomControlDisplayed=false;

	private ScrollView scrollView;
	private LinearLayout layoutBoxes;
	private TextView tvQuantityFor;
	private EditText editQuantity;
	private LinearLayout layoutQuantity;
	private TextView tvQuantityTitle;
	private EditText editPrice;
	private LinearLayout layoutPrice;
	private TextView tvPriceTitle;
	private TextView tvPriceDollar;
	private TextView tvExpires;
	private TextView tvExpiresTitle;
	private LinearLayout layoutExpires;
	private TextView tvSpecialOffer;
	private TextView tvSpecialOfferTitle;
	private LinearLayout layoutSpecialOffer;

	private LinearLayout layoutSPBoxes;
	private TextView tvSPBuy;
	private EditText editSPBuy;
	private LinearLayout layoutSPBuy;
	private TextView tvSPGet;
	private EditText editSPGet;
	private LinearLayout layoutSPGet;
	private LinearLayout layoutSPItems;
	private TextView tvSPItems;
	private EditText editSPItems;
	private TextView tvSPPercentageOff;
	private EditText editSPPercentageOff;
	private LinearLayout layoutSPPercentageOff;

	private View toolbar;
	private TextView tvToolbarTitle;
	private Button btnNext;

	private View layoutDatePicker;
	private DatePicker datePicker;
	/**
	 * A null value means "does not expire". It is set by the picker, cleared by the
	 * does-not-expire button and copied into the submission only when non-null.
	 */
	private Date pickedDate;
	private Button btnDoesNotExpire;

	private ListView listView;

	private Button btnConfirm;
	private TextWatcher priceTextWatcher;

	/**
	 * The highlighted box layout, compared by identity everywhere. Null means no box is selected,
	 * and in that case selectBox shows the confirm button.
	 */
	private View activeBox;

	private int blueColor;
	private int grayColor;

	/**
	 * The order must match SpecialOfferType, because a tapped list position is turned into a type
	 * with values()[position]. Position 2, "% Off", becomes PERCENTAGE_OFF.
	 */
	private String[] specialOfferNames = new String[]{"None","Buy # Get #", "% Off","Buy # for $ each", "Other"};
	private SpecialOfferType selectedSpecialOfferType=SpecialOfferType.NONE;

	/**
	 * Indexed by SpecialOfferSubType ordinal, both for list taps and for the label written to
	 * tvSPItems, which updateSpecialOfferText then repeats.
	 */
	private String[] spSubTypeNames = new String[]{"Items", "Free", "% Off"};
	private SpecialOfferSubType selectedSPSubType=SpecialOfferSubType.ITEMS;

	/**
	 * Rotated 400x400 thumbnail from the camera. If set, confirmPrice attaches it to the
	 * submission as Base64 PNG, whatever the offer type.
	 */
	private Bitmap addedImage=null;
	/**
	 * Set just before the camera starts and kept in the instance state, so onActivityResult still
	 * finds it if the activity was recreated while the camera ran. It is cleared once the image is
	 * read.
	 */
	private String capturedImageUri=null;

	/**
	 * When true, confirming first runs price.checkStoreAround and confirms only if that reports
	 * success. The flag is then cleared so a later confirm skips the check.
	 */
	private boolean checkStoreAround=false;

	/**
	 * Wires every box to selectBox, prefills values from the price, restores saved input when
	 * recreated, and then schedules the first box selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// refresh has to succeed before any view work because the rest of onCreate reads price and
		// priceType. On failure the activity finishes without setting a layout.
		if(!refresh()) {
			finish();
			return;
		}

		checkStoreAround=getIntent().getBooleanExtra("checkStoreAround", false);

		setContentView(R.layout.activity_product_update);
		setTitle("Update "+price.getPriceTitle(priceType));

		this.disableHidingKeyboard = true;

		blueColor = getResources().getColor(R.color.lighter_blue);
		grayColor = getResources().getColor(android.R.color.darker_gray);

		ImageView ivImage = (ImageView)findViewById(R.id.iv_image);
		price.displayImage(ivImage);

		TextView tvName = (TextView)findViewById(R.id.tv_name);
		tvName.setText(price.getProductName());

		TextView tvStore = (TextView)findViewById(R.id.tv_store);
		tvStore.setText(price.getStore().getNameAndWholeAddress());

		View.OnClickListener boxClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectBox(v);
			}
		};

		// Only the key-up of Enter is handled, so one press runs done() once rather than on both
		// down and up. done() closes the current box, which shows the confirm button.
		View.OnKeyListener keyboardNextListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					done();
					handled = true;
				}
				return handled;
			}
		};

		scrollView = (ScrollView)findViewById(R.id.scrollview);
		setupScrollViewForKeyboard(R.id.scrollview);

		layoutBoxes = (LinearLayout)findViewById(R.id.layout_boxes);
		int borderColor = getResources().getColor(R.color.lighter_gray);
		MyUtils.setViewBackgroundDrawable(layoutBoxes, MyUtils.getRoundedBackground(this, borderColor, 5, 5, 5, 5));

		layoutQuantity = (LinearLayout)findViewById(R.id.layout_quantity);
		layoutQuantity.setOnClickListener(boxClickListener);

		layoutPrice = (LinearLayout)findViewById(R.id.layout_price);
		layoutPrice.setOnClickListener(boxClickListener);

		layoutExpires = (LinearLayout)findViewById(R.id.layout_expires);
		layoutExpires.setOnClickListener(boxClickListener);

		layoutSpecialOffer = (LinearLayout)findViewById(R.id.layout_special_offer);
		layoutSpecialOffer.setOnClickListener(boxClickListener);


		layoutSPBoxes = (LinearLayout)findViewById(R.id.layout_sp_boxes);
		layoutSPBoxes.setVisibility(View.GONE);

		layoutSPBuy = (LinearLayout)findViewById(R.id.layout_sp_buy);
		layoutSPBuy.setOnClickListener(boxClickListener);

		layoutSPGet = (LinearLayout)findViewById(R.id.layout_sp_get);
		layoutSPGet.setOnClickListener(boxClickListener);

		layoutSPItems = (LinearLayout)findViewById(R.id.layout_sp_items);
		layoutSPItems.setOnClickListener(boxClickListener);

		layoutSPPercentageOff = (LinearLayout)findViewById(R.id.layout_sp_percentage_off);
		layoutSPPercentageOff.setOnClickListener(boxClickListener);

		editQuantity = (EditText)findViewById(R.id.edit_quantity);
		editQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					selectBox(layoutQuantity);
				}
			}
		});

		editQuantity.setOnKeyListener(keyboardNextListener);

		// A stored quantity of zero or less is shown as 1, so the quantity check in confirmPrice
		// passes unless the user clears the field.
		int initialQuantity = price.getQuantity(priceType);
		if(initialQuantity <=0)
			initialQuantity=1;
		editQuantity.setText(Integer.toString(initialQuantity));

		tvQuantityFor = (TextView)findViewById(R.id.tv_quantity_for);
		tvQuantityTitle = (TextView)findViewById(R.id.tv_quantity_title);

		editPrice = (EditText)findViewById(R.id.edit_price);
		editPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					selectBox(layoutPrice);
				}
			}
		});
		editPrice.setOnKeyListener(keyboardNextListener);

		// Formatted with Locale.US so the decimal separator is a period, which is what the watcher
		// below strips. This text is set before the watcher is attached, so it is not reformatted.
		editPrice.setText(String.format(Locale.US, "%.2f", price.getPriceValue(priceType)));

		priceTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Turns the field into cash-register entry: the dot is removed, the digits are
				// read as cents (0 is passed as the fallback), and the value is written back with
				// two decimals. Typing 3 after "12.50" gives "12.503", then 12503, then "125.03".
				// Deleting from "12.50" gives "12.5", then 125, then "1.25".
				String original = editPrice.getText().toString().replace(".", "");

				int n = MyUtils.strToInt(original, 0);
				float formatted = n / 100.0f;

				// The watcher is detached around setText, because otherwise its own edit would
				// call onTextChanged again without end.
				editPrice.removeTextChangedListener(priceTextWatcher);

				editPrice.setText(String.format(Locale.US, "%.2f", formatted));
				// The cursor is moved to the end so the next digit is appended on the right, as
				// the cents arithmetic expects.
				editPrice.setSelection(editPrice.getText().toString().length());

				editPrice.addTextChangedListener(priceTextWatcher);
				// The buy-for-each offer text shows the price.
				updateSpecialOfferText();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		editPrice.addTextChangedListener(priceTextWatcher);

		tvPriceDollar = (TextView)findViewById(R.id.tv_price_dollar);
		tvPriceTitle = (TextView)findViewById(R.id.tv_price_title);

		tvExpires = (TextView)findViewById(R.id.tv_expires);
		tvExpiresTitle = (TextView)findViewById(R.id.tv_expires_title);
		// Starts from the stored expiry for this price type. It may be null, which shows "-".
		pickedDate = price.getExpires(priceType);
		updateExpiresDateText();

		tvSpecialOffer = (TextView)findViewById(R.id.tv_special_offer);
		tvSpecialOfferTitle = (TextView)findViewById(R.id.tv_special_offer_title);

		//special offer types
		TextWatcher spTextWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSpecialOfferText();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		// The buy-for-each offer text shows the quantity too.
		editQuantity.addTextChangedListener(spTextWather);

		//Buy #
		tvSPBuy = (TextView)findViewById(R.id.tv_sp_buy);

		editSPBuy = (EditText)findViewById(R.id.edit_sp_buy);
		editSPBuy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					selectBox(layoutSPBuy);
				}
			}
		});
		// Every offer field feeds updateSpecialOfferText, so the summary in the special offer box
		// follows each keystroke.
		editSPBuy.addTextChangedListener(spTextWather);
		editSPBuy.setOnKeyListener(keyboardNextListener);

		//Get #
		tvSPGet = (TextView)findViewById(R.id.tv_sp_get);

		editSPGet = (EditText)findViewById(R.id.edit_sp_get);
		editSPGet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					selectBox(layoutSPGet);
				}
			}
		});
		editSPGet.addTextChangedListener(spTextWather);
		editSPGet.setOnKeyListener(keyboardNextListener);

		//Items
		tvSPItems = (TextView)findViewById(R.id.tv_sp_items);

		editSPItems = (EditText)findViewById(R.id.edit_sp_items);
		editSPItems.setOnKeyListener(keyboardNextListener);
		editSPItems.addTextChangedListener(spTextWather);
		// Hidden at first. updateSpecialOfferBoxes shows it only for a BUY_GET offer with the
		// PERC_OFF subtype, where it holds the percentage.
		editSPItems.setVisibility(View.GONE);
		editSPItems.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					selectBox(layoutSPItems);
				}
			}
		});

		//% Off
		tvSPPercentageOff = (TextView)findViewById(R.id.tv_sp_percentage_off);

		editSPPercentageOff = (EditText)findViewById(R.id.edit_sp_percentage_off);
		editSPPercentageOff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					selectBox(layoutSPPercentageOff);
				}
			}
		});
		editSPPercentageOff.addTextChangedListener(spTextWather);
		editSPPercentageOff.setOnKeyListener(keyboardNextListener);

		//toolbar
		toolbar = findViewById(R.id.toolbar);
		tvToolbarTitle = (TextView)findViewById(R.id.tv_toolbar_title);

		btnNext = (Button)findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNextBox();
			}
		});

		layoutDatePicker = findViewById(R.id.layout_datepicker);
		datePicker = (DatePicker)findViewById(R.id.datepicker);
			// The earliest selectable day is derived from the current moment, so the picker offers
			// no past expiry dates.
			datePicker.setMinDate(MyDateUtils.dateTimeToDate(new Date()).getTime());

		btnDoesNotExpire = (Button)findViewById(R.id.btn_doesnot_expire);

		listView = (ListView)findViewById(R.id.listview);

		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check result arrives through the listener. Only a successful result leads on
				// to confirmPrice; on failure nothing more happens here.
				if(checkStoreAround) {
					price.checkStoreAround(ProductUpdateActivity.this, new SSFinishListener() {
						@Override
						public void onFinish(boolean result, String errorMessage) {
							if (result) {
								checkStoreAround = false;

								confirmPrice();
							}
						}
					});
				}
				else {
					confirmPrice();
				}
			}
		});

		// Regular prices have no expiry or special offer, so only quantity and price remain.
		// selectNextBox and updateBoxColors make the same split.
		if(priceType == Price.PriceType.REGULAR) {
			layoutExpires.setVisibility(View.GONE);
			View viewExpiresSeparator = findViewById(R.id.view_expires_separator);
			viewExpiresSeparator.setVisibility(View.GONE);

			layoutSpecialOffer.setVisibility(View.GONE);
		}

		// Panels are hidden without animation at startup. The animated hides only run while a
		// panel is visible.
		hideToolbar();
		hideDatePicker(false);
		hideListView(false);

		// A fresh screen starts on the price box. A restored screen starts on the saved box, or on
		// none if no box was active.
		View initialActiveBox = layoutPrice;
		if(savedInstanceState != null)
		{
			// The watchers are already attached, so restored text passes through them. A formatted
			// price is unchanged by this: "12.50" becomes 1250 and then "12.50" again.
			editQuantity.setText(savedInstanceState.getString("quantity"));
			editPrice.setText(savedInstanceState.getString("price"));
			// A missing key means the user chose "does not expire", so the expiry loaded from the
			// price is dropped.
			if(savedInstanceState.containsKey("pickedDate"))
				pickedDate=new Date(savedInstanceState.getLong("pickedDate"));
			else pickedDate=null;

			// Enums are restored from the ordinals written in onSaveInstanceState, so both enum
			// orders and both key names must stay in step.
			selectedSpecialOfferType=SpecialOfferType.values()[savedInstanceState.getInt("selectedSpecialOfferType")];
			selectedSPSubType=SpecialOfferSubType.values()[savedInstanceState.getInt("selectedSPSubType")];

			editSPBuy.setText(savedInstanceState.getString("spBuy"));
			editSPGet.setText(savedInstanceState.getString("spGet"));
			editSPItems.setText(savedInstanceState.getString("spItems"));
			editSPPercentageOff.setText(savedInstanceState.getString("spPercentageOff"));

			initialActiveBox=null;
			if(savedInstanceState.containsKey("activeBoxId"))
				initialActiveBox=findViewById(savedInstanceState.getInt("activeBoxId"));

			capturedImageUri = savedInstanceState.getString("capturedImageUri");
		}

		// These refreshes are needed because the restored offer type and subtype change which
		// boxes are visible and what the summary says.
		updateBoxColors();
		updateSpecialOfferBoxes();
		updateSpecialOfferText();
		updateExpiresDateText();

		selectBoxOnStart(initialActiveBox);
	}

	/**
	 * Posts the first selection 500 ms later on a Handler created on the main thread during
	 * onCreate, rather than selecting synchronously inside onCreate. A null box selects nothing
	 * and shows the confirm button.
	 */
	private void selectBoxOnStart(final View box) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				selectBox(box);
			}
		}, 500);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Saves the raw field texts and enum ordinals under the keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("quantity", editQuantity.getText().toString());
		outState.putString("price", editPrice.getText().toString());
		// The key is left out when no date is picked (does not expire). Restore then clears the
		// expiry loaded from the price.
		if(pickedDate != null)
			outState.putLong("pickedDate",pickedDate.getTime());

		outState.putInt("selectedSpecialOfferType",selectedSpecialOfferType.ordinal());
		outState.putInt("selectedSPSubType",selectedSPSubType.ordinal());

		outState.putString("spBuy",editSPBuy.getText().toString());
		outState.putString("spGet",editSPGet.getText().toString());
		outState.putString("spItems",editSPItems.getText().toString());
		outState.putString("spPercentageOff",editSPPercentageOff.getText().toString());

		// The box is saved by its view id, which onCreate resolves with findViewById. When no box
		// is active the key is left out, and restore then selects nothing.
		if(activeBox != null)
			outState.putInt("activeBoxId",activeBox.getId());
		outState.putString("capturedImageUri", capturedImageUri);
	}

	/**
	 * Handles only a successful CAPTURE_IMAGE result. The photo is read from the file given to the
	 * camera, scaled, cut to a 400x400 thumbnail, and rotated by the angle read from the same file
	 * path, and the result goes to addedImage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			if(requestCode == CAPTURE_IMAGE)
			{
				Uri originalImageUri = null;
				int imageRotation = 0;

				if(capturedImageUri != null) {
					originalImageUri = Uri.parse(capturedImageUri);
					// The path is rebuilt from the same "img.jpg" name that takePhoto gave the
					// camera.
					String imagePath = MyUtils.getOutputMediaFile("img.jpg").getAbsolutePath();
					imageRotation = MyUtils.getImageRotationFromPath(imagePath);
				}

				if(originalImageUri != null)
				{
					Bitmap resizedBitmap = MyUtils.createScaledImageFromUri(this, originalImageUri, 0);

					Bitmap thumbImage = ThumbnailUtils.extractThumbnail(resizedBitmap, 400, 400);
					addedImage = MyUtils.rotateBitmap(thumbImage, imageRotation);

					// Cleared so a later result cannot reprocess the same file.
					capturedImageUri=null;
				}
			}
		}
	}

	/**
	 * Returns false on any failure and shows an error toast. Failures include an id that finds no
	 * price (a missing extra reads as 0) and a "type" ordinal outside PriceType.
	 */
	private boolean refresh()
	{
		try {
			price = getHelper().getPriceDao().queryForId(getIntent().getLongExtra("priceId", 0));
			if(price==null)
				throw new Exception("Price not found!");

			// Refreshes the linked shopping list item, shopping list and store through their DAOs,
			// so data such as the store name and address used in onCreate is loaded from the
			// database.
			getHelper().getShoppingListItemDao().refresh(price.getShoppingListItem());
			getHelper().getShoppingListDao().refresh(price.getShoppingList());
			getHelper().getStoreDao().refresh(price.getStore());

			priceType = Price.PriceType.values()[getIntent().getIntExtra("type",0)];
		}
		catch (Exception e){
			MyUtils.showInternalErrorToast();
			Logger.logE("Error reading price", e);
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order: quantity above 0, price above 0, then the fields the chosen offer
	 * needs. The first failure shows a warning, selects the box to fix and returns without saving.
	 */
	private void confirmPrice() {
		if(MyUtils.strToInt(editQuantity.getText().toString(), 0)<=0)   {
			MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", "Please fill a quantity.");
			selectBox(layoutQuantity);
		}
		else if(MyUtils.strToFloat(editPrice.getText().toString(), 0.0f)<=0.0f)  {
			MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", "$0 doesn't seem right. Please submit the latest price.");
			selectBox(layoutPrice);
		}
		else
		{
			boolean specialOfferOK=true;
			if(selectedSpecialOfferType == SpecialOfferType.BUY_GET)        {
				if(editSPBuy.getText().length() == 0)   {
					MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", "Please pick buy count.");
					selectBox(layoutSPBuy);
					specialOfferOK=false;
				}
				else if(editSPGet.getText().length() == 0)   {
					MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", "Please pick get count.");
					selectBox(layoutSPGet);
					specialOfferOK=false;
				}
				else if(selectedSPSubType == SpecialOfferSubType.PERC_OFF && editSPItems.getText().length() == 0)   {
					MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", "Please pick percentage off.");
					// Passing true opens the percentage input itself rather than the subtype list
					// that a plain selection of this box would show.
					selectBox(layoutSPItems,true);
					specialOfferOK=false;
				}
			}
			else if(selectedSpecialOfferType == SpecialOfferType.PERCENTAGE_OFF)            {
				if(editSPPercentageOff.getText().length() == 0)   {
					MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, "Uh Oh!", "Please pick percentage off.");
					selectBox(layoutSPPercentageOff);
					specialOfferOK=false;
				}
			}

			if(specialOfferOK)
			{
				// Reuses the price's prepared submission if it has one, otherwise creates a new
				// one.
				PriceSubmission sub = price.getPreparedPriceSubmission();
				if(sub == null)
					sub = new PriceSubmission();
				sub.setWaitingForSubmit(true);

				sub.setUserId(User.getLoggedUser().getId());
				// Called before the setters below, so the values entered on this screen override
				// anything it sets for the same fields.
				sub.updateFromPrice(price);

				sub.setPriceType(priceType);
				sub.setPriceValue(MyUtils.strToFloat(editPrice.getText().toString(), 0.0f));
				sub.setQuantity(MyUtils.strToInt(editQuantity.getText().toString(), 0));

				// Both come from the caller's intent and default to false and 0.
				sub.setReplacement(getIntent().getBooleanExtra("isReplacement", false));
				sub.setReservationId(getIntent().getLongExtra("reservationId", 0));

				// With no date picked, the submission's expiry is left as it was.
				if(pickedDate!=null)
					sub.setExpireDate(pickedDate);

				// NONE and OTHER send no offer parameters. OTHER is described only by the optional
				// photo.
				if(selectedSpecialOfferType != SpecialOfferType.NONE && selectedSpecialOfferType != SpecialOfferType.OTHER)
				{
					List<PriceSubmissionOfferValue> specialValues = new ArrayList<PriceSubmissionOfferValue>();
					sub.setOfferParameters(specialValues);

					// Always sends BUY_QTY, then adds values by subtype. FREE adds GET_QTY plus a
					// 100 % discount, ITEMS adds GET_QTY only, and PERC_OFF adds GET_QTY plus the
					// typed percentage. "Buy 2 Get 1 Free" gives BUY_QTY 2, GET_QTY 1,
					// DISCOUNT_PCT 100.
					if(selectedSpecialOfferType == SpecialOfferType.BUY_GET)        {
						PriceSubmissionOfferValue value = new PriceSubmissionOfferValue();
						value.setValue(MyUtils.strToFloat(editSPBuy.getText().toString(), 0.0f));
						value.setLabel("Buy");
						value.setType("BUY_QTY");
						specialValues.add(value);

						if(selectedSPSubType == SpecialOfferSubType.FREE)       {
							value = new PriceSubmissionOfferValue();
							value.setValue(MyUtils.strToFloat(editSPGet.getText().toString(), 0.0f));
							value.setLabel("Get");
							value.setType("GET_QTY");

							specialValues.add(value);

							value = new PriceSubmissionOfferValue();
							value.setValue(100.0f);
							value.setLabel("% Off");
							value.setType("DISCOUNT_PCT");

							specialValues.add(value);
						}
						else if(selectedSPSubType == SpecialOfferSubType.ITEMS) {
							value = new PriceSubmissionOfferValue();
							value.setValue(MyUtils.strToFloat(editSPGet.getText().toString(), 0.0f));
							value.setLabel("GET");
							value.setType("GET_QTY");
							specialValues.add(value);
						}
						else if(selectedSPSubType == SpecialOfferSubType.PERC_OFF) {
							value = new PriceSubmissionOfferValue();
							value.setValue(MyUtils.strToFloat(editSPGet.getText().toString(), 0.0f));
							value.setLabel("GET");
							value.setType("GET_QTY");
							specialValues.add(value);

							value = new PriceSubmissionOfferValue();
							value.setValue(MyUtils.strToFloat(editSPItems.getText().toString(), 0.0f));
							value.setLabel("% Off");
							value.setType("DISCOUNT_PCT");
							specialValues.add(value);
						}
					}
					else if(selectedSpecialOfferType == SpecialOfferType.BUY_FOR_EACH)        {
						PriceSubmissionOfferValue value = new PriceSubmissionOfferValue();
						value.setValue(MyUtils.strToFloat(editQuantity.getText().toString(), 0.0f));
						value.setLabel("Buy");
						value.setType("BUY_QTY");
						specialValues.add(value);

						value = new PriceSubmissionOfferValue();
						value.setValue(MyUtils.strToFloat(editPrice.getText().toString(), 0.0f));
						value.setLabel("for $");
						value.setType("FIXED_DOLLAR");
						specialValues.add(value);
					}
					else if(selectedSpecialOfferType == SpecialOfferType.PERCENTAGE_OFF)    {
						PriceSubmissionOfferValue value = new PriceSubmissionOfferValue();
						value.setValue(1.0f);
						value.setLabel("Buy");
						value.setType("BUY_QTY");
						specialValues.add(value);

						value = new PriceSubmissionOfferValue();
						value.setValue(1.0f);
						value.setLabel("GET");
						value.setType("GET_QTY");
						specialValues.add(value);

						value = new PriceSubmissionOfferValue();
						value.setValue(MyUtils.strToFloat(editSPPercentageOff.getText().toString(), 0.0f));
						value.setLabel("% Off");
						value.setType("DISCOUNT_PCT");
						specialValues.add(value);
					}
				}

				if(addedImage!=null)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					addedImage.compress(Bitmap.CompressFormat.PNG, 90 /*ignored for PNG*/, bos);
					byte[] data = bos.toByteArray();
					String imageStr = Base64.encodeToString(data, Base64.DEFAULT);
					sub.setOfferImg(imageStr);
				}

				// The submission is saved locally before sending. Send failures are reported by a
				// toast on the application context, because the result is set and close runs right
				// after send is called.
				sub.save(getApplicationContext());

				// Final copy so the anonymous listener can call submitJob on it.
				final PriceSubmission sent = sub;
				sub.send(getApplicationContext(), new SSFinishListener() {
					@Override
					public void onFinish(boolean result, String errorMessage) {
						if(!result)
							Toast.makeText(getApplicationContext(), "Error during sending price!", Toast.LENGTH_LONG).show();
						else
							// The job is verified once the server holds the price.
							sent.submitJob(getApplicationContext());
					}
				});
				Intent resultIntent = new Intent();
				// The caller receives the id of the saved submission.
				resultIntent.putExtra("priceSubmissionId", sub.getId());

				setResult(RESULT_OK, resultIntent);
				close();
			}
		}
	}

	/**
	 * Looks up the most recently created submission. If it is more than 86400 seconds (24*60*60)
	 * old, or if none exists (the date stays at epoch 0), a thanks dialog is shown and the
	 * activity finishes on OK. Otherwise it finishes at once. Any query error also finishes
	 * directly.
	 */
	private void close() {
		try {
			Date lastSubmittedDate = new Date(0);

			QueryBuilder<PriceSubmission, Long> qb = getHelper().getPriceSubmissionDao().queryBuilder();
			qb.limit(1l);
			qb.orderBy("created",false);
			PriceSubmission sub = qb.queryForFirst();
			if(sub != null)
				lastSubmittedDate=sub.getCreated();

			if(MyDateUtils.secsBetween(lastSubmittedDate,new Date()) > 24*60*60) {
				MyAlertDialog.showDialog(this, MyAlertDialog.MyAlertDialogType.INFO,
						"Thanks!", "Price was submitted for review. Keep up the good work!",
						"OK", null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, null);
			}
			else finish();
		}
		catch (Exception e){
			Logger.logE("Error loading last price submission",e);
			finish();
		}
	}

	/**
	 * Adds a "Close" item with id 1. onOptionsItemSelected routes it to done().
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		menu.add(Menu.NONE, 1, Menu.NONE, "Close").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = true;

		if(item.getItemId()==1) {
			done();
		} else
			processed = super.onOptionsItemSelected(item);
		return processed;
	}

	private void selectBox(final View box) {
		selectBox(box,false);
	}

	/**
	 * Does nothing when the box is already active, unless showEditSPItems forces a reopen.
	 * Otherwise it updates highlights, hides the keyboard, panels and confirm button, and clears
	 * focus, then opens the new box's control after 0 or 100 ms. A null or unmatched box clears
	 * bottomControlDisplayed and shows the confirm button.
	 */
	private void selectBox(final View box, final boolean showEditSPItems) {
		if(box != activeBox || showEditSPItems)
		{
			// activeBox is set before the posted focus request, so when a field's focus listener
			// calls selectBox with the same box it returns at once.
			this.activeBox = box;

			updateBoxColors();
			updateSpecialOfferBoxes();

			MyUtils.hideKeyboard(this);

			hideToolbar();
			hideDatePicker(true);
			hideListView(true);

			btnConfirm.setVisibility(View.GONE);

			// Clearing focus lets the next requestFocus on a field fire its focus listener again.
			View focused = getCurrentFocus();
			if(focused != null)
				focused.clearFocus();

			int delay=0;
			if(bottomControlDisplayed)
				delay = 100;

			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (box == layoutQuantity) {
						editQuantity.requestFocus();
						MyUtils.showKeyboard(editQuantity);
						showToolbar("Enter the quantity");
						bottomControlDisplayed = true;
					} else if (box == layoutPrice) {
						editPrice.requestFocus();
						MyUtils.showKeyboard(editPrice);
						showToolbar("Add the price");
						bottomControlDisplayed = true;
					} else if (box == layoutExpires) {
						showToolbar("When does the offer expire?");
						// Defaults to the current moment so the picker opens on today. pickedDate
						// is kept unless "does not expire" is pressed.
						if (pickedDate == null)
							pickedDate = new Date();
						showDatePicker();

						bottomControlDisplayed = true;
					} else if (box == layoutSpecialOffer) {
						showToolbar("Select the type of offer?");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductUpdateActivity.this, android.R.layout.simple_list_item_1, specialOfferNames);
						listView.setAdapter(adapter);
						listView.smoothScrollToPosition(selectedSpecialOfferType.ordinal());

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The position maps directly to the enum. Changing the type
								// empties the buy, get and percentage fields, while tapping the
								// current type keeps them.
								SpecialOfferType newSelectedSpecialOfferType = SpecialOfferType.values()[position];
								if (newSelectedSpecialOfferType != selectedSpecialOfferType) {
									selectedSpecialOfferType = newSelectedSpecialOfferType;

									editSPBuy.setText("");
									editSPGet.setText("");
									editSPPercentageOff.setText("");

									updateSpecialOfferBoxes();
									updateSpecialOfferText();
									updateBoxColors();
								}
							}
						});
						showListView();

						bottomControlDisplayed = true;
					} else if (box == layoutSPBuy) {
						editSPBuy.requestFocus();
						MyUtils.showKeyboard(editSPBuy);
						showToolbar("How many must you buy?");
						bottomControlDisplayed = true;
					} else if (box == layoutSPGet) {
						editSPGet.requestFocus();
						MyUtils.showKeyboard(editSPGet);
						showToolbar("How many do you get?");
						bottomControlDisplayed = true;
					} else if (box == layoutSPItems && selectedSpecialOfferType == SpecialOfferType.BUY_GET) {
						if (showEditSPItems) {
							editSPItems.requestFocus();
							MyUtils.showKeyboard(editSPItems);
							showToolbar("What % do you save?");
							bottomControlDisplayed = true;
						} else {
							showToolbar("Select the type of offer?");
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductUpdateActivity.this, android.R.layout.simple_list_item_1, spSubTypeNames);
							listView.setAdapter(adapter);
							listView.smoothScrollToPosition(selectedSPSubType.ordinal());

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// A subtype change keeps the typed counts. The new label goes
									// to tvSPItems, which the summary text repeats.
									selectedSPSubType = SpecialOfferSubType.values()[position];
									tvSPItems.setText(spSubTypeNames[position]);

									updateSpecialOfferBoxes();
									updateSpecialOfferText();
								}
							});
							showListView();

							bottomControlDisplayed = true;
						}
					} else if (box == layoutSPPercentageOff) {
						editSPPercentageOff.requestFocus();
						MyUtils.showKeyboard(editSPPercentageOff);
						showToolbar("What % do you save?");
						bottomControlDisplayed = true;
					} else {
						bottomControlDisplayed = false;
						btnConfirm.setVisibility(View.VISIBLE);
					}
				}
			}, delay);
		}
	}

	/**
	 * On the expires box the picker's date is stored first, so closing with Enter or "Close" keeps
	 * the shown date.
	 */
	private void done() {
		if(activeBox == layoutExpires)
			setExpiresDateFromPicker();
		selectBox(null);
	}

	/**
	 * Order of steps: quantity, then price, then (for non-regular prices) expiry, then special
	 * offer, then the offer's own boxes, and finally no box. OTHER opens the photo dialog. On the
	 * items box with PERC_OFF, Next first opens the percentage field if it is not yet focused.
	 */
	private void selectNextBox() {
		if(activeBox == layoutQuantity) {
			selectBox(layoutPrice);
		}
		else if(activeBox == layoutPrice) {
			if(priceType == Price.PriceType.REGULAR)
				selectBox(null);
			else selectBox(layoutExpires);
		}
		else if(activeBox == layoutExpires) {
			// The picker's date is stored when leaving by Next. onDateChanged also stores it on
			// every change.
			setExpiresDateFromPicker();
			selectBox(layoutSpecialOffer);
		}
		else if(activeBox == layoutSpecialOffer) {
			if(selectedSpecialOfferType == SpecialOfferType.BUY_GET) {
				selectBox(layoutSPBuy);
			}
			else if(selectedSpecialOfferType == SpecialOfferType.PERCENTAGE_OFF) {
				selectBox(layoutSPPercentageOff);
			}
			else if(selectedSpecialOfferType == SpecialOfferType.OTHER) {
				showPhotoDialog();
				selectBox(null);
			}
			else {
				selectBox(null);
			}
		}
		else if(activeBox == layoutSPBuy) {
			selectBox(layoutSPGet);
		}
		else if(activeBox == layoutSPGet) {
			selectBox(layoutSPItems);
		}
		else if(activeBox == layoutSPItems && selectedSPSubType == SpecialOfferSubType.PERC_OFF && !editSPItems.hasFocus()) {
			selectBox(layoutSPItems,true);
		}
		else
			selectBox(null);
	}

	/**
	 * Resets every box to unselected colours and then highlights activeBox in blue with white
	 * text. A sub-box also highlights the special offer box above it. The radius arguments differ
	 * per box, and for quantity and price they also differ per price type, because regular prices
	 * show only those two boxes.
	 */
	private void updateBoxColors()
	{
		//quantity
		MyUtils.setViewBackgroundDrawable(layoutQuantity,null);
		editQuantity.setTextColor(blueColor);
		tvQuantityFor.setTextColor(blueColor);
		tvQuantityTitle.setTextColor(grayColor);

		//price
		MyUtils.setViewBackgroundDrawable(layoutPrice,null);
		editPrice.setTextColor(blueColor);
		tvPriceDollar.setTextColor(blueColor);
		tvPriceTitle.setTextColor(grayColor);

		//expires
		MyUtils.setViewBackgroundDrawable(layoutExpires,null);
		tvExpires.setTextColor(blueColor);
		tvExpiresTitle.setTextColor(grayColor);

		//special offer
		MyUtils.setViewBackgroundDrawable(layoutSpecialOffer,null);
		tvSpecialOffer.setTextColor(grayColor);
		tvSpecialOfferTitle.setTextColor(grayColor);

		//special offer buy
		MyUtils.setViewBackgroundDrawable(layoutSPBuy,null);
		tvSPBuy.setTextColor(grayColor);
		editSPBuy.setTextColor(grayColor);

		//special offer get
		MyUtils.setViewBackgroundDrawable(layoutSPGet,null);
		tvSPGet.setTextColor(grayColor);
		editSPGet.setTextColor(grayColor);

		//special offer Items
		MyUtils.setViewBackgroundDrawable(layoutSPItems,null);
		tvSPItems.setTextColor(grayColor);
		editSPItems.setTextColor(grayColor);

		//special offer % Off
		MyUtils.setViewBackgroundDrawable(layoutSPPercentageOff,null);
		tvSPPercentageOff.setTextColor(grayColor);
		editSPPercentageOff.setTextColor(grayColor);

		if(activeBox == layoutQuantity)
		{
			if(priceType == Price.PriceType.REGULAR)
				MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,5,0,5,0));
			else MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,5,0,0,0));

			editQuantity.setTextColor(Color.WHITE);
			tvQuantityFor.setTextColor(Color.WHITE);
			tvQuantityTitle.setTextColor(Color.WHITE);
		}
		else if(activeBox == layoutPrice )
		{
			if(priceType == Price.PriceType.REGULAR)
				MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,5,0,5));
			else MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,0,0,0));

			editPrice.setTextColor(Color.WHITE);
			tvPriceDollar.setTextColor(Color.WHITE);
			tvPriceTitle.setTextColor(Color.WHITE);
		}
		else if(activeBox == layoutExpires )
		{
			MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,5,0,0));
			tvExpires.setTextColor(Color.WHITE);
			tvExpiresTitle.setTextColor(Color.WHITE);
		}
		else if(activeBox == layoutSpecialOffer)
		{
			tvSpecialOffer.setTextColor(Color.WHITE);
			tvSpecialOfferTitle.setTextColor(Color.WHITE);
			// These types show no sub-box row under the special offer box, so it gets different
			// radius arguments than BUY_GET and PERCENTAGE_OFF.
			if(selectedSpecialOfferType == SpecialOfferType.NONE || selectedSpecialOfferType == SpecialOfferType.OTHER || selectedSpecialOfferType == SpecialOfferType.BUY_FOR_EACH)
				MyUtils.setViewBackgroundDrawable(layoutSpecialOffer, MyUtils.getRoundedBackground(this,blueColor,0,0,5,5));
			else MyUtils.setViewBackgroundDrawable(layoutSpecialOffer, MyUtils.getRoundedBackground(this,blueColor,0,0,0,0));
		}
		else if(activeBox == layoutSPBuy || activeBox == layoutSPGet || activeBox == layoutSPItems || activeBox == layoutSPPercentageOff )
		{
			MyUtils.setViewBackgroundDrawable(layoutSpecialOffer,MyUtils.getRoundedBackground(this,blueColor,0,0,0,0));

			tvSpecialOffer.setTextColor(Color.WHITE);
			tvSpecialOfferTitle.setTextColor(Color.WHITE);

			if(activeBox == layoutSPBuy)
			{
				MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,0,5,0));
				tvSPBuy.setTextColor(Color.WHITE);
				editSPBuy.setTextColor(Color.WHITE);
			}
			else if(activeBox == layoutSPGet)
			{
				MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,0,0,0));
				tvSPGet.setTextColor(Color.WHITE);
				editSPGet.setTextColor(Color.WHITE);
			}
			else if(activeBox == layoutSPItems)
			{
				MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,0,0,5));
				tvSPItems.setTextColor(Color.WHITE);
				editSPItems.setTextColor(Color.WHITE);
			}
			else if(activeBox == layoutSPPercentageOff)
			{
				MyUtils.setViewBackgroundDrawable(activeBox, MyUtils.getRoundedBackground(this,blueColor,0,0,5,5));
				tvSPPercentageOff.setTextColor(Color.WHITE);
				editSPPercentageOff.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Shows the buy/get/items row for BUY_GET, the single percentage box for PERCENTAGE_OFF, and
	 * neither for other types. The percentage field inside the items box is visible only for
	 * BUY_GET with PERC_OFF and is emptied whenever hidden, so a stale percentage is not carried
	 * over.
	 */
	private void updateSpecialOfferBoxes() {
		switch(selectedSpecialOfferType) {
			case BUY_GET:
				layoutSPPercentageOff.setVisibility(View.GONE);
				layoutSPBoxes.setVisibility(View.VISIBLE);

				tvSPGet.setText("Get");
				tvSPItems.setText(spSubTypeNames[selectedSPSubType.ordinal()]);
				break;

			case PERCENTAGE_OFF:
				layoutSPBoxes.setVisibility(View.GONE);
				layoutSPPercentageOff.setVisibility(View.VISIBLE);
				break;

			default:
				layoutSPBoxes.setVisibility(View.GONE);
				layoutSPPercentageOff.setVisibility(View.GONE);
				break;
		}

		//items edit text
		if(selectedSpecialOfferType == SpecialOfferType.BUY_GET && selectedSPSubType == SpecialOfferSubType.PERC_OFF) {
			editSPItems.setVisibility(View.VISIBLE);
		}
		else {
			editSPItems.setVisibility(View.GONE);
			editSPItems.setText("");
		}
	}

	/**
	 * Builds the summary, with "#" standing in for empty counts. Buy "2", empty get and Free give
	 * "Buy 2 Get # Free". PERC_OFF with "50" gives "Buy 2 Get 1 50 % Off". PERCENTAGE_OFF with
	 * "25" gives "25% Off". BUY_FOR_EACH with quantity 3 and price "5.00" gives "Buy 3 for $5.00
	 * each".
	 */
	private void updateSpecialOfferText() {
		//special offer boxes
		String text;
		switch (selectedSpecialOfferType) {
			case BUY_GET:
				text = String.format("Buy %s Get %s %s",
						editSPBuy.getText().length() == 0 ? "#" : editSPBuy.getText().toString(),
						editSPGet.getText().length() == 0 ? "#" : editSPGet.getText().toString(),
						(selectedSPSubType == SpecialOfferSubType.PERC_OFF ? editSPItems.getText().toString()+" ":"")+tvSPItems.getText());
				tvSpecialOffer.setText(text);
				break;
			case PERCENTAGE_OFF:
				text = String.format("%s%% Off", editSPPercentageOff.getText().toString());
				tvSpecialOffer.setText(text);
				break;
			case NONE:
				tvSpecialOffer.setText("None");
				break;
			case OTHER:
				tvSpecialOffer.setText("Other");
				break;
			case BUY_FOR_EACH:
				text = String.format("Buy %s for $%s each",
						editQuantity.getText().length() == 0 ? "#": editQuantity.getText().toString(),
						editPrice.getText().length() == 0 ? "" : editPrice.getText().toString());
				tvSpecialOffer.setText(text);
				break;
		}
	}

	private void hideToolbar() {
		toolbar.setVisibility(View.GONE);
	}

	private void showToolbar(String title) {
		toolbar.setVisibility(View.VISIBLE);
		tvToolbarTitle.setText(title);
	}

	/**
	 * Calendar.set with year, month and day leaves the other fields as they were, so pickedDate
	 * keeps the current time of day.
	 */
	private void setExpiresDateFromPicker()    {
		Calendar cal = Calendar.getInstance();
		cal.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());

		pickedDate=cal.getTime();
		updateExpiresDateText();
	}

	/**
	 * Shows the date as MM/dd/yy in US locale, or "-" when no date is set.
	 */
	private void updateExpiresDateText() {
		if(pickedDate!=null)
			tvExpires.setText(MyDateUtils.formatDateTime(pickedDate,"MM/dd/yy", Locale.US));
		else tvExpires.setText("-");
	}

	/**
	 * Runs only while the picker is hidden. It initialises the picker to pickedDate (or today),
	 * reattaches the listeners, and slides the panel in by animating its bottom margin from -230
	 * dp to 0 over 100 ms.
	 */
	private void showDatePicker()    {
		if(layoutDatePicker.getVisibility() == View.GONE)
		{
			Calendar cal = Calendar.getInstance();
			if(pickedDate!=null)
				cal.setTime(pickedDate);

			datePicker.setCalendarViewShown(false);
			datePicker.init(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setExpiresDateFromPicker();
				}
			});
			btnDoesNotExpire.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the expiry and moves on to the special offer box, which exists
					// whenever the expires box does.
					pickedDate=null;
					updateExpiresDateText();
					selectBox(layoutSpecialOffer);
				}
			});

			// Scrolls down so the panel that is about to slide in at the bottom is visible.
			scrollView.smoothScrollTo(0, scrollView.getHeight());

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutDatePicker.getLayoutParams();
			params.bottomMargin = -MyUtils.dpToPx(this,230);
			layoutDatePicker.setLayoutParams(params);
			layoutDatePicker.setVisibility(View.VISIBLE);

			ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);
			animator.setDuration(100);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutDatePicker.getLayoutParams();
					params.bottomMargin = (Integer) animator.getAnimatedValue();
					layoutDatePicker.setLayoutParams(params);
				}
			});
			animator.start();
		}
	}

	/**
	 * Without animation the picker is hidden at once. With animation, and only while it is
	 * visible, the margin slides from 0 to -230 dp and the picker becomes GONE when the animation
	 * ends.
	 */
	private void hideDatePicker(boolean animated) {
		if(!animated)
			layoutDatePicker.setVisibility(View.GONE);
		else
		{
			if(layoutDatePicker.getVisibility() == View.VISIBLE)
			{
				ValueAnimator animator = ValueAnimator.ofInt(0, -MyUtils.dpToPx(this,230));
				animator.setDuration(100);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutDatePicker.getLayoutParams();
						params.bottomMargin = (Integer) animator.getAnimatedValue();
						layoutDatePicker.setLayoutParams(params);
					}
				});
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						layoutDatePicker.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				animator.start();
			}
		}
	}

	/**
	 * Same slide-in as the date picker, applied to the option list: margin from -230 dp to 0 over
	 * 100 ms, only while the list is hidden.
	 */
	private void showListView()    {
		if(listView.getVisibility() == View.GONE)
		{
			scrollView.smoothScrollTo(0, scrollView.getHeight());

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
			params.bottomMargin = -MyUtils.dpToPx(this, 230);
			listView.setLayoutParams(params);
			listView.setVisibility(View.VISIBLE);

			ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);
			animator.setDuration(100);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
					params.bottomMargin = (Integer) animator.getAnimatedValue();
					listView.setLayoutParams(params);
				}
			});
			animator.start();
		}
	}

	/**
	 * Same as hideDatePicker, for the option list.
	 */
	private void hideListView(boolean animated) {
		if(!animated)
			listView.setVisibility(View.GONE);
		else
		{
			if(listView.getVisibility() == View.VISIBLE)
			{
				ValueAnimator animator = ValueAnimator.ofInt(0, -MyUtils.dpToPx(this, 230));
				animator.setDuration(100);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
						params.bottomMargin = (Integer) animator.getAnimatedValue();
						listView.setLayoutParams(params);
					}
				});
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						listView.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
				animator.start();
			}
		}
	}

    /**
     * Cancelable dialog. Only its take button starts the camera; dismissing it in any other way
     * adds no photo.
     */
    private void showPhotoDialog()  {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_offer_photo);
        dialog.setCancelable(true);

        Button btnOk = (Button) dialog.findViewById(R.id.btn_take);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takePhoto();
            }
        });
        dialog.show();
    }

	/**
	 * Gives the camera a fixed output file, "img.jpg", so each capture replaces the previous one.
	 * The uri is stored before launch for onActivityResult. Any exception is logged and no camera
	 * is started.
	 */
	private void takePhoto()    {
		// create Intent to take a picture and return control to the calling application
		try {
			Uri fileUri = Uri.fromFile(MyUtils.getOutputMediaFile("img.jpg"));
			capturedImageUri = fileUri.toString();

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
			startActivityForResult(Intent.createChooser(intent, "Complete action using..."), CAPTURE_IMAGE);
		}
		catch (Exception e){
			Logger.logE("Error during capture image",e);
		}
	}

	/**
	 * Ordinals are tied to spSubTypeNames and specialOfferNames and are written to saved state, so
	 * constants must not be reordered independently.
	 */
	private enum SpecialOfferSubType	{ITEMS, FREE, PERC_OFF}
	private enum SpecialOfferType		{NONE, BUY_GET, PERCENTAGE_OFF, BUY_FOR_EACH, OTHER}

}
