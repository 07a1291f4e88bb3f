// Stand-in for the RedLaser SDK BarcodeScanActivity: an Activity with no camera; a run hands it codes.
package com.ebay.redlasersdk;

import android.app.Activity;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A run hands it codes through scanBarcode(), which reports them to onScanStatusUpdate as the camera's
 * scan loop would.
 */
public class BarcodeScanActivity extends Activity {

	protected BarcodeTypes enabledTypes = new BarcodeTypes();

	// Every code read since the screen opened, by its text.
	private final Map<String, BarcodeResult> foundBarcodes = new LinkedHashMap<String, BarcodeResult>();

	/**
	 * Called on the main thread with "FoundBarcodes": the Set of BarcodeResult read so far.
	 */
	protected void onScanStatusUpdate(Map<String, Object> scanStatus) {
	}

	/**
	 * The camera reads barcode now: its result is added or refreshed, then the scan status is
	 * reported on the main thread.
	 */
	public void scanBarcode(final String barcode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BarcodeResult result = foundBarcodes.get(barcode);
				if (result == null) {
					result = new BarcodeResult(barcode);
					foundBarcodes.put(barcode, result);
				}
				result.mostRecentScanTime = new Date();

				Map<String, Object> scanStatus = new HashMap<String, Object>();
				scanStatus.put("FoundBarcodes", new HashSet<BarcodeResult>(foundBarcodes.values()));
				onScanStatusUpdate(scanStatus);
			}
		});
	}
}
