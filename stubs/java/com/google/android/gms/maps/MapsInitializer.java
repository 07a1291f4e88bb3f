// Stand-in for the Google Maps Android API v2 MapsInitializer; the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
