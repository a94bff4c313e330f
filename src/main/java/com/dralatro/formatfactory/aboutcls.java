/*
 * Inflates the about layout and fills the version line from the package's versionName.
 */
package com.dralatro.formatfactory;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.key.formatfactory.R;

/** The About screen: the app's name and version. */
public class aboutcls extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.aboutVersion)).setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// This happens only if the app's own package is not found. The version text then stays
			// as the layout sets it.
			e.printStackTrace();
		}
	}
}
