/*
 * Decides on each call whether to show a dialog asking the user to rate the app, keeping its state
 * in the private "apprater" preferences file. Each call adds one to a launch counter and records
 * the time of the first launch. Once both thresholds are met, it builds a three-button dialog in
 * code. A "dontshowagain" flag, set only by the refusal button, makes every later call return at
 * once.
 */
package com.dralatro.formatfactory;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
    public static void maybeShowRatePrompt(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the user has refused, nothing is counted or written again.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        
        // One editor is shared by the counting code below and the refusal button's listener, so
        // both write through the same pending changes.
        final SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The new count is staged here but only saved by the commit at the end of the method.
        editor.putLong("launch_count", launch_count);
        
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero is the default for a missing key, so the first call stamps the current time and
        // later calls keep that value.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        
        // Check if it's time to display the rate dialog
        if (launch_count >= 4 && System.currentTimeMillis() >= date_firstLaunch + (2 * 24 * 60 * 60 * 1000)) {
            
            // Shown only when there have been at least 4 launches and 2 days have passed since the
            // first: 2*24*60*60*1000 = 172,800,000 ms, which still fits in an int. The dialog and
            // its views are built in code, with no layout resource.
            final Dialog dialog = new Dialog(context);
            dialog.setTitle("Rate Format factory");
            
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            
            TextView tv = new TextView(context);
            tv.setText("If you enjoy using Format factory, please take a moment to rate it. Thanks for your support!");
            tv.setWidth(240);
            tv.setPadding(4, 0, 4, 10);
            ll.addView(tv);
            
            Button b1 = new Button(context);
            b1.setText("Rate Format factory");
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                	goToMarket.setData(Uri.parse("market://details?id=com.example.formatfactory"));
            		// Opens the store listing through the market scheme; the dialog is dismissed
            		// after the activity is started.
            		context.startActivity(goToMarket);	
                	
                	dialog.dismiss();
                }
            });
            ll.addView(b1);	
            
            Button b2 = new Button(context);
            b2.setText("Remind me later");
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes nothing, so the prompt comes back on the next qualifying launch.
                    dialog.dismiss();
                }
            });
            ll.addView(b2);
            
            Button b3 = new Button(context);
            b3.setText("No, thanks");
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        // Committed at once, because the final commit below has already run by the
                        // time a button is pressed.
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
            ll.addView(b3);
            
            dialog.setContentView(ll);        
            dialog.show();  	
        }
        // Runs whether or not the dialog was shown, since show() does not block, so the launch
        // count and first-launch time are saved on every call.
        editor.commit();
    }
}
