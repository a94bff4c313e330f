/*
 * Main screen of the converter. On creation it starts app-wide helpers, makes the output folders
 * on external storage, copies a bundled ffmpeg binary into private storage if it is not there yet,
 * and shows the static job list through a JobAdapter kept in ListState. A Handler tick every 500
 * ms counts running jobs, starts at most one idle job while fewer than two run, and refreshes the
 * list. The menu opens other screens or removes all jobs. Tapping a row shows that job's settings
 * and offers to cancel it, or to cancel and delete it.
 */
package com.dralatro.formatfactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dralatro.formatfactory.appinit.AppInitializer;
import com.dralatro.formatfactory.updates.UpdateChecker;
import com.dralatro.formatfactory.tracking.TrackerInitializer;
import com.key.formatfactory.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class mainList extends SherlockListActivity implements
		AbsListView.OnScrollListener {
	boolean initialized = false;
	/**
	 * Mirrors the "chkFirstLaunch" preference; false means the setup request has not been sent
	 * yet.
	 */
	boolean firstLaunch = false;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TrackerInitializer.init(this);
		UpdateChecker.init(this);
		AppInitializer.init(this);

		// Stored in ListState so each menu action can give 40 ms of vibration feedback.
		ListState.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	
		
		File outdir;
		// create FormatFactory dir
		try {
			// Each level is made on its own because mkdir creates only the last directory, so the
			// parent must come first. A failure is printed and startup goes on.
			outdir = new File(Environment.getExternalStorageDirectory().getPath() + "/Acmesoft/");
			if(!outdir.exists()) outdir.mkdir();
			outdir = new File(Environment.getExternalStorageDirectory().getPath() + "/Acmesoft/FormatFactory/");
			if(!outdir.exists()) outdir.mkdir();
			outdir = new File(Environment.getExternalStorageDirectory().getPath() + "/Acmesoft/FormatFactory/tmp/");
			if(!outdir.exists()) outdir.mkdir();
		}
		 catch (Exception e) {
	           e.printStackTrace();
	    }
		
		// copy the bundled ffmpeg binary into app storage on first run
		try {
			// getFileStreamPath and openFileOutput("ffmpeg") point at the same private file, so
			// the copy happens only when that file is missing.
			File ffmpegFile = getFileStreamPath("ffmpeg");
			if(!ffmpegFile.exists()) {
				InputStream is = getResources().openRawResource(R.raw.ffmpeg);
				// The whole resource is read into one buffer, as many reads as it takes.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				// read returns -1 at end of stream, and only the n bytes actually read are kept on
				// a short read.
				for (int n; (n = is.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
				byte[] buffer = bytes.toByteArray();
				is.close();
				
				FileOutputStream fos = openFileOutput("ffmpeg", Context.MODE_PRIVATE);
				fos.write(buffer);
				fos.close();
				// The copied binary must be executable to be run as a process; the result of
				// setExecutable is not checked.
				ffmpegFile.setExecutable(true);
			}

		}
		catch (Exception e) { e.printStackTrace(); }
		
		
		initialized = true;
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		firstLaunch = preferences.getBoolean("chkFirstLaunch", false);
		// The default is false, so the setup request runs once on a fresh install. The flag is
		// committed as true right after execute, whatever the request's outcome.
		if(!firstLaunch)
		{
			SetupRequestTask setup = new SetupRequestTask();
			setup.setUrl("http://www.acmesoft.example/setup.php?soft=FormatFactory");
			setup.execute();
			firstLaunch  = true;
			try {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("chkFirstLaunch", firstLaunch);
				editor.commit();
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	
		// Set the content view
		setContentView(R.layout.mainlist);
		
		// The adapter wraps the same static jobs list, so any change to jobs shows up on the next
		// notifyDataSetChanged.
		ListState.adapter = new JobAdapter(this, jobs);
		setListAdapter(ListState.adapter);
		
		try {
			// Tiles the striped bitmaps across the action bar and the split bar; if either fails,
			// the default backgrounds stay.
			BitmapDrawable bgDrawable = (BitmapDrawable)this.getResources().getDrawable(R.drawable.bg_striped);
			bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
			getSupportActionBar().setBackgroundDrawable(bgDrawable);
			bgDrawable = (BitmapDrawable)this.getResources().getDrawable(R.drawable.bg_striped_split_img);
			bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
			getSupportActionBar().setSplitBackgroundDrawable(bgDrawable);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		 adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
         RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.layoutPub2);
         rl2.addView(adView);
         adView.loadAd(new AdRequest());
        
		handler = new Handler();
		// The first refresh runs 500 ms after creation, then repeats every 500 ms until onDestroy.
		handler.postDelayed(refreshTask, 500);
		AppRater.maybeShowRatePrompt(this);
	}
	/**
	 * Banner currently inside layoutPub2; replaced on configuration change and destroyed in
	 * onDestroy.
	 */
	private AdView adView;

	/**
	 * Created on the UI thread in onCreate, so refreshTask runs there too.
	 */
	private Handler handler;
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)  {
		super.onConfigurationChanged(newConfig); 
	    
	    // The old banner is removed and destroyed before a new one is added, so only one banner
	    // sits in the container.
	    RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.layoutPub2);
	    if(adView  != null) {
	    	rl2.removeView(adView);
	    	adView.destroy();
	    }
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        rl2.addView(adView);
        adView.loadAd(new AdRequest());
	    
	} 
	
	
	// OnScrollListener /////////////////
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Static, so the list is shared by every instance of this activity and can be reached from
	 * other classes.
	 */
	public static ArrayList<ConversionJob> jobs = new ArrayList<ConversionJob>();

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			
			// Example: with three jobs and one running, running is 1, below 2, so the first job
			// that is not running, cancelled or queued is started. With two running, nothing
			// starts.
			int running = 0;
			for (int i = 0; i < jobs.size(); i++) {
				if (jobs.get(i).running) {
					running++;
				}
			}

			if (running < 2) { // Only begin a new conversion if less than 2 are running at the moment
				for (int i = 0; i < jobs.size(); i++) {
					ConversionJob job = jobs.get(i);
					if (!job.running && !job.cancelled && !job.queued) {
						job.start();
						break; // Start at most one job per tick
					}
				}
			}
			ListState.adapter.notifyDataSetChanged();
			// Reposting keeps the tick alive; it stops only when onDestroy removes the callback.
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 match the cases in onOptionsItemSelected; the order of the add calls
		// sets display order, so id 2 comes last.
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.IDM_ADDFILE)).setIcon(R.drawable.add_48).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.IDM_VIDEOFOLDER)).setIcon(R.drawable.videofolder48).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.IDM_REMOVEALL)).setIcon(R.drawable.remove_48).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.IDM_SETTINGS)).setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Log.v("MAINLIST", "ADD File");
				ListState.vibrator.vibrate(40);
				startActivity(new Intent(this, convertmenu.class));
				break;
			case 2:
				Log.v("MAINLIST", "ABOUT ASKED");
				ListState.vibrator.vibrate(40);
				// The item labelled settings opens aboutcls.
				startActivity(new Intent(this, aboutcls.class));
				break;
			case 3:
				Log.v("MAINLIST", "LIBRARY ASKED");
				ListState.vibrator.vibrate(40);
				startActivity(new Intent(this, Records.class));
				break;
			case 4:
				Log.v("MAINLIST", "REMOVEALL ASKED");
				ListState.vibrator.vibrate(40);
				removeAllJobs();
				break;
		}

		return true;
	}
	
	/**
	 * Always takes the job at index 0 and cancels it. If the cancel took effect, it polls every 50
	 * ms until the job no longer reports running, then removes it. The loop ends when the list is
	 * empty.
	 */
	private void removeAllJobs()
	{
		while (jobs.size() > 0) {
			ConversionJob job = jobs.get(0);
			job.cancel();
			if (job.cancelled) {
				while (job.running) {
					try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
				}
			}
			jobs.remove(job);
		}
		
		// Deletes every entry in outputDir except names ending in ".dat". listFiles returns null
		// when the path is not a readable directory, which the null check covers. Entries that
		// cannot be deleted are only logged.
		File dir = new File(ListState.outputDir);
		File[] files = dir.listFiles();
		if (files != null)
		for (File file : files) {
			if (file.getName().endsWith(".dat")) {
				continue;
			}

			if (!file.delete()) {
		        System.out.println("Failed to delete " + file);
			}
		}
		((TextView)findViewById(R.id.titleConvertTo)).setText("转换为: ");
		((TextView)findViewById(R.id.outputdetailFormat)).setText("格式: ");
	}

	/**
	 * Position of the last tapped row, handed to the adapter.
	 */
	int selectedPosition;
	String outputPath = "";
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Any exception here, such as a row that is not a ConversionJob, is printed and the tap is
		// ignored.
		try
		{
		Log.v("FORMATFACTORY", "onListItemClick");

		final ConversionJob job = (ConversionJob)l.getAdapter().getItem(position);
		
		selectedPosition = position;
		ListState.adapter.setSelectedPosition(selectedPosition);
		outputPath = job.getOutputPath();
		TextView t = (TextView)findViewById(R.id.titleConvertTo);
		t.setText("转换为: " + job.settings.name);
		t = (TextView)findViewById(R.id.outputdetailFormat);
		// Three cases: a name equal to "Audio Only" (ignoring case) shows audio fields; otherwise
		// hasVideo adds container, video codec, bitrate and fps; any other job shows audio fields
		// only.
		if(job.settings.name.compareToIgnoreCase("Audio Only") == 0)
			t.setText("Format: " + job.settings.audioCodec + "; " +
					job.settings.audioBitrate + "Kbps; " + job.settings.sampleRate + "Hz; " + job.settings.channels);
		else if (job.settings.hasVideo)
			t.setText("Format: " + job.settings.container + "; " + job.settings.videoCodec +
				"; " + job.settings.videoBitrate + "Kbps; " + job.settings.fps + "Fps; " + job.settings.audioCodec + "; " +
				job.settings.audioBitrate + "Kbps; " + job.settings.sampleRate + "Hz; " + job.settings.channels );
		else
			t.setText("Format: " + job.settings.audioCodec + "; " +
				job.settings.audioBitrate + "Kbps; " + job.settings.sampleRate + "Hz; " + job.settings.channels);
		
		 
		new AlertDialog.Builder(this)
        .setTitle(R.string.recordActions)
        .setItems(R.array.actionMainList, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 // which indexes the entries of R.array.actionMainList: 0 only cancels; 1 cancels,
                 // waits for the job to stop running, calls delete, and drops it from jobs.
                 if (which == 0) {
             		job.cancel();
                 } else if (which == 1) {
             		job.cancel();
                    	if (job.cancelled) {
            			while (job.running) {
            				try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
            			}
            		}
            		job.delete();
            		jobs.remove(job);
                 }
             }
        })
        .create().show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Removing the callback stops the 500 ms tick, so refreshTask does not run after the
		// activity is gone.
		if(handler != null)
			handler.removeCallbacks(refreshTask);
		if(adView != null)
			adView.destroy();
		System.gc();
		super.onDestroy();
	}

}
