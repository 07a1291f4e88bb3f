// Stand-in for the RedLaser SDK BarcodeResult: one code the camera has read, and when it last saw it.
package com.ebay.redlasersdk;

import java.util.Date;

public class BarcodeResult {

	public final String barcodeString;
	public Date mostRecentScanTime;

	BarcodeResult(String barcodeString) {
		this.barcodeString = barcodeString;
	}
}
