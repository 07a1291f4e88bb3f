/*
 * Barcode-scanning screen that turns each new scan into a server product lookup and sends the user
 * on according to the answer. A scan goes from onScanStatusUpdate to searchBarcode. On success,
 * swap mode returns the product to the caller through backToSwap. Otherwise searchStore looks for
 * a nearby store and showScannedProduct opens the product screen. A 404 shows the not-found panel,
 * whose button opens the manual add-product form, and that form's result returns through
 * onActivityResult. The fields lastBarcode and searching gate lookups, and resetScanner clears
 * both one second later. The screen also runs analytics sessions and shows SessionM achievements
 * through a static overlay that all screens share.
 */
package com.weldevex.shoppingscout.ui.scanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.BarcodeScanActivity;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSAchievementActivity;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sessionm.api.AchievementData;
import com.sessionm.api.ActivityListener;
import com.sessionm.api.SessionM;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ActivityListener so that, once it is registered in onStart, SessionM calls
 * shouldPresentAchievement and the other callbacks on this activity.
 */
public class ScannerActivity extends BarcodeScanActivity implements ActivityListener {
	/**
	 * Request code that onActivityResult matches to recognise the add-product form's result.
	 */
	private static final int REQUEST_ADD_PRODUCT_DESC = 1;
	
	/**
	 * States passed to switchScannerUIState: SCAN fades the not-found panel out and NOTFOUND fades
	 * it in.
	 */
	private static final int SCANNER_UI_STATE_SCAN = 1;
	private static final int SCANNER_UI_STATE_NOTFOUND = 2;

	private LinearLayout layoutNotFound;
	private Button btnManually;
	
	/**
	 * Holds the pending server call; searchStore reuses it, and onDestroy closes whichever call it
	 * holds last.
	 */
	private SSRequest searchRequest;
	/**
	 * Set by searchBarcode and cleared only by resetScanner's delayed task; while it is true,
	 * every further lookup request is ignored.
	 */
	private boolean searching = false;
	/**
	 * The last code sent for lookup; a result equal to it is skipped, so one barcode held in view
	 * triggers one search; the manual button needs it non-null.
	 */
	private String lastBarcode = null;
	/**
	 * When true, a found product goes straight back to the caller instead of through the store
	 * flow; it is also forwarded to the add-product form.
	 */
	private boolean fromSwap = false;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Action bar calls exist only from Honeycomb; the up button is handled in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setIcon(R.drawable.actionbar_icon);
		}
		
		setContentView(R.layout.activity_scanner);
		fromSwap = getIntent().getBooleanExtra("fromSwap", false);
		
		layoutNotFound = (LinearLayout) findViewById(R.id.layout_notfound);
		// Starts INVISIBLE rather than GONE because switchScannerUIState only fades the panel in
		// when it finds INVISIBLE.
		layoutNotFound.setVisibility(View.INVISIBLE);
		
		btnManually = (Button) findViewById(R.id.btn_manually);
		btnManually.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Manual entry needs the barcode that failed, and lastBarcode becomes null once
				// resetScanner's delay has run.
				if (lastBarcode != null) {
					switchScannerUIState(SCANNER_UI_STATE_SCAN);
					showAddProduct();
				}
			}
		});
		
		// Feeds a fixed barcode into the same lookup path as a camera scan.
		final Button btnFound = (Button) findViewById(R.id.btn_found);
		btnFound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastBarcode = "0047400505339";
				searchBarcode(lastBarcode, false);
			}
		});
		
		final Button btnNotFound = (Button) findViewById(R.id.btn_notfound);
		btnNotFound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastBarcode = "123000212709";
				searchBarcode(lastBarcode, false);
			}
		});
		
		boolean showTestButtons = false;
		if (showTestButtons) {
			btnFound.setVisibility(View.VISIBLE);
			btnNotFound.setVisibility(View.VISIBLE);
		} else {
		    btnFound.setVisibility(View.GONE);
		    btnNotFound.setVisibility(View.GONE);
		}
		
		// Configures the symbologies on the base class's enabledTypes before any scan arrives.
		enableBarcodeTypes();

		//show the scanner tip
        ScannerTipView tip = new ScannerTipView(this);
        tip.showIfEnabled();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions opened here are closed in onStop, keeping the start and stop calls
		// paired.
		EasyTracker.getInstance(this).activityStart(this);
		SessionM.getInstance().onActivityStart(this);
		
		// Registers this activity as the listener so SessionM routes achievements to
		// shouldPresentAchievement.
		SessionM.getInstance().setAutopresentMode(true);
		SessionM.getInstance().setActivityListener(this);
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		SessionM.getInstance().onActivityStop(this);
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SessionM.getInstance().onActivityResume(this);
		
        // Shows again a pending achievement overlay, such as one hidden by onPause while the app
        // was in the background.
        if (SSAchievementActivity.lastAchievementActivity != null && !SSAchievementActivity.lastAchievementActivity.isPresenting()) {
        	SSAchievementActivity.lastAchievementActivity.present();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SessionM.getInstance().onActivityPause(this);

		// Hides the overlay only when the whole app leaves the foreground, not when another screen
		// of the app covers this one.
		if (!MyUtils.isAppInFront(getApplicationContext()) && SSAchievementActivity.lastAchievementActivity != null) {
			SSAchievementActivity.lastAchievementActivity.hide();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	protected void sendEvent(String category, String action, String label) {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}
	
	/**
	 * resetScanner runs first, so scanning unlocks one second later; the form's answer arrives in
	 * onActivityResult, and shoppingListId defaults to 0 when the caller gave none.
	 */
	private void showAddProduct() {
		resetScanner();
		
		Intent intent = new Intent(this, AddProductDescActivity.class);
	    intent.putExtra("shoppingListId", getIntent().getLongExtra("shoppingListId", 0));
	    intent.putExtra("barcode", lastBarcode);
	    intent.putExtra("fromSwap", fromSwap);
	    startActivityForResult(intent, REQUEST_ADD_PRODUCT_DESC);
	}
	
	/**
	 * Only RESULT_OK from the add-product form closes the scanner, passing priceSubId (0 if
	 * absent) back; a cancelled form leaves the user scanning.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	        case REQUEST_ADD_PRODUCT_DESC:{
	        	if (resultCode == RESULT_OK) {
	        		backToSwap(null, data.getLongExtra("priceSubId", 0));
	        	}
            }
            break;
        }
	}
	
	/**
	 * Builds the caller's result: product JSON only when a product is given (the swap scan path),
	 * plus priceSubId, which is 0 on that path, then finishes.
	 */
	private void backToSwap(UpcProduct upcProduct, long priceSubId) {
		Intent intent = new Intent();
    	if (upcProduct != null) {
    		intent.putExtra("upcProduct", upcProduct.toJson());
    	}
    	intent.putExtra("priceSubId", priceSubId);
    	setResult(RESULT_OK, intent);
    	finish();
	}
	
	/**
	 * Not cancelable, so the user must answer. Yes passes the store and No passes null to
	 * showScannedProduct, so both answers open the product screen.
	 */
	private void showStoreDialog(final UpcProduct upcProduct, final Store store) {
		final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_scan_store);
        dialog.setCancelable(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText(String.format("Did you find %s in %s?", upcProduct.getProductName(), store.getShortName()));
        
        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showScannedProduct(upcProduct, store);
				dialog.dismiss();
			}
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showScannedProduct(upcProduct, null);
				dialog.dismiss();
			}
        });
        
        dialog.show();
	}
	
	/**
	 * The progress dialog opened by searchBarcode stays up until this store lookup answers. A
	 * failed request or no matching store falls back to showScannedProduct with no store.
	 */
	private void searchStore(final UpcProduct upcProduct) {
		SSRequest request = new SSRequest("v2/stores/byLatLonRadius");
		// Kept in the lookup's field, whose answer has just come, so onDestroy closes this one too.
		searchRequest = request;
		request.addParam("lat", SSLocationManager.getInstance().getCurrentLatLng().latitude);
		request.addParam("lon", SSLocationManager.getInstance().getCurrentLatLng().longitude);
		request.addParam("radius", 1);
		request.setObjectTypeReference(new TypeReference<List<Store>>(){});
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
				MyProgressDialog.hide();
				if (aRequest.isOk()) {
					List<Store> stores = (List<Store>) responseObject;
					
					Store foundStore = null;
					SSDatabaseHelper dbHelper = OpenHelperManager.getHelper(ScannerActivity.this, SSDatabaseHelper.class);
					try {
						for (Store store : stores) {
							Store savedStore = dbHelper.getStoreDao().queryForId(store.getId());
							// A store saved locally but not marked favorite is skipped. Stores
							// unknown locally or marked favorite qualify.
							if (savedStore == null || savedStore.isFavorite()) {
								// The first qualifying store within 0.3 miles, in the order the
								// server lists them, wins; the loop breaks on it.
								if (store.isInDistanceMiles(SSLocationManager.getInstance().getCurrentLatLng(), 0.3)) {
									foundStore = store;
									break;
								}
							}
						}
					} catch (Exception e) {
						Logger.logE("Error loading store", e);
					} finally {
						// Released in finally so each getHelper is matched even when the query
						// throws.
						OpenHelperManager.releaseHelper();
					}
					
					if (foundStore != null) { // show dialog asking if product was found in the store
						showStoreDialog(upcProduct, foundStore);
					} else {
						showScannedProduct(upcProduct, null);
					}
				} else {
					showScannedProduct(upcProduct, null);
				}
			}
		});
		request.exec();
	}
	
	/**
	 * With a store, inserts it locally if its id is absent and passes that id on. storeId stays 0
	 * without a store or when the database call throws.
	 */
	private void showScannedProduct(final UpcProduct upcProduct, final Store store) {
		sendEvent("list management", "add item barcode scan", "android");
		long storeId = 0;
		if (store != null) {
			SSDatabaseHelper dbHelper = OpenHelperManager.getHelper(this, SSDatabaseHelper.class);
			try {
				if (dbHelper.getStoreDao().queryForId(store.getId()) == null) {
					dbHelper.getStoreDao().create(store);
				}
				storeId = store.getId();
			} catch (Exception e) {
				Logger.logE("Error saving price", e);
			} finally {
				OpenHelperManager.releaseHelper();
			}
		}
		
		// Hides the panel and unlocks scanning after one second, so the scanner is ready when the
		// user returns from the product screen.
		resetScanner();
		switchScannerUIState(SCANNER_UI_STATE_SCAN);
	    
		Intent intent = new Intent(this, ScannedProductActivity.class);
	    intent.putExtra("upcProduct", upcProduct.toJson());
	    intent.putExtra("shoppingListId", getIntent().getLongExtra("shoppingListId", 0));
	    intent.putExtra("storeId", storeId);
	    intent.putExtra("showUpc", getIntent().getBooleanExtra("showUpc", false));
	    startActivity(intent);
	}
	
	private void enableBarcodeTypes() {
		enabledTypes.setCodabar(true);
		enabledTypes.setCode128(true);
		enabledTypes.setCode39(true);
		enabledTypes.setCode93(true);
		enabledTypes.setDataMatrix(true);
		enabledTypes.setEan13(true);
		enabledTypes.setEan2(true);
		enabledTypes.setEan5(true);
		enabledTypes.setEan8(true);
		enabledTypes.setGS1Databar(true);
		enabledTypes.setGS1DatabarExpanded(true);
		enabledTypes.setITF(true);
		enabledTypes.setPDF417(true);
		enabledTypes.setQRCode(true);
		enabledTypes.setRSS14(true);
		enabledTypes.setUpce(true);
 	}
	
	@Override
	protected void onDestroy() {
		// Closes whichever request searchRequest holds last: the product lookup or the store
		// lookup.
		super.onDestroy();
		if (searchRequest != null) {
			searchRequest.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onScanStatusUpdate(Map<String, Object> scanStatus) {
		// The status map holds every barcode seen so far, so older results are still present on
		// later updates.
		Set<BarcodeResult> scanResults = (Set<BarcodeResult>) scanStatus.get("FoundBarcodes");
		Date actTime = new Date();
		for (BarcodeResult result : scanResults) {
			String barcode = result.barcodeString;
			if (barcode == null || barcode.length() <= 0) continue;
			
			// Only results seen in the last 500 ms count; for example, a result last seen 800 ms
			// ago is skipped, so stale entries in the set do not trigger lookups.
			if (actTime.getTime() - result.mostRecentScanTime.getTime() < 500) {
				// drop the leading digit of barcodes longer than 12 characters
				if (barcode.length() > 12) {
					// A 13-character code becomes its last 12 characters; codes of 12 characters
					// or fewer are kept unchanged.
					barcode = barcode.substring(1);
				}
				
				Logger.logD("Barcode: " + barcode);
				if (lastBarcode != null)
					Logger.logD("LastBarcode: " + lastBarcode);
				else
					Logger.logD("LastBarcode: null");
				
				// Only a code that differs from lastBarcode starts a search, and the break limits
				// each status update to at most one lookup.
				if (!barcode.equals(lastBarcode)) {
					lastBarcode = barcode;
					FlurryAgent.logEvent("Scan UPC");
					searchBarcode(lastBarcode, false);
					
					break;
				}
			}
		}
	}
	
	private void searchBarcode(String barcode, boolean addToList) {
		// Calls made while a lookup is in progress, or before resetScanner's delay has run, do
		// nothing.
		if (!searching) {
			searching = true;
			MyProgressDialog.show(this, "Searching...");
			
			// Offline, it skips the server and opens the manual form, whose resetScanner call
			// unlocks scanning again.
			if (!MyUtils.isNetworkAvailable(this)) {
				MyProgressDialog.hide();
				showAddProduct();
			} else {
				searchRequest = new SSRequest("products/upc/" + barcode);
				searchRequest.setObjectTypeReference(new TypeReference<UpcProduct>(){});
				searchRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
					public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
						if (aRequest.isOk()) {
							final UpcProduct upcProduct = (UpcProduct) responseObject;
							// Swap mode returns the product with priceSubId 0. Otherwise the
							// progress dialog stays open for searchStore.
							if (fromSwap) {
								MyProgressDialog.hide();
								backToSwap(upcProduct, 0);
							} else {
								searchStore(upcProduct);
							}
						} else {
							MyProgressDialog.hide();
							// After a 404 the panel shows and both searching and lastBarcode stay
							// set, so scanning stays locked until the manual button calls
							// showAddProduct.
							if (aRequest.getResultCode() == 404) {
								sendEvent("list management", "UPC not matched", "android");
								switchScannerUIState(SCANNER_UI_STATE_NOTFOUND);
							} else {
								MyAlertDialog.showDialog(
										ScannerActivity.this, 
										MyAlertDialog.MyAlertDialogType.WARNING, 
										"Error", 
										aRequest.getErrorMessage(), 
										"OK",
										null,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// For other errors, scanning unlocks only after the
												// user dismisses the alert.
												resetScanner();
											}
										},
										null);
							}
						}
					}
		    	});
		    	searchRequest.exec();
			}
		}
	}
	
	private void resetScanner() {
		// Runs on the calling thread's looper, which is the main thread in every caller here.
		// Until the task runs one second later, searching stays true and scans are ignored.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				lastBarcode = null;
				searching = false;
			}
		}, 1000);
	}
	
	private void switchScannerUIState(int state) {
		// Fades the panel out over 300 ms or in over 300 ms. The visibility checks make repeated
		// calls for the state already shown do nothing.
		if (state == SCANNER_UI_STATE_SCAN && layoutNotFound.getVisibility() == View.VISIBLE) {
        	AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Set only when the fade ends, so the panel stays visible while it fades out.
					layoutNotFound.setVisibility(View.INVISIBLE);
				}
				
			});
            anim.setDuration(300);
            layoutNotFound.startAnimation(anim);
		} else if (state == SCANNER_UI_STATE_NOTFOUND && layoutNotFound.getVisibility() == View.INVISIBLE) {
			// Made VISIBLE before the fade-in starts, since an invisible view would not show the
			// animation.
			layoutNotFound.setVisibility(View.VISIBLE);
        	AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
				
			});
            anim.setDuration(300);
            layoutNotFound.startAnimation(anim);
        }
	}
	
	// sessionm
	public void logAction(String tag) {
        // Actions reach SessionM only when Config reports rewards as enabled.
        if(Config.isRewardsEnabled(this))
        	SessionM.getInstance().logAction(tag);
	}
	
    public void onDismissed(SessionM sessionM) {
    }

    public void onPresented(SessionM sessionM) {
    }

    public void onUserAction(SessionM sessionM,
                             UserAction userAction, Map<String, String> params) {
    }
	
    public boolean shouldPresentAchievement(SessionM sessionM, AchievementData achievementData) {
        if(SSAchievementActivity.lastAchievementActivity != null) {
        	// Ends any overlay still showing so that at most one achievement is shown at a time.
        	SSAchievementActivity.lastAchievementActivity.complete(true);
        }
        
        SSAchievementActivity.lastAchievementActivity = new SSAchievementActivity(getApplicationContext(), 
    			achievementData, new SSAchievementActivity.SSAchievementActivityListener() {
    		public void onComplete(boolean seen) {
    			// Clears the shared reference so onResume and onPause stop acting on a finished
    			// overlay.
    			SSAchievementActivity.lastAchievementActivity = null;
    		}
    	});
        SSAchievementActivity.lastAchievementActivity.present();
        final SSAchievementActivity shown = SSAchievementActivity.lastAchievementActivity;
    	
        // Uses the main looper so the timeout runs on the UI thread whichever thread SessionM
        // calls from.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            	// Only the achievement this timer was set for: a newer one keeps its own 3000 ms.
            	if (SSAchievementActivity.lastAchievementActivity == shown) {
            		SSAchievementActivity.lastAchievementActivity.complete(false);
            	}
            }
        }, 3000);
    	
        // Returns false so SessionM does not present the achievement itself, because the custom
        // overlay above already shows it.
        return false;
    }

    public FrameLayout viewGroupForActivity(SessionM sessionM) {
    	return null;
    }
    
    @Override
	public void onBackPressed() {
		// Reports a cancel, so the caller gets no product or priceSubId.
		setResult(RESULT_CANCELED);
		finish();
	}
}
