/*
 * Handles exceptions that no code caught by starting ExceptionAvtivity with a report holding the
 * stack trace and the device details in the ErrorDesc extra.
 */
package ir.solvezo.share4.infrastructure;

import android.content.Context;
import android.content.Intent;

import ir.solvezo.share4.ExceptionAvtivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception that no code caught into a report shown by ExceptionAvtivity.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {
	private Context context;

	public UnCaughtException(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		String report = "Error\n" + stackTrace + "\n" + Lib.GetDeviceInfo(context);

		Intent intent = new Intent(context, ExceptionAvtivity.class);
		intent.putExtra("ErrorDesc", report);
		// The stored context need not be an activity, and a start from outside an activity needs a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
