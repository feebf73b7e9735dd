/*
 * The start: runs the app in its host, Robolectric. The stand-in servers come up, MainActivity
 * starts from the launcher's intent, the splash returns, and each screen is saved as a PNG under
 * target/screens/.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import servers.StandInServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		StandInServers.start();
		AppHost app = new AppHost(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		for (String tag : new String[] { "UploadTab", "DownloadTab", "FileListTab" }) {
			app.showTab(tag);
			save(app.main.get(), tag);
		}
		Intent next = shadowOf(app.main.get()).getNextStartedActivity();
		if (next != null)
			save(AppHost.start(next).get(), next.getComponent().getShortClassName().substring(1));
	}

	public static void save(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		AppHost.idle(1);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File folder = new File("target/screens");
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + new File(folder, name + ".png").getAbsolutePath());
	}
}
