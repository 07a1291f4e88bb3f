/*
 * Provides static logging at four levels. Each call writes to the Android log under logTag and,
 * when Config reports error reporting enabled for the stored context, also to Crashlytics.
 * initLogger stores that context and should run before logging, since the check otherwise receives
 * null.
 */
package com.weldevex.shoppingscout.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.weldevex.shoppingscout.Config;

public class Logger {

	/**
	 * Public and mutable, so a change applies to every later log line.
	 */
	public static String logTag = "ShoppingScout";
	private static Context context;
	
	// Logging for debugging purposes
	public static void logD(String message) {
		// Logging to console
		log(LogSeverity.D, message);
		
		// Logging to crashlytics
		if (Config.isErrorReportingEnabled(context)) {
			Crashlytics.log(message);
		}
	}
	
	public static void logI(String message) {
		// Logging to console
		log(LogSeverity.I, message);
		
		// Logging to crashlytics
		if (Config.isErrorReportingEnabled(context)) {
			Crashlytics.log(message);
		}
	}
	
	
	public static void logW(String message) {
		// Logging to console
		log(LogSeverity.W, message);
		
		// Logging to crashlytics
		if (Config.isErrorReportingEnabled(context)) {
			// Warnings are prefixed so they can be told apart from debug and info lines, which are
			// sent to Crashlytics unprefixed.
			Crashlytics.log("Warning: " + message);
		}
	}
	
	
	public static void logE(String message) {
		// Passes a null throwable, which Log.e accepts and treats as a message without a stack
		// trace.
		logE(message, null);
	}

	public static void logE(String message, Throwable t) {
		// Logging to console
		log(LogSeverity.E, message, t);
		
		// Logging to crashlytics
		if (Config.isErrorReportingEnabled(context)) {
			Crashlytics.log(message);
			// The message goes as a log line and the throwable as a separate exception report.
			Crashlytics.logException(t);
		}
	}
	
	public static void initLogger(Context context) {
		Logger.context = context;
	}
	
	
	private enum LogSeverity {
		D, E, I, W
	}
	
	
	private static void log(LogSeverity severity, String message) {
		log(severity, message, null);
	}
	
	
	/**
	 * An exception thrown by the Android logging call is caught here and reported as one error
	 * line, so logging never propagates a failure to the caller.
	 */
	private static void log(LogSeverity severity, String message, Throwable t) {
        try {
            switch (severity) {
                case D:
                    Log.d(logTag, message);
                    break;
                case I:
                    Log.i(logTag, message);
                    break;
                case W:
                    Log.w(logTag, message);
                    break;
                case E:
                    Log.e(logTag, message, t);
                    break;
            }
        } catch (Exception e) {
            //In case the logging fails, make sure it doesn't crash the application
        	String errMessage = "";
        	// Without this check a missing message would be concatenated as "null"; the log line
        	// then just ends after "Error during log: ".
        	if (e != null && e.getMessage() != null) {
        		errMessage = e.getMessage();
        	}

            Log.e(logTag, "Error during log: " + errMessage);
        }
    }
}
