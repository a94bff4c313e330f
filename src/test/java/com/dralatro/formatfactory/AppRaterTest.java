/*
 * Drives mainList's launch logic through Robolectric. Each launch() builds a fresh activity while
 * the "apprater" preferences persist within a test, so tests preset launch_count and
 * date_firstlaunch to reach the prompt. The tests also check that a first launch sends exactly one
 * setup request and that a failing request is only logged.
 */
package com.dralatro.formatfactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rate prompt and the first-launch setup request, through mainList's start. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	static final long DAY = 24 * 60 * 60 * 1000L;
	SharedPreferences prefs;
	mainList activity;

	@Before
	public void reset() {
		// jobs is static and outlives activities, so each test starts from an empty queue.
		mainList.jobs.clear();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	/** Starts mainList and returns the rate dialog it showed, or null. */
	Dialog launch() {
		// Counting dialogs before and after tells one shown by this launch apart from one shown
		// earlier.
		int shown = ShadowDialog.getShownDialogs().size();
		activity = Robolectric.buildActivity(mainList.class).setup().get();
		return ShadowDialog.getShownDialogs().size() > shown ? ShadowDialog.getLatestDialog() : null;
	}

	void click(Dialog dialog, int button) {
		// These are children of the dialog's own layout. The tests use 1 for rate, 2 for remind
		// later and 3 for no thanks.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		content.getChildAt(button).performClick();
	}

	@Test
	public void promptWaitsForTheFourthLaunchAndTwoDays() {
		// The fourth launch brings the count to 4 but is still inside the two-day wait, so no
		// prompt appears. Backdating the first launch by two days and a second makes the fifth
		// launch show it.
		for (int i = 0; i < 3; i++)
			assertNull(launch());
		assertNull(launch());
		assertEquals(4, prefs.getLong("launch_count", 0));
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY - 1000).commit();
		assertTrue(launch().isShowing());
	}

	@Test
	public void rateOpensTheMarketAndRemindLaterAsksAgain() {
		// A count of 3 and a first launch three days back make the next launch the fourth and past
		// the wait.
		prefs.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
		Dialog dialog = launch();
		click(dialog, 1);
		assertFalse(dialog.isShowing());
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.formatfactory", market.getDataString());
		// Remind later closes the dialog but keeps the counters, so the following launch prompts
		// again.
		dialog = launch();
		click(dialog, 2);
		assertFalse(dialog.isShowing());
		assertNotNull(launch());
	}

	@Test
	public void noThanksStopsThePromptAndTheCount() {
		prefs.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
		click(launch(), 3);
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertNull(launch());
		// The launch before the click raised the count from 3 to 4. After no thanks, later
		// launches stop counting.
		assertEquals(4, prefs.getLong("launch_count", 0));
	}

	@Test
	public void firstStartSendsTheSetupRequestOnce() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>();
		// The server listens on an ephemeral loopback port. Its thread records each request's
		// first line and sends a minimal HTTP/1.0 reply. Closing the server makes accept throw,
		// which ends the thread.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				try {
					while (true) {
						try (Socket s = server.accept()) {
							requests.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
							OutputStream out = s.getOutputStream();
							out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
						}
					}
				} catch (Exception closed) {
				}
			});
			thread.start();
			// The proxy setting points the request's host at this server.
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			launch();
			// Waits up to 100 × 50 ms for the first request, then gives a second launch half a
			// second to send another. Exactly one request line must arrive, in proxy form carrying
			// the full URL.
			for (int i = 0; i < 100 && requests.isEmpty(); i++)
				Thread.sleep(50);
			launch();
			Thread.sleep(500);
		} finally {
			// Set back even if a launch throws.
			System.setProperty("http.proxyPort", "9");
		}
		assertEquals(List.of("GET http://www.acmesoft.example/setup.php?soft=FormatFactory HTTP/1.1"), requests);
	}

	@Test
	public void aFailedSetupRequestIsLoggedAndTheScreenOpens() throws Exception {
		launch();
		// The request runs on a background thread, so this polls up to five seconds for the task's
		// warning.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("SetupRequestTask").isEmpty(); i++)
			Thread.sleep(50);
		assertFalse(ShadowLog.getLogsForTag("SetupRequestTask").isEmpty());
		assertFalse(activity.isFinishing());
		assertNotNull(activity.getListAdapter());
	}
}
