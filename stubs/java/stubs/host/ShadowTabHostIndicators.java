package stubs.host;

import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's TabHost: Robolectric's shadow records the tabs (and starts no tab activity), but adds
 * each indicator to the TabHost itself and leaves the TabWidget's selection alone; the real
 * TabHost puts each indicator in its TabWidget, where MainActivity finds the dialer tab's icon,
 * selects the first tab added, and shows the current tab in its TabWidget.
 */
@Implements(TabHost.class)
public class ShadowTabHostIndicators extends ShadowTabHost {

	@RealObject
	private TabHost tabHost;

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = Shadow.<ShadowTabSpec>extract(spec).getIndicatorAsView();
		if (indicator != null) {
			tabHost.removeView(indicator);
			tabHost.getTabWidget().addView(indicator);
		}
		if (tabHost.getTabWidget().getTabCount() == 1) {
			setCurrentTab(0);
		}
	}

	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		tabHost.getTabWidget().setCurrentTab(index);
	}
}
