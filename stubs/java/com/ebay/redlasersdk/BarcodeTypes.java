// Stand-in for the RedLaser SDK's set of barcode symbologies the scanner looks for.
package com.ebay.redlasersdk;

/**
 * Only stores which symbologies are enabled; BarcodeScanActivity never reads these flags, so every
 * code passed to scanBarcode is reported whatever is set here.
 */
public class BarcodeTypes {

	private boolean codabar;
	private boolean code128;
	private boolean code39;
	private boolean code93;
	private boolean dataMatrix;
	private boolean ean13;
	private boolean ean2;
	private boolean ean5;
	private boolean ean8;
	private boolean gs1Databar;
	private boolean gs1DatabarExpanded;
	private boolean itf;
	private boolean pdf417;
	private boolean qrCode;
	private boolean rss14;
	private boolean upce;

	public void setCodabar(boolean enabled) {
		codabar = enabled;
	}

	public void setCode128(boolean enabled) {
		code128 = enabled;
	}

	public void setCode39(boolean enabled) {
		code39 = enabled;
	}

	public void setCode93(boolean enabled) {
		code93 = enabled;
	}

	public void setDataMatrix(boolean enabled) {
		dataMatrix = enabled;
	}

	public void setEan13(boolean enabled) {
		ean13 = enabled;
	}

	public void setEan2(boolean enabled) {
		ean2 = enabled;
	}

	public void setEan5(boolean enabled) {
		ean5 = enabled;
	}

	public void setEan8(boolean enabled) {
		ean8 = enabled;
	}

	public void setGS1Databar(boolean enabled) {
		gs1Databar = enabled;
	}

	public void setGS1DatabarExpanded(boolean enabled) {
		gs1DatabarExpanded = enabled;
	}

	public void setITF(boolean enabled) {
		itf = enabled;
	}

	public void setPDF417(boolean enabled) {
		pdf417 = enabled;
	}

	public void setQRCode(boolean enabled) {
		qrCode = enabled;
	}

	public void setRSS14(boolean enabled) {
		rss14 = enabled;
	}

	public void setUpce(boolean enabled) {
		upce = enabled;
	}
}
