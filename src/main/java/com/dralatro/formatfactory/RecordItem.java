/*
 * Holds a listed file's name, modification date and preformatted size. compareTo swaps its
 * operands to sort newest first, so both dates must be set or sorting throws.
 */
package com.dralatro.formatfactory;

import java.util.Date;

/** A file of the output folder as Records lists it; the newest sorts first. */
public class RecordItem implements Comparable<RecordItem> {
	private String name;
	private Date date;
	private String size;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }

	@Override
	public int compareTo(RecordItem other) {
		return other.date.compareTo(date);
	}
}
