/*
 * Stand-in for the part of the Android host that Robolectric lacks: the splash screen's return to
 * MainActivity, and LocalActivityManager, which starts each tab's activity from the intent
 * MainActivity gave that tab, with MainActivity as its parent, and resumes it when its tab is
 * chosen. Nothing else of the app is replaced.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.widget.TabHost;

import ir.solvezo.share4.MainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AppHost extends LocalActivityManager {
	public final ActivityController<MainActivity> main;
	private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
	private ActivityController<? extends Activity> resumed;

	/** Starts MainActivity from the intent and waits, as a user would, until the splash returns. */
	public AppHost(Intent intent) {
		this(Robolectric.buildActivity(MainActivity.class, intent));
	}

	private AppHost(ActivityController<MainActivity> main) {
		super(main.get(), true);
		this.main = main;
		main.setup();
		TabHost tabHost = main.get().findViewById(android.R.id.tabhost);
		ReflectionHelpers.setField(tabHost, "mLocalActivityManager", this);

		ShadowActivity.IntentForResult splash = shadowOf(main.get()).getNextStartedActivityForResult();
		Activity splashActivity = start(splash.intent).get();
		idle(3);
		shadowOf(main.get()).receiveResult(splash.intent, shadowOf(splashActivity).getResultCode(),
				shadowOf(splashActivity).getResultIntent());
		idle(0);
	}

	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets the main thread run, as time passes, until the condition holds (at most 30 s). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			idle(1);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity that the intent names, as the system does. */
	public static ActivityController<? extends Activity> start(Intent intent) {
		return Robolectric.buildActivity(typeOf(intent), intent).setup();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> typeOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity of the tab with this tag, once the tab has been shown. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T tab(String tag) {
		return (T) tabs.get(tag).get();
	}

	/** Chooses a tab, as a user's tap on its title does. */
	public <T extends Activity> T showTab(String tag) {
		main.get().getMyTabHost().setCurrentTabByTag(tag);
		idle(1);
		return tab(tag);
	}

	@Override
	public Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> tab = tabs.get(id);
		if (resumed != null && resumed != tab)
			resumed.pause();
		if (tab == null) {
			tab = Robolectric.buildActivity(typeOf(intent), intent);
			// Attached first, so that the parent is known when the tab's onCreate runs.
			ReflectionHelpers.callInstanceMethod(tab, "attach", ClassParameter.from(Bundle.class, null));
			ReflectionHelpers.setField(tab.get(), "mParent", main.get());
			tab.get().getWindow().setContainer(main.get().getWindow());
			shadowOf(tab.get()).setParent(main.get());
			tabs.put(id, tab);
			tab.create().start().postCreate(null).resume();
		} else if (resumed != tab)
			tab.resume();
		resumed = tab;
		return tab.get().getWindow();
	}
}
