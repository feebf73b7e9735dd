package ir.solvezo.share4;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the logo for a moment, then returns a result so MainActivity builds its tabs.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, 2000);
	}
}
