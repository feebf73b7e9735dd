/*
 * Asks the user now and then to rate the app. The constructor compares the next-check date stored
 * in Setting with now and, when it is due, ShowAlert moves that date 100 days ahead before
 * building the dialog. The dialog is shown from a new thread that prepares its own Looper;
 * dismissal quits that looper so the thread ends, and the positive button opens the store page and
 * then ends the process.
 */
package ir.solvezo.share4.infrastructure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import ir.solvezo.share4.R;
import ir.solvezo.share4.Setting;

import java.util.Calendar;
import java.util.Date;

public class VotingToApp {
	
	public Activity act = null;
	private Setting setting = null;
	
	public VotingToApp(Activity Act, Setting setting){
		this.act = Act;
		this.setting = setting;
		// is it time to check now?
		Date NextCheckVote = this.setting.getNextCheckVoting();
		Date nowDate = new Date();
		// Due when the stored date equals or precedes now.
		if(NextCheckVote.equals(nowDate) || NextCheckVote.before(nowDate)){
			ShowAlert(this.act);
		}
			
	}
	
	private void ShowAlert(Activity activity){
		final Context tContext = activity;
		
		Date nowDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(nowDate);
		cal.add(Calendar.DATE, 100);
		// Saved before the dialog appears, so a failed or ignored dialog still waits 100 days
		// before the next prompt.
		setting.setNextCheckVoting(cal.getTime()); // postpone the next check by 100 days
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);	
		Thread TempThread = new Thread() {

		    public void run() {
		        // The dialog is built off the main thread, and that thread needs a prepared Looper
		        // for the dialog to run.
		        Looper.prepare();

		        // Creates the dialog
		        builder.setMessage(tContext.getString(R.string.VotingContent));
		        builder.create();
		        builder.setNegativeButton(tContext.getString(R.string.UpdateAvailableSkipBt), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
		        });
		        builder.setPositiveButton(tContext.getString(R.string.VotingBtTitle),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + tContext.getPackageName()));
							tContext.startActivity(marketIntent);
						}
						catch(Exception e){}
						// Ends the process after trying to open the store page, whether or not the
						// launch succeeded.
						System.exit(0);
					}
		        });
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Quitting makes Looper.loop return below, which lets the temporary thread
						// finish.
						Looper.myLooper().quit();
					}
				});
				// show them
				builder.show();

		        Looper.loop();
		    }
		};
		TempThread.start();	
	}
}
