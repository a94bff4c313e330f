/*
 * Formats a byte count as text with one decimal and a binary unit.
 */
package com.dralatro.formatfactory;

import java.util.Locale;

public class FileSizeFormatter {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/** A readable size: "512 B", "1.5 KB", "3.2 MB". */
	public static String format(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		double size = bytes;
		int unit = 0;
		// Example: 3355443 bytes becomes 3276.8, then 3.2 MB. TB is the cap, so larger sizes show
		// above 1024 TB.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
	}
}
