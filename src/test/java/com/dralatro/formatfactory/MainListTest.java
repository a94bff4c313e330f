/*
 * Tests mainList under Robolectric with real files and a host ffmpeg and ffprobe. It covers setup,
 * adding a file through convertmenu, the job queue's limits and outputs, the tap dialog, remove
 * all, the menu and configuration changes. Menu item ids 1 to 4 are add file, about, records and
 * remove all. tick() is what lets queued jobs start.
 */
package com.dralatro.formatfactory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.key.formatfactory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {
	/**
	 * The constants are named by PRESETS index, so reordering PRESETS changes what every test here
	 * converts to.
	 */
	static final ConversionSettings MP4 = ConversionSettings.PRESETS[0], MP3 = ConversionSettings.PRESETS[1],
			FLAC = ConversionSettings.PRESETS[2], AUDIO_ONLY = ConversionSettings.PRESETS[3];
	ActivityController<mainList> controller;
	mainList activity;

	@Before
	public void start() {
		// jobs is static, so it is cleared before each new activity is built.
		mainList.jobs.clear();
		controller = Robolectric.buildActivity(mainList.class).setup();
		activity = controller.get();
		// The options menu is built once so that clickMenuItem can find items by id.
		activity.onCreateOptionsMenu((android.view.Menu) new RoboMenu(activity));
	}

	static String run(String... command) throws Exception {
		// Stderr is merged into stdout and read to the end before waitFor, so a chatty tool cannot
		// stall on a full pipe.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Makes an input with ffmpeg: a clip with sound, or sound alone. */
	static String media(String name, int seconds, boolean video) throws Exception {
		// Inputs go under Robolectric's external storage, and ffmpeg must be on the host's PATH. A
		// video input pairs a 320×240 test pattern with a sine tone and stops at the shorter of
		// the two.
		File dir = new File(Environment.getExternalStorageDirectory(), "in");
		dir.mkdirs();
		String path = new File(dir, name).getPath();
		if (video)
			run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds,
					"-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", path);
		else
			run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=duration=" + seconds, path);
		return path;
	}

	static String codecs(String path) throws Exception {
		// ffprobe prints one codec name per stream, one per line. These are joined with commas, so
		// an MP4 with video and sound gives "h264,aac".
		return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", path)
				.trim().replace('\n', ',');
	}

	ConversionJob add(String input, ConversionSettings settings) {
		ConversionJob job = new ConversionJob(activity, input, settings);
		mainList.jobs.add(job);
		return job;
	}

	void tick() {
		// Advances the main looper by half a second. The tests rely on each tick letting mainList
		// start at most one waiting job.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	String row(int position) {
		// Builds a fresh row from the shared adapter; its bottom line is JobAdapter.state's word.
		View v = ListState.adapter.getView(position, null, activity.getListView());
		return ((TextView) v.findViewById(R.id.bottomtext)).getText().toString();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startMakesFoldersCopiesFfmpegAndMarksFirstLaunch() {
		// Setup must have made the tmp folder, copied ffmpeg as an executable and set
		// chkFirstLaunch. It must also have built a four-item menu and left the title with only
		// its prefix.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Acmesoft/FormatFactory/tmp").isDirectory());
		assertTrue(activity.getFileStreamPath("ffmpeg").canExecute());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("chkFirstLaunch", false));
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu((android.view.Menu) menu);
		assertEquals(4, menu.size());
		assertEquals("转换为: ", text(R.id.titleConvertTo));
	}

	@Test
	public void ffmpegIsCopiedForATargetOfAndroid7OrLater() {
		// With a target of 24 and the copy deleted, a new activity must copy ffmpeg again.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		assertTrue(activity.getFileStreamPath("ffmpeg").delete());
		mainList again = Robolectric.buildActivity(mainList.class).setup().get();
		assertTrue(again.getFileStreamPath("ffmpeg").canExecute());
	}

	@Test
	public void addFileAddsTheJobOfThePickedFormatAndFile() {
		// Item 1 opens convertmenu. Its row 1 is MP3, and the picker's result decides whether a
		// job is added.
		shadowOf(activity).clickMenuItem(1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(convertmenu.class.getName(), next.getComponent().getClassName());
		convertmenu menu = Robolectric.buildActivity(convertmenu.class, next).setup().get();
		shadowOf(menu.getListView()).performItemClick(1);
		Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A cancelled result adds nothing and leaves the menu open. An OK result with a file URI
		// adds one MP3 job whose input is the URI's path, then finishes the menu.
		shadowOf(menu).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(mainList.jobs.isEmpty());
		assertFalse(menu.isFinishing());
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/song.wav"))));
		assertEquals(1, mainList.jobs.size());
		assertSame(MP3, mainList.jobs.get(0).settings);
		assertEquals("/sdcard/song.wav", mainList.jobs.get(0).inputPath);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void queueConvertsEachJobInTurnAndGoesOnPastAFailure() throws Exception {
		File notMedia = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		java.nio.file.Files.writeString(notMedia.toPath(), "not a media file");
		// The first input is text, so its job must fail while the three media jobs behind it still
		// convert.
		List<ConversionJob> jobs = Arrays.asList(add(notMedia.getPath(), MP3), add(media("clip.mkv", 1, true), MP4),
				add(media("tone.wav", 1, false), MP3), add(media("voice.wav", 1, false), FLAC));
		// Runs up to 60 rounds of one tick plus 200 ms of real time, stopping once every job has a
		// result. No round may see more than two jobs running.
		for (int ticks = 0; ticks < 60 && jobs.stream().anyMatch(j -> j.succeeded == null); ticks++) {
			tick();
			long running = jobs.stream().filter(j -> j.running).count();
			assertTrue(running <= 2);
			Thread.sleep(200);
		}
		assertEquals("failed", row(0));
		// Outputs take the input's base name, so clip.mkv becomes clip.mp4 with H.264 video and
		// AAC sound.
		assertEquals("h264,aac", codecs(ListState.outputDir + "clip.mp4"));
		assertEquals("mp3", codecs(ListState.outputDir + "tone.mp3"));
		assertEquals("flac", codecs(ListState.outputDir + "voice.flac"));
		for (int i = 1; i < 4; i++)
			assertEquals("done", row(i));
	}

	@Test
	public void aTickStartsOneIdleJobAndNeverAThirdRunningOne() {
		ConversionJob cancelled = add("/none/a.wav", MP3), queued = add("/none/b.wav", MP3);
		ConversionJob first = add("/none/c.wav", MP3), second = add("/none/d.wav", MP3);
		// Of four idle jobs, a cancelled one and one already marked queued must be skipped, so the
		// first tick starts only first.
		cancelled.cancel();
		queued.queued = true;
		tick();
		assertFalse(cancelled.queued);
		assertTrue(first.queued);
		assertFalse(second.queued);
		// Two running jobs that no tick starts and no thread of theirs resets.
		cancelled.running = true;
		queued.running = true;
		// With two jobs counted as running, the limit of two keeps second waiting.
		tick();
		assertFalse(second.queued);
	}

	@Test
	public void outputPathAndArgumentsFollowThePreset() {
		ConversionJob video = add("/in/holiday.clip.avi", MP4), audio = add("/in/holiday.avi", AUDIO_ONLY);
		// Only the last dot is cut, so holiday.clip keeps its inner dot in the output name.
		assertEquals(ListState.outputDir + "holiday.clip.mp4", video.getOutputPath());
		String ffmpeg = activity.getFileStreamPath("ffmpeg").getPath();
		assertEquals(Arrays.asList(ffmpeg, "-nostdin", "-y", "-i", "/in/holiday.clip.avi", "-c:v", "libx264", "-b:v",
				"1000k", "-r", "25", "-c:a", "aac", "-b:a", "128k", "-ar", "44100", "-ac", "2",
				ListState.outputDir + "holiday.clip.mp4"), video.arguments());
		assertEquals(Arrays.asList(ffmpeg, "-nostdin", "-y", "-i", "/in/holiday.avi", "-vn", "-c:a", "aac", "-b:a",
				"128k", "-ar", "44100", "-ac", "2", ListState.outputDir + "holiday.aac"), audio.arguments());
		// FLAC's audio bitrate of 0 leaves -b:a out.
		assertFalse(add("/in/x.wav", FLAC).arguments().contains("-b:a"));
	}

	@Test
	public void tapShowsTheFormatAndTheDialogCancelsOrRemoves() throws Exception {
		ConversionJob video = add("/in/a.avi", MP4), audio = add("/in/b.wav", MP3), audioOnly = add("/in/c.avi", AUDIO_ONLY);
		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals("转换为: MP4", text(R.id.titleConvertTo));
		// The detail line lists the container and video fields only for a preset with video. MP3
		// and Audio Only start at the audio codec.
		assertEquals("Format: mp4; libx264; 1000Kbps; 25Fps; aac; 128Kbps; 44100Hz; 2", text(R.id.outputdetailFormat));
		// The tap also opens a dialog. Item 0 cancels the job; item 1 removes it from the queue
		// and deletes its output file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(video.cancelled);
		assertEquals("cancelled", row(0));
		shadowOf(activity.getListView()).performItemClick(1);
		assertEquals("Format: libmp3lame; 192Kbps; 44100Hz; 2", text(R.id.outputdetailFormat));
		shadowOf(activity.getListView()).performItemClick(2);
		assertEquals("转换为: Audio Only", text(R.id.titleConvertTo));
		assertEquals("Format: aac; 128Kbps; 44100Hz; 2", text(R.id.outputdetailFormat));
		File output = new File(audioOnly.getOutputPath());
		assertTrue(output.createNewFile());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(output.exists());
		assertEquals(Arrays.asList(video, audio), mainList.jobs);
	}

	@Test
	public void removeAllStopsAndRemovesJobsAndKeepsOnlyDatFiles() throws Exception {
		// A 60-second clip keeps its job running past the 300 ms wait, so remove all meets a live
		// process.
		ConversionJob running = add(media("long.avi", 60, true), MP4);
		add("/in/b.wav", MP3);
		tick();
		Thread.sleep(300);
		assertTrue(running.running);
		assertTrue(new File(ListState.outputDir, "config.dat").createNewFile());
		assertTrue(new File(ListState.outputDir, "old.mp3").createNewFile());
		shadowOf(activity.getListView()).performItemClick(1);
		// Remove all must stop the job before it returns, empty the queue, delete every output
		// file except .dat files and clear the selection labels.
		shadowOf(activity).clickMenuItem(4);
		assertTrue(mainList.jobs.isEmpty());
		assertFalse(running.running);
		assertFalse(running.succeeded);
		assertEquals(Arrays.asList("config.dat"), Arrays.asList(new File(ListState.outputDir).list()));
		assertEquals("转换为: ", text(R.id.titleConvertTo));
		assertEquals("格式: ", text(R.id.outputdetailFormat));
		// With the output folder gone, the list is still emptied.
		assertTrue(new File(ListState.outputDir, "config.dat").delete() && new File(ListState.outputDir).delete());
		add("/in/c.wav", MP3);
		shadowOf(activity).clickMenuItem(4);
		assertTrue(mainList.jobs.isEmpty());
	}

	@Test
	public void aDestroyedScreenStartsNoMoreJobs() {
		// After destroy, a tick must not start a newly added job.
		controller.pause().stop().destroy();
		ConversionJob job = add("/none/a.wav", MP3);
		tick();
		assertFalse(job.queued);
	}

	@Test
	public void menuOpensRecordsAndAbout() {
		// Item 3 opens Records, and item 2 opens the About screen, whose version comes from the
		// package.
		shadowOf(activity).clickMenuItem(3);
		assertEquals(Records.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(2);
		Intent about = shadowOf(activity).getNextStartedActivity();
		aboutcls screen = Robolectric.buildActivity(aboutcls.class, about).setup().get();
		assertEquals("Format Factory", ((TextView) screen.findViewById(R.id.aboutName)).getText().toString());
		assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.aboutVersion)).getText().toString());
	}

	@Test
	public void configurationChangeSwapsTheAdView() {
		RelativeLayout ads = (RelativeLayout) activity.findViewById(R.id.layoutPub2);
		View before = ads.getChildAt(0);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The same instance afterwards means mainList handles the change itself. It must replace
		// the ad view with exactly one new AdView.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertNotSame(before, ads.getChildAt(0));
	}
}
