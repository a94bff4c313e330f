/*
 * A two-step picker. The list shows preset names in PRESETS order, so a tapped position indexes
 * PRESETS directly. The tap stores the preset and asks for any openable file. A successful result
 * adds a job to mainList.jobs and closes the screen.
 */
package com.dralatro.formatfactory;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Picks an output format, then an input file; the pair becomes a job of mainList's queue. */
public class convertmenu extends ListActivity {
	private static final int PICK_FILE = 1;
	private ConversionSettings chosen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] names = new String[ConversionSettings.PRESETS.length];
		for (int i = 0; i < names.length; i++)
			names[i] = ConversionSettings.PRESETS[i].name;
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		chosen = ConversionSettings.PRESETS[position];
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("*/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(pick, PICK_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a missing URI, or no preset tapped in this instance leaves the queue
		// alone and keeps the screen open for another choice.
		if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null || chosen == null)
			return;
		mainList.jobs.add(new ConversionJob(this, data.getData().getPath(), chosen));
		finish();
	}
}
