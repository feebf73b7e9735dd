/*
 * Part of the host stand-in: Robolectric's own ShadowTabHost keeps tabs in a list of its own and
 * never builds the tab titles or contents. These empty shadows, named in robolectric.properties,
 * take its place so that the platform's real TabHost code runs.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
