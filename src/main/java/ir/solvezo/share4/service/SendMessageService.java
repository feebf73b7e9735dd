package ir.solvezo.share4.service;

import android.app.Activity;
import android.content.Intent;

import ir.solvezo.share4.R;

public class SendMessageService {

	/**
	 * Hands the file id, as a link that opens the app's Download tab, to the system's send
	 * intent.
	 */
	public static void SendResult(Activity activity, String fileId) {
		String message = activity.getString(R.string.DownloadFileHintInSMS).replace("{0}",
				"http://fileshare.example/?did=" + fileId);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra("sms_body", message);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.SendBy)));
	}
}
