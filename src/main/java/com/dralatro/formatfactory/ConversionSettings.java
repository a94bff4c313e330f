/*
 * Describes one output format and holds the fixed list of formats. ConversionJob turns a format
 * into ffmpeg options, and convertmenu offers PRESETS by name.
 */
package com.dralatro.formatfactory;

/** An output format: the container (also the file's extension) and its codecs. */
public class ConversionSettings {
	public final String name;
	public final String container;
	public final String videoCodec;
	public final int videoBitrate;
	public final int fps;
	public final String audioCodec;
	/**
	 * A value of 0 makes ConversionJob leave out -b:a.
	 */
	public final int audioBitrate;
	public final int sampleRate;
	public final int channels;
	public final boolean hasVideo;

	ConversionSettings(String name, String container, String videoCodec, int videoBitrate, int fps,
			String audioCodec, int audioBitrate, int sampleRate, int channels) {
		this.name = name;
		this.container = container;
		this.videoCodec = videoCodec;
		this.videoBitrate = videoBitrate;
		this.fps = fps;
		this.audioCodec = audioCodec;
		this.audioBitrate = audioBitrate;
		this.sampleRate = sampleRate;
		this.channels = channels;
		// Derived from videoCodec: a null codec marks an audio-only format, which gets "-vn"
		// instead of the video options.
		this.hasVideo = videoCodec != null;
	}

	/** The formats convertmenu offers, in its order. */
	public static final ConversionSettings[] PRESETS = {
		new ConversionSettings("MP4", "mp4", "libx264", 1000, 25, "aac", 128, 44100, 2),
		new ConversionSettings("MP3", "mp3", null, 0, 0, "libmp3lame", 192, 44100, 2),
		new ConversionSettings("FLAC", "flac", null, 0, 0, "flac", 0, 44100, 2),
		new ConversionSettings("Audio Only", "aac", null, 0, 0, "aac", 128, 44100, 2),
	};
}
