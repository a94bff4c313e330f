// Stand-in for the ad SDK's banner view: the ad service is not rebuilt; it shows an empty strip.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setMinimumHeight(size.height);
	}

	/**
	 * Ignores the request, whereas the SDK's loadAd fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	/** Destroys the view. */
	public void destroy() {
	}
}
