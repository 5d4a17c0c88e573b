package stubs.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;

/**
 * The host's TabActivity: Robolectric's shadow hands out a new, empty TabHost; the real
 * TabActivity hands out the TabHost of the activity's layout (android:id/tabhost).
 */
@Implements(TabActivity.class)
public class ShadowTabActivityLayout extends ShadowTabActivity {

	@RealObject
	private TabActivity activity;

	@Implementation
	@Override
	protected TabHost getTabHost() {
		// Gives null when the layout has no android:id/tabhost; the real TabActivity sets its own
		// layout when none is set, and throws if the set layout lacks one.
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}
}
