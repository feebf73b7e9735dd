package ir.solvezo.share4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsThroughSplashToTabsAndIntro() {
		AppHost app = new AppHost(new Intent(Intent.ACTION_MAIN));
		MainActivity main = app.main.get();
		assertEquals(3, main.getMyTabHost().getTabWidget().getChildCount());
		TextView title = main.getMyTabHost().getTabWidget().getChildAt(2).findViewById(android.R.id.title);
		assertEquals("File List", title.getText().toString());
		assertNotNull(title.getTypeface());
		assertNotNull(app.<UploadActivity>tab("UploadTab"));
		Intent intro = shadowOf(main).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
	}
}
