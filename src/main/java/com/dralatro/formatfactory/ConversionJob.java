/*
 * Runs ffmpeg on one input file with a ConversionSettings. arguments() builds the command line,
 * and start() launches it on a new thread. The outcome goes into volatile flags that other threads
 * poll. start() and cancel() hand the process over under the object's lock, so a cancel either
 * prevents the launch or destroys the running process.
 */
package com.dralatro.formatfactory;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One file to convert: runs the copied ffmpeg on it, in a thread of its own. */
public class ConversionJob {
	public final String inputPath;
	public final ConversionSettings settings;
	private final String ffmpegPath;

	public volatile boolean running;
	public volatile boolean cancelled;
	/** Set once the job has been started; it is never started again. */
	public volatile boolean queued;
	/** Null until ffmpeg has ended, then whether it succeeded. */
	public volatile Boolean succeeded;
	private Process process;

	public ConversionJob(Context context, String inputPath, ConversionSettings settings) {
		this.inputPath = inputPath;
		this.settings = settings;
		// Path of the ffmpeg copy in the app's files folder. If that file is absent,
		// ProcessBuilder throws, the error is logged and the job ends failed.
		this.ffmpegPath = context.getFileStreamPath("ffmpeg").getPath();
	}

	/** The output file: the input's base name with the format's extension, in ListState.outputDir. */
	public String getOutputPath() {
		String name = new File(inputPath).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole: ".mix" gives ".mix.mp3". "a.b.avi"
		// gives "a.b", since only the last dot is cut.
		if (dot > 0)
			name = name.substring(0, dot);
		return ListState.outputDir + name + "." + settings.container;
	}

	List<String> arguments() {
		List<String> args = new ArrayList<String>(Arrays.asList(ffmpegPath, "-nostdin", "-y", "-i", inputPath));
		if (settings.hasVideo)
			args.addAll(Arrays.asList("-c:v", settings.videoCodec, "-b:v", settings.videoBitrate + "k",
					"-r", String.valueOf(settings.fps)));
		else
			args.add("-vn");
		args.addAll(Arrays.asList("-c:a", settings.audioCodec));
		// Zero, as in the FLAC preset, leaves the -b:a option out.
		if (settings.audioBitrate > 0)
			args.addAll(Arrays.asList("-b:a", settings.audioBitrate + "k"));
		args.addAll(Arrays.asList("-ar", String.valueOf(settings.sampleRate),
				"-ac", String.valueOf(settings.channels), getOutputPath()));
		return args;
	}

	public void start() {
		queued = true;
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					Process p;
					// cancelled is checked and process is stored under the same lock cancel()
					// takes, so a cancel cannot slip between the check and the launch.
					synchronized (ConversionJob.this) {
						if (cancelled)
							return;
						p = process = new ProcessBuilder(arguments()).redirectErrorStream(true).start();
					}
					InputStream out = p.getInputStream();
					byte[] buffer = new byte[4096];
					// Draining the merged output keeps ffmpeg from blocking on a full pipe. The
					// loop ends when ffmpeg closes its output.
					while (out.read(buffer) != -1) { }
					// A cancel that arrives after a zero exit still counts as a failure.
					ok = p.waitFor() == 0 && !cancelled;
				} catch (Exception e) {
					Log.e("ConversionJob", "ffmpeg failed on " + inputPath, e);
				} finally {
					// This also runs on the early return for an already cancelled job, which
					// therefore ends with succeeded false and running false.
					succeeded = ok;
					running = false;
				}
			}
		}).start();
	}

	public synchronized void cancel() {
		cancelled = true;
		if (process != null)
			process.destroy();
	}

	public void delete() {
		new File(getOutputPath()).delete();
	}
}
