/*
 * Collects an email address and a message, then writes them with device details as a log entry
 * through ErrorManager on a background thread. When the entry has been written, a Runnable is
 * posted back through mHandler, which shows a success toast and closes the screen. SendToServer
 * takes a View, the shape of a button click handler.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.solvezo.share4.infrastructure.ErrorManager;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.PersianReshape;

public class SendFeedbackActivity extends Activity {
	private TextView feedbackinfo;
	private EditText feedbackemail;
	private EditText feedbackcontent;
	private Button feedbackbtsend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendfeedback);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        feedbackinfo=(TextView) findViewById(R.id.feedbackinfo);
        feedbackemail=(EditText) findViewById(R.id.feedbackemail);
        feedbackcontent=(EditText) findViewById(R.id.feedbackcontent);
        feedbackbtsend=(Button) findViewById(R.id.feedbackbtsend);
        PersianReshape.ReshapeButton(feedbackbtsend, "customfont.ttf", this);
        PersianReshape.ReshapeTextview(feedbackinfo, "customfont.ttf", this);
        PersianReshape.ReshapeTextview((TextView) findViewById(R.id.lbcomment), "customfont.ttf", this);
        PersianReshape.ReshapeTextview((TextView) findViewById(R.id.lbemail), "customfont.ttf", this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ReturnValue;
		// Handle item selection
		switch (item.getItemId()) {

		case android.R.id.home:
			// The home id maps to a back press and returns true, so the event counts as consumed.
			onBackPressed();
			ReturnValue = true;
			break;

		default:
			ReturnValue = super.onOptionsItemSelected(item);
		}
		return ReturnValue;

	}

	/**
	 * This is posted through mHandler so that the toast and finish run on the thread that created
	 * the activity.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.FeedBackSucc),
					Toast.LENGTH_LONG).show();
			finish();
		}
	};

	/**
	 * Created while the activity is being constructed, so it is bound to that thread's looper.
	 */
	final Handler mHandler = new Handler();
	public void SendToServer(View view) {
		final Context activity = this;
		// The text is built and written off the UI thread, so the write cannot freeze the screen.
		Thread t = new Thread() {
			public void run() {
				String Mail = feedbackemail.getText().toString();
				String Content = feedbackcontent.getText().toString();
				String FeedbackStr = "";
				// The result is "Feedback", a dashed rule, the email, a rule, the message, a rule,
				// then the device info, each on its own line.
				FeedbackStr += "Feedback";
				FeedbackStr += "\n";
				FeedbackStr += "------------------------------------------------------------";
				FeedbackStr += "\n";
				FeedbackStr += Mail;
				FeedbackStr += "\n";
				FeedbackStr += "------------------------------------------------------------";
				FeedbackStr += "\n";
				FeedbackStr += Content;
				FeedbackStr += "\n";
				FeedbackStr += "------------------------------------------------------------";
				FeedbackStr += "\n";
				FeedbackStr += Lib.GetDeviceInfo(activity);
				// Log
				ErrorManager errorObj = new ErrorManager(
						getString(R.string.ApplicationFolderName));
				errorObj.setLog(FeedbackStr);

				// Success is reported once setLog returns; no result from the write is checked.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
	
}
