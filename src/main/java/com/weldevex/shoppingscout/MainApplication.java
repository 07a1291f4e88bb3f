/*
 * Application subclass run at each process start: it stores itself statically, then sets up
 * logging, location handling and, when config allows, Crashlytics error reporting.
 */
package com.weldevex.shoppingscout;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.weldevex.shoppingscout.utils.Logger;

public class MainApplication extends Application {

	private static MainApplication appInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		appInstance = this;
		
		// Initialised before the first logI call below.
		Logger.initLogger(this);
        
		Logger.logI("Starting ShoppingScout...");
				
		SSLocationManager.init(appInstance);
		
		if (Config.isErrorReportingEnabled(this)) {
			Crashlytics.start(this);
		}
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public static MainApplication getInstance() {
		return appInstance;
	}

}
