/*
 * Shows whether the user already has premium and, when not, offers the monthly purchase. onCreate
 * asks SubscriptionService about the premium state stored in Setting and picks the message and
 * button state. A successful purchase saves the next month and hides the button. The text is
 * reshaped after each change because setText replaces the shaped form.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import billing.StoreBilling;
import ir.solvezo.share4.infrastructure.PersianReshape;
import ir.solvezo.share4.service.SubscriptionService;

/**
 * Shows the premium state and buys the monthly subscription through the app store's billing.
 */
public class SubscriptionActivity extends Activity {
	private TextView txtInfo;
	private Button UpgradeBt;
	private Setting setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);
		txtInfo = (TextView) findViewById(R.id.txtInfo);
		UpgradeBt = (Button) findViewById(R.id.UpgradeBt);
		setting = new Setting(getString(R.string.ApplicationFolderName));

		// A premium user gets no purchase button; it is only hidden, and its listener is still set
		// below.
		if (SubscriptionService.CheckPremium(setting)) {
			txtInfo.setText(getString(R.string.youAlreadyHaveBeenUpgrade));
			UpgradeBt.setVisibility(View.INVISIBLE);
		} else {
			txtInfo.setText(getString(R.string.UpgradeInfo));
			UpgradeBt.setText(getString(R.string.UpgradeMonthly));
		}
		UpgradeBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a true result records the subscription; any other result just shows the
				// error message.
				if (StoreBilling.purchase("monthly")) {
					SubscriptionService.SaveForNextMonth(setting);
					txtInfo.setText(getString(R.string.upgradeHasBeenSuccessfullyDone));
					UpgradeBt.setVisibility(View.INVISIBLE);
				} else
					txtInfo.setText(getString(R.string.UpgradeError));
				// The setText above dropped the shaped letters, so the new message is reshaped
				// again.
				PersianReshape.ReshapeTextview(txtInfo, "customfont.ttf", SubscriptionActivity.this);
			}
		});
		PersianReshape.ReshapeTextview(txtInfo, "customfont.ttf", this);
		PersianReshape.ReshapeButton(UpgradeBt, "customfont.ttf", this);
	}
}
