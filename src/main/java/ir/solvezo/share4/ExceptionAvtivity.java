/*
 * Shows a crash prompt carrying the "ErrorDesc" intent extra. Report stores the text through
 * ErrorManager and then finishes; Cancel only finishes. The dialog is built and shown on a
 * separate thread that runs its own Looper, and dismissing the dialog quits that Looper so the
 * thread can end.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import ir.solvezo.share4.infrastructure.ErrorManager;

public class ExceptionAvtivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception);

		Intent iin = getIntent();
	    Bundle b = iin.getExtras();

	    if(b!=null)
	    {
	    	String errorDesc =(String) b.get("ErrorDesc");
	    	Log.d("sendErrorMail", "calling sendErrorMail");
	    	Log.d("sendErrorMail", "called sendErrorMail");
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	// Concatenation turns a missing extra into the text "null" instead of a null
	    	// reference.
	    	final String errorContent = "" + errorDesc;
	  
	    	
	    	Log.d("sendErrorMail", "Thread ready to start");
	    	new Thread() {

		    @Override
		    public void run() {
		    // A non-main thread needs its own Looper before it can create and show a dialog.
		    // Looper.loop below blocks until onDismiss quits it.
		    Looper.prepare();
		    	builder.setTitle(getString(R.string.ExceptionOccurredTitle));

		    	builder.create();
		    	builder.setNegativeButton(getString(R.string.ExceptionOccurredCancelBt),
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			finish();
		    		}
		    	});
		    
		    	builder.setPositiveButton(getString(R.string.ExceptionOccurredReportBt),
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			ErrorManager errorObj = new ErrorManager(getString(R.string.ApplicationFolderName));
		    			errorObj.setLog(errorContent);
		    			finish();		
		    		}
		    	});

      // And show the alert
	    	builder.setMessage(getString(R.string.ExceptionOccurredContent));
	    	builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    		public void onDismiss(DialogInterface dialog) {
	    			// Ends Looper.loop, which lets the run method return.
	    			Looper.myLooper().quit();
	    		}
	    	});
	    	builder.show();
		    	Log.d("sendErrorMail", "builder show");
		    Looper.loop();

		  }
		}.start();
	    	
	    }

	}
	
}
