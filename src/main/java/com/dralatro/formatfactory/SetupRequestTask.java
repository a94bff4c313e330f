/*
 * Sends one GET on a background thread and drains the reply. Any failure, including an unset url
 * rejected by the URL constructor, is caught and logged as a warning under this class's tag, so
 * callers never see it.
 */
package com.dralatro.formatfactory;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The first-launch setup request: one GET to the URL; the reply is read and dropped. */
public class SetupRequestTask extends AsyncTask<Void, Void, Void> {
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits on connecting and on each read keep a silent host from holding the
			// worker thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) { }
			in.close();
		} catch (Exception e) {
			Log.w("SetupRequestTask", "setup request to " + url + " failed", e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
}
