// Stand-in for the analytics service: not rebuilt; it tracks nothing.
package com.dralatro.formatfactory.tracking;

import android.content.Context;

public class TrackerInitializer {
	public static void init(Context context) {
	}
}
