/*
 * Pairs a collapsible content view with the header view whose click toggles it; ExpandableListView
 * stores one per expander id.
 */
package ee.meldalio.authenticator;

import android.view.View;

public class ExpandableListItem {

	private View expandableItem;
	private View expanderView;

	ExpandableListItem(View expandableItem, View expanderView) {
		this.expandableItem = expandableItem;
		this.expanderView = expanderView;
	}

	public View getExpandableItem() {
		return expandableItem;
	}

	public View getExpanderView() {
		return expanderView;
	}
}
