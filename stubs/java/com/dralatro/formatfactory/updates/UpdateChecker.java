// Stand-in for the update service: not rebuilt; it never reports an update.
package com.dralatro.formatfactory.updates;

import android.content.Context;

public class UpdateChecker {
	public static void init(Context context) {
	}
}
