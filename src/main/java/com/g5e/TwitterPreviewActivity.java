/*
 * Shows a dialog whose text box is prefilled from the "tweet_msg" extra and whose positive button
 * carries the "tweet_lbl" label. Pressing the button posts the edited text without media on a new
 * thread and finishes the activity whether or not the post succeeds. Cancelling the dialog or
 * pressing Back also finishes it. While the text is exactly empty or a single space, the post
 * button is disabled.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

public class TwitterPreviewActivity extends Activity {


	final String TAG = "LFNF2P TWITTER DIALOG";
	
    @Override
    public void onBackPressed() {
        
    	// Leaves without posting.
    	finish();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Twitter");

			// Setting Dialog Message
			final String tweet_msg = getIntent().getExtras().getString("tweet_msg");

			final EditText input_et = new EditText(this);
			input_et.setText(tweet_msg);
			alertDialog.setView(input_et);

			// Setting positive button
			String tweet_lbl = getIntent().getExtras().getString("tweet_lbl");
			// The dialog closes on click, and the post runs on a plain thread because sendTweet
			// makes a blocking network call; finish is then called from that thread.
			alertDialog.setPositiveButton(tweet_lbl,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							(new Thread() {
								public void run() {

									final Activity activity = MainActivity.m_MainContext; 
									// The token is read from the package-named private
									// preferences, where TwitterLoginActivity stored it.
									final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
									try {

										// An empty path makes sendTweet post text only.
										TwitterUtils.sendTweet(prefs, input_et.getText().toString(), "");
										finish();

									} catch (Exception e) {
										e.printStackTrace();
										finish();
									} 									
								}
							}).start();
						}
					});

			// Setting OnCancelListener
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					finish();
				}
			});

			// The dialog is created before the watcher so the watcher can reach its button. The
			// watcher is attached after setText, so prefilling does not fire it, and it first runs
			// on user edits once the dialog is shown.
			final AlertDialog preview_dialog = alertDialog.create();

			input_et.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Only "" and " " disable the button; for example, two spaces or a single
					// newline leave it enabled. The button starts enabled even when the prefilled
					// text is empty, because the watcher has not run yet.
					if (input_et.getText().toString().length() == 0 || input_et.getText().toString().equals(" ")) {
						preview_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}else {
						preview_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				}

			});

			// Showing Alert Message
			preview_dialog.setIcon(getPackageManager().getApplicationIcon(getPackageName()));
			preview_dialog.show();

		} catch (Exception e) {

			Log.e(TAG, "Error creating dialog", e);
			finish();
		}
	}
}
