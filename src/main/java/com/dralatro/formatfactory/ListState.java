/*
 * Static fields shared across screens without locking. They are null until set;
 * AppInitializer.init fills both folder paths.
 */
package com.dralatro.formatfactory;

import android.os.Vibrator;

/**
 * State shared by the screens: the output folder (Records lists it as directory, jobs write into
 * it as outputDir; both end in "/"), the vibrator and the job list's adapter.
 */
public class ListState {
	public static String directory;
	public static String outputDir;
	public static Vibrator vibrator;
	public static JobAdapter adapter;
}
