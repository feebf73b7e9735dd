/*
 * Checks that the subscription screen, reached from the upload tab, turns premium on only when the
 * billing call reports payment, and that premium raises the upload size limit and the number of
 * lifetime choices. Each test reads the result twice: on the subscription screen's info text and
 * on an upload tab built by a later launch.
 */
package ir.solvezo.share4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import billing.StoreBilling;
import host.AppHost;
import ir.solvezo.share4.service.SubscriptionService;

import org.junit.Test;

public class SubscriptionTest extends AppTest {

	/**
	 * UpgradeApp is called without a view; Robolectric records the intent it starts instead of
	 * running it, so that intent is taken from the shadow and started through AppHost.
	 */
	static SubscriptionActivity openFromUploadTab(AppHost app) {
		UploadActivity upload = app.tab("UploadTab");
		upload.UpgradeApp(null);
		return (SubscriptionActivity) AppHost.start(shadowOf(upload).getNextStartedActivity()).get();
	}

	@Test
	public void unpaidPurchaseChangesNothing() {
		AppHost app = launch();
		SubscriptionActivity subscription = openFromUploadTab(app);
		assertEquals("Upgrade for one month", text(subscription.findViewById(R.id.UpgradeBt)));
		subscription.findViewById(R.id.UpgradeBt).performClick();
		assertEquals("The upgrade was not completed", text(subscription.findViewById(R.id.txtInfo)));
		assertFalse(SubscriptionService.CheckPremium(new Setting("Share4")));
		// A second launch builds a new upload tab, so its texts show what the stored settings now
		// allow: the free 10 MB cap and a seek bar whose maximum is 2.
		UploadActivity upload = launch().tab("UploadTab");
		assertEquals("Largest size you can send: 10 MB", text(upload.findViewById(R.id.txtFileid)));
		assertEquals(2, ((SeekBar) upload.findViewById(R.id.seekBarLifeTime)).getMax());
	}

	@Test
	public void paidPurchaseGivesTheBiggerLimitAndLifetime() throws Exception {
		AppHost app = launch();
		// Set before the click so that StoreBilling.purchase answers paid for this purchase.
		StoreBilling.setPaidForTest(true);
		SubscriptionActivity subscription = openFromUploadTab(app);
		subscription.findViewById(R.id.UpgradeBt).performClick();
		assertEquals("The upgrade is done.", text(subscription.findViewById(R.id.txtInfo)));
		assertTrue(SubscriptionService.CheckPremium(new Setting("Share4")));

		UploadActivity upload = launch().tab("UploadTab");
		assertEquals("Largest size you can send: 50 MB", text(upload.findViewById(R.id.txtFileid)));
		SeekBar lifetime = upload.findViewById(R.id.seekBarLifeTime);
		assertEquals(6, lifetime.getMax());
		// The top position, 6, reads as "7 Day".
		lifetime.setProgress(6);
		assertEquals("7 Day", text(upload.findViewById(R.id.txtLifeTime)));
		// An 11 MB file would be over the free 10 MB limit, but under premium it shows only its
		// count and size, with no upgrade offer.
		upload.onActivityResult(1, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(file("big.bin", 11 * 1024 * 1024))));
		assertEquals("1 files, 11 MB", text(upload.findViewById(R.id.txtFileid)));

		// Opening the screen again once premium is stored shows that it is already active rather
		// than offering the purchase.
		SubscriptionActivity again = (SubscriptionActivity) AppHost.start(new Intent(upload, SubscriptionActivity.class)).get();
		assertEquals("You have already upgraded.", text(again.findViewById(R.id.txtInfo)));
	}
}
