/*
 * Sets both of ListState's folder paths to one fixed folder under external storage. It creates
 * nothing, and the trailing slash lets callers append a file name directly.
 */
package com.dralatro.formatfactory.appinit;

import android.content.Context;
import android.os.Environment;

import com.dralatro.formatfactory.ListState;

public class AppInitializer {
	/** Points both of ListState's folders at the output folder mainList creates. */
	public static void init(Context context) {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Acmesoft/FormatFactory/";
		ListState.directory = dir;
		ListState.outputDir = dir;
	}
}
