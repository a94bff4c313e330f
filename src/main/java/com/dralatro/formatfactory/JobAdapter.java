/*
 * Shows the queue of ConversionJobs in the rowrecords layout. Each row has an icon chosen by
 * whether the preset has video, the input's file name, the chosen preset and a status word. One
 * row can be highlighted.
 */
package com.dralatro.formatfactory;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.key.formatfactory.R;

import java.io.File;
import java.util.ArrayList;

/** mainList's rows, one a job, in the layout of Records' rows. */
public class JobAdapter extends ArrayAdapter<ConversionJob> {
	/** -1 means no row is highlighted. */
	private int selectedPosition = -1;

	public JobAdapter(Context context, ArrayList<ConversionJob> jobs) {
		super(context, R.layout.rowrecords, jobs);
	}

	/**
	 * Redraws every row, so the old highlight is cleared and the new one drawn. Passing -1 clears
	 * the highlight.
	 */
	public final void setSelectedPosition(int pos) {
		selectedPosition = pos;
		notifyDataSetChanged();
	}

	/**
	 * The order of checks matters. cancelled wins, so a cancelled job whose thread ended failed
	 * still reads "cancelled". running wins over a stored result, and a job never started reads
	 * "waiting".
	 */
	static String state(ConversionJob job) {
		if (job.cancelled)
			return "cancelled";
		if (job.running)
			return "converting";
		if (job.succeeded != null)
			return job.succeeded ? "done" : "failed";
		return "waiting";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused when given. Every field is set below, so nothing from its old
		// job survives.
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(R.layout.rowrecords, parent, false);
		v.findViewById(R.id.LLRow).setBackgroundColor(selectedPosition == position ? 0xA0FF8000 : Color.TRANSPARENT);
		ConversionJob job = getItem(position);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(job.settings.hasVideo ? R.drawable.video : R.drawable.audio);
		((TextView) v.findViewById(R.id.toptext)).setText(new File(job.inputPath).getName());
		((TextView) v.findViewById(R.id.centerText)).setText("转换为: " + job.settings.name);
		((TextView) v.findViewById(R.id.bottomtext)).setText(state(job));
		return v;
	}
}
