/*
 * Lists the files in the shared records directory as a selectable list and lets the user play,
 * share, locate or delete them, with a banner ad at the bottom. onCreate scans the directory,
 * sorts the entries and wraps them in an adapter that highlights the selected row. Taps, long
 * presses, the options menu and the layout-bound buttons all act on the name held in selectedName,
 * which is empty when nothing is selected. The delete listeners remove files and then call
 * onCreate again to rebuild the list and the ad. All confirmation dialogs share the single dialog
 * field, so cancelListener closes whichever one was opened last.
 */
package com.dralatro.formatfactory;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.key.formatfactory.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Records extends ListActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Row index of the current selection, passed to the adapter for highlighting.
	 */
	int selectedIndex;
	private RecordAdapter adapter;
	private ArrayList<RecordItem> records = new ArrayList<RecordItem>();
    private AdView adView;
    /**
     * File name of the selected record; an empty string means nothing is selected, and every
     * action checks for that first.
     */
    String selectedName = "";
    
    /**
     * Incremented on each getView call of the adapter.
     */
    int viewCount = 0;
         
    final Handler handler = new Handler();
    
 	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.records, menu);
		
		return true;
	}
	
 	/**
 	 * The confirmation dialog opened most recently, kept as a field so the shared button listeners
 	 * can dismiss it.
 	 */
 	AlertDialog dialog;
 	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {	
		// Vibrates briefly, then inflates confirm_dialog and wires its buttons to the delete-all
		// and cancel listeners.
		case R.id.menuDeleteAll://删除所有
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(40);
			//删除所有
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.confirm_dialog, null);

			builder.setView(view);

			dialog = builder.create();
			dialog.show();
			//获取初始的TextView

	        //改变TextView的文字
			TextView confirmText = (TextView) view.findViewById(R.id.textView1); 
			confirmText.setText(R.string.recordDeleteAll);
			Button btnYes = (Button)view.findViewById(R.id.btnYes);
			Button btnNo = (Button)view.findViewById(R.id.btnNo);
			btnYes.setOnClickListener(deleteAllListener);
			btnNo.setOnClickListener(cancelListener);
			
			break;
		default:
			break;
		}
	
		return true;
	}
	
	 Bundle savedState;
	/**
	 * Repeats the whole set-up using the Bundle stored in savedState.
	 */
	final Runnable reloadTask = new Runnable() {  
	    public void run() {  
	    	onCreate(savedState);
	    }  
	}; 
	    
    private final Handler uiHandler = new Handler();
    
 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {			
			savedState = savedInstanceState;
			// Paths elsewhere in this class are built by string concatenation with
			// ListState.directory, so that value must end with a separator.
			File dir = new File(ListState.directory);
			records = listRecords(dir);
			setContentView(R.layout.records);
			// listRecords returns null when the directory is missing or cannot be listed; the list
			// is then left without an adapter, and the adapter field keeps its previous value.
			if(records != null){
				// Sorting needs RecordItem to be Comparable; the order comes from its compareTo.
				Collections.sort(records);
				adapter = new RecordAdapter(this, records);
				setListAdapter(adapter);
			}
			//播放
			playButton = (ImageButton) findViewById(R.id.playButton);			
			playButton.setOnClickListener(new View.OnClickListener()  {
				public void onClick(View v) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(40);
					// A toast asks the user to choose a record when nothing is selected.
					if(selectedName.length() == 0)
						Toast.makeText(Records.this, "请从选择列表中选择一个记录", Toast.LENGTH_SHORT).show();	
					else {
						Intent intent = new Intent();						
						intent.setAction(Intent.ACTION_VIEW);
						File file = new File(ListState.directory + selectedName);
						
						// MIME type by extension, ignoring case: mp3 maps to audio/mp3, aac to
						// audio/aac, and wma, ogg, ac3, mp2 and flac also to audio/mp3. Anything
						// else becomes video/mp4; for example, "clip.FLAC" gives "FLAC", which
						// maps to audio/mp3.
						String extension = getExtension(selectedName);
						
						if(extension.compareToIgnoreCase("mp3") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
						else if(extension.compareToIgnoreCase("aac") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/aac");
						else if(extension.compareToIgnoreCase("wma") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
						else if(extension.compareToIgnoreCase("ogg") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
						else if(extension.compareToIgnoreCase("ac3") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
						else if(extension.compareToIgnoreCase("mp2") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
						else if(extension.compareToIgnoreCase("flac") == 0)
							intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
						else
							intent.setDataAndType(Uri.fromFile(file), "video/mp4");
						
						startActivity(intent);	
					}
				}
			});
			playButton.setTag("Play");
			//长按
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
						long id) {				
					return onRecordLongClick((ListView) parent, pos);
				}				
			});
			//广告
		    if(adView != null)
		    	adView.destroy();
		    // onCreate runs again after each deletion, so any earlier banner is destroyed first
		    // and a new one is added to layoutPub.
		    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		    
		    RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutPub);
		    layout.addView(adView);
		    adView.loadAd(new AdRequest());	    	
			
		}
		catch(Exception e){
			Log.e("Records.java", e.getMessage());
			Toast.makeText(this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
			finish();
		}		
	}
	//长按弹出删除播放分享信息窗口
	protected final boolean onRecordLongClick(final ListView listView,int position) {
		try {		
			 // The row is also selected, exactly as a tap would do, before the action dialog
			 // opens.
			 final RecordItem item = (RecordItem)listView.getAdapter().getItem(position);			 
			 selectedIndex = position;
			 adapter.setSelectedPosition(selectedIndex);
			 selectedName = item.getName();
			 AlertDialog.Builder b = new AlertDialog.Builder(this)
			 .setTitle(R.string.recordActions)  
			 .setItems(R.array.actionRecords, new DialogInterface.OnClickListener() {  
			     public void onClick(DialogInterface dialog, int which) { 
			    	// Reads the name again when an action is picked, because a tap could have
			    	// changed selectedName while the dialog was open.
			    	selectedName = item.getName();
			    	// The indexes must follow the order of entries in R.array.actionRecords: 0
			    	// play, 1 share, 2 show the full path, 3 delete this file, 4 delete all.
			    	if(which==0){						
					     Intent intent = new Intent();						
					     intent.setAction(Intent.ACTION_VIEW);
					     File file = new File(ListState.directory + selectedName);						
					     String extension = getExtension(selectedName);	
					     
					     if(extension.compareToIgnoreCase("mp3") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					     else if(extension.compareToIgnoreCase("aac") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/aac");
					     else if(extension.compareToIgnoreCase("wma") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					     else if(extension.compareToIgnoreCase("ogg") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					     else if(extension.compareToIgnoreCase("ac3") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					     else if(extension.compareToIgnoreCase("mp2") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					     else if(extension.compareToIgnoreCase("flac") == 0)
					    	 intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					     else
					    	 intent.setDataAndType(Uri.fromFile(file), "video/mp4");					
					     startActivity(intent);						
			    	 }
			    	 else if(which==1){
			    		 shareRecord();				
			    	 }
			    	 else if(which==2){
			    		 Toast.makeText(
			    				 Records.this, 
			    				 ListState.directory + item.getName(), 
				    			 Toast.LENGTH_SHORT)
				    			 .show();
			    	 }
			    	 else if(which==3){
			    		 showDeleteDialog();
			    	 }
			    	 else if(which==4){
			    		 AlertDialog.Builder builder = new AlertDialog.Builder(Records.this);
				    	 LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				    	 View view = li.inflate(R.layout.confirm_dialog, null);
			    		 
				    	 builder.setView(view);
				    	 Records.this.dialog = builder.create();
						 Records.this.dialog.show();
						//获取初始的TextView
						 TextView confirmText = (TextView) view.findViewById(R.id.textView1); 
						 confirmText.setText(R.string.recordDeleteAll);
						 
						 //获取初始的Button
						 Button btnYes = (Button)view.findViewById(R.id.btnYes);
						 Button btnNo = (Button)view.findViewById(R.id.btnNo);
						 btnYes.setOnClickListener(deleteAllListener);																	
						 btnNo.setOnClickListener(cancelListener);
			    	 }
			     }  
			 });  	 
			 b.create().show(); 
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}
 
	/**
	 * Builds one RecordItem per directory entry with its name, modification date and formatted
	 * size. It returns null instead of an empty list when the path is not a directory or listFiles
	 * fails.
	 */
	private static ArrayList<RecordItem> listRecords(File directory) throws Exception 
	{		
		ArrayList<RecordItem> records = null;		
		if (directory.isDirectory()) 
		{
			File[] files = directory.listFiles();		 		
			if (files != null) 
			{
				records = new ArrayList<RecordItem>();		
				for (int i=0;i<files.length;i++)
				{
					// Skips config.dat and any name containing "tmp" anywhere; for example, both
					// "tmp1.mp4" and "stmp.mp3" are hidden.
					if(!"config.dat".equals(files[i].getName()) && !files[i].getName().contains("tmp"))
					{
						RecordItem item = new RecordItem();
						item.setName(files[i].getName());		
						item.setDate(new Date(files[i].lastModified()));	
						item.setSize(FileSizeFormatter.format(files[i].length()));
						records.add(item);
					}
				}
			}
		}
		return records;
	}
	/**
	 * Returns the text after the last dot: "song.mp3" gives "mp3". With no dot, lastIndexOf gives
	 * -1, so the whole name comes back; "track" gives "track", which the callers treat as video.
	 */
	public  static String getExtension(String name){
     	 int i = name.lastIndexOf(".");
     	 return name.substring(i+1, name.length());
     }    
	    
	  /**
	   * Empties the adapter and destroys the banner before the activity goes away.
	   */
	  @Override
	    protected void onDestroy() {
	        if (adapter != null) {
	            adapter.clear();
	        }
	        System.gc();
	        if(adView != null)
	        	adView.destroy();
	        
	        super.onDestroy();
	    }

	    /**
	     * Both scroll callbacks are empty.
	     */
	    @Override
	    public void onScrollStateChanged(AbsListView v, int state) {
	    }

	    @Override
	    public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	    }

	    /**
	     * A tap only selects and highlights the row; playing or deleting needs a button or the
	     * long-press menu.
	     */
	    @Override
	    public void onListItemClick(ListView list, View v, int position, long id) {
	    	try {		
				 final RecordItem item = (RecordItem)list.getAdapter().getItem(position);			 
				 selectedIndex = position;
				 adapter.setSelectedPosition(selectedIndex);	     
			     selectedName = item.getName();
			    			 
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    /**
	     * Deletes the selected file if it exists and ignores whether the delete succeeded. It then
	     * clears the selection and rebuilds the screen through onCreate.
	     */
	    private View.OnClickListener deleteFileListener = 
	    		new View.OnClickListener() {
					public void onClick(View view) {
						File f = new File(ListState.directory + selectedName);
						if(f.exists()) { 
							f.delete();
						}
						dialog.dismiss();
						selectedName = "";
						onCreate(savedState);		    				
					}
	    };
	    private View.OnClickListener deleteAllListener = 
	    		new View.OnClickListener() {
					// Every entry whose name does not end in ".dat" is deleted, including the
					// "tmp" files the list hides. Failures are only printed.
					public void onClick(View view) { 
						//删除所有
						 File[] files = new File(ListState.directory).listFiles();
						 if (files != null)
						 for (File f : files) {
							 if(!f.getName().endsWith(".dat")){
				                  if( f.delete()==false){
				                     System.out.println( "Failed to delete "+ f);
				                  }
				              }
				          }
						 dialog.dismiss();
						selectedName = "";
						onCreate(savedState);		    				
					}
					
	    };
	    private View.OnClickListener cancelListener = 
	    		new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();		    				
	    			                
					}
	    };
	    
	    /**
	     * Opens the shared confirmation layout with the selected name shown in parentheses and
	     * wires its yes button to delete just that file.
	     */
	    private void showDeleteDialog() {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	View view = li.inflate(R.layout.confirm_dialog, null);
    		
	    	builder.setView(view);
	    	dialog = builder.create();
			dialog.show();

			//获取初始的TextView
			 TextView txtName = (TextView) view.findViewById(R.id.txtName); 
			 txtName.setText("(" + selectedName + ")");
			 
			 //获取初始的Button
			 Button btnYes = (Button)view.findViewById(R.id.btnYes);
			 Button btnNo = (Button)view.findViewById(R.id.btnNo);
			 
			 btnYes.setOnClickListener(deleteFileListener);																	
			 btnNo.setOnClickListener(cancelListener);
	    }
	    
	    /**
	     * Offers the selected file through a system chooser as a text/plain send with the file
	     * attached as EXTRA_STREAM. The File(parent, child) form is used here, unlike the
	     * concatenated paths elsewhere.
	     */
	    private void shareRecord() {
	    	if(selectedName.length() == 0)
				Toast.makeText(
						Records.this, 
						"请从选择列表中选择一个记录", 
						Toast.LENGTH_SHORT)
				.show();	
			else {
				StringBuffer message = new StringBuffer("Hi ! ")
			    .append("I want to share this file with you.\n")
			    .append("Taken with *Format Factory* from Acme Application\n market://details?id=com.example.formatfactory ");
				Intent email = new Intent(Intent.ACTION_SEND);
			    email.setType("text/plain");
			    email.putExtra(Intent.EXTRA_SUBJECT, "A file for you");
			    email.putExtra(Intent.EXTRA_TEXT, message.toString());
			    email.putExtra (Intent.EXTRA_STREAM, Uri.fromFile(new File(ListState.directory,selectedName)));
			    startActivity(Intent.createChooser(email, "Send mail..."));  
			}
	    }
	    
	    /**
	     * Public with a single View parameter, the signature a layout's onClick attribute needs;
	     * it vibrates, then checks the selection before sharing.
	     */
	    public void shareMeClick(View v){
	    	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(40);
			
	    	if(selectedName.length() == 0)
				Toast.makeText(
						Records.this, 
						"请从选择列表中选择一个记录", 
						Toast.LENGTH_SHORT)
				.show();	
			else {
				shareRecord();
			}
	    }

	    /**
	     * Vibrates, then opens the single-file delete confirmation if a record is selected.
	     */
	    public void trashMeClick(View v){
	    	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(40);	    	
		    
	    	if(selectedName.length() == 0)
				Toast.makeText(
						Records.this, 
						"请从选择列表中选择一个记录", 
						Toast.LENGTH_SHORT)
				.show();	
		    else {
		    	showDeleteDialog();				
			}
	    }
	    
	    /**
	     * Draws each record row with an audio or video icon, name, size and date, and highlights
	     * the selected row.
	     */
	    private final class RecordAdapter extends ArrayAdapter<RecordItem> 
		{			
			private ArrayList<RecordItem> records;
			/**
			 * -1 means no row is highlighted.
			 */
			private int selectedPosition = -1;

			public RecordAdapter(Context context, ArrayList<RecordItem> items) 
			{
				super(context,R.layout.rowrecords, items);
				try 
				{
					this.records = items;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * notifyDataSetChanged redraws the visible rows so the highlight moves at once.
			 */
			public final void setSelectedPosition(int pos){
				selectedPosition = pos;
				// inform the view of this change
				notifyDataSetChanged();
			}
			
			@Override
			public final View getView(int position, View convertView,ViewGroup parent){
				viewCount++;
				View v = convertView;
				
				try {
					// Recycled views are reused and only missing ones are inflated.
					if (v == null){
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.rowrecords, null);
					}
					LinearLayout dataRow = (LinearLayout) v.findViewById(R.id.LLRow);

					// The background is set on every call, because a recycled row would otherwise
					// keep the highlight of the row it last showed.
					if(selectedPosition == position){
						dataRow.setBackgroundColor(0xA0FF8000);
	                } else {
	                	dataRow.setBackgroundColor(Color.TRANSPARENT);
	                }	
		               
					RecordItem item = records.get(position);			
					if (item != null) {
						ImageView imageView = (ImageView) v.findViewById(R.id.icon);
						String extension = getExtension(item.getName());		
						// The icon uses the same extension list as the play code: those seven
						// audio extensions get the audio drawable, and anything else gets the
						// video one.
						if(extension.compareToIgnoreCase("mp3") == 0)
							imageView.setImageResource(R.drawable.audio);
				        else if(extension.compareToIgnoreCase("aac") == 0)
				        	imageView.setImageResource(R.drawable.audio);
				        else if(extension.compareToIgnoreCase("wma") == 0)
				        	imageView.setImageResource(R.drawable.audio);
				        else if(extension.compareToIgnoreCase("ogg") == 0)
				        	imageView.setImageResource(R.drawable.audio);
				        else if(extension.compareToIgnoreCase("ac3") == 0)
				        	imageView.setImageResource(R.drawable.audio);
				        else if(extension.compareToIgnoreCase("mp2") == 0)
				        	imageView.setImageResource(R.drawable.audio);
				        else if(extension.compareToIgnoreCase("flac") == 0)
				        	imageView.setImageResource(R.drawable.audio);
				        else
				        	imageView.setImageResource(R.drawable.video);		
						
						TextView top = (TextView) v.findViewById(R.id.toptext);
						TextView center = (TextView) v.findViewById(R.id.centerText);
						TextView bottom = (TextView) v.findViewById(R.id.bottomtext);
						
						// Each text view is null-checked, so a row layout without one of them
						// still draws.
						if (top != null)
							top.setText(item.getName());
						
						if (bottom != null) {
							SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");		
							bottom.setText("Date: " + f.format(item.getDate()));
						}
						if (center != null) {							
							center.setText("Size: " + item.getSize());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return v;
			}
		}
	    
	    /**
	     * Play button from the records layout; its listener plays the selected file.
	     */
	    ImageButton playButton;
	    
	    
}
