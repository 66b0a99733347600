/*
 * Turns a set of view blocks into an accordion: each block's tagged expander header toggles its
 * tagged content view, and opening one section hides every other registered section. The theme
 * picks separator colours and the expanded or collapsed indicator icons. Clicks and expandView
 * both go through changeExpanderState, which acts only when the chosen section is currently
 * hidden.
 */
package ee.meldalio.authenticator;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import ee.meldalio.sso.auth.AuthOptions;

import java.util.Hashtable;

public class ExpandableListView implements View.OnClickListener{

	private Activity activity;
	AuthOptions.Theme theme;
	private static final String SEPARATOR = "separator_item";
	private static final String EXPANDER_ITEM = "expander_item";
	private static final String EXPANDER_ITEM_IMAGE = "groupIndicator";
	private static final String EXPANDABLE_ITEM = "expandable_item";
	/**
	 * Keyed by the expander's view id, so expanders need distinct ids; a repeated id replaces the
	 * earlier entry.
	 */
	Hashtable<Integer,ExpandableListItem> expanderItems = new Hashtable<>();

	public ExpandableListView(Activity activity, View[] viewBlocks, AuthOptions.Theme theme){
		this.activity = activity;
		this.theme = theme;
		for (View viewBlock : viewBlocks) {
			setSeparatorStyle(viewBlock.findViewWithTag(SEPARATOR));
			addExpanderItem(viewBlock.findViewWithTag(EXPANDER_ITEM), viewBlock.findViewWithTag(EXPANDABLE_ITEM));
		}
	}

	private void addExpanderItem(View expander, View expandableItem){
		if (expander != null){
			expander.setOnClickListener(this);
			expanderItems.put(expander.getId(),new ExpandableListItem(expandableItem, expander));
		}

	}

	@Override
	public void onClick(View view) {
		changeExpanderState(view);
	}

	public void expandView(int viewBlockId){
		View updateBlock = activity.findViewById(viewBlockId);
		View expander = updateBlock.findViewWithTag(EXPANDER_ITEM);
		changeExpanderState(expander);
	}

	private void changeExpanderState(View view) {
		ExpandableListItem changedExpanderItem = expanderItems.get(view.getId());
		// Clicking an already open section does nothing, so a section is never collapsed by its
		// own header.
		boolean isHidden = changedExpanderItem.getExpandableItem().getVisibility() == View.GONE;
		if (isHidden) {
			for (Integer key : expanderItems.keySet()) {
				ExpandableListItem expanderItem = expanderItems.get(key);
				int visibility;
				if (changedExpanderItem.equals(expanderItem)) {
					// Inside this branch isHidden is true, so the chosen section becomes VISIBLE
					// and every other one GONE.
					visibility = isHidden ? View.VISIBLE : View.GONE;
				} else
					visibility = isHidden ? View.GONE : View.VISIBLE;

				expanderItem.getExpandableItem().setVisibility(visibility);

				((ImageView) expanderItem.getExpanderView().
						findViewWithTag(EXPANDER_ITEM_IMAGE)).setImageResource(getExpanderByStatus(visibility == View.GONE));
			}
		}
	}

	private void setSeparatorStyle(View separator){
		if (separator != null) {
			// Only the light theme uses the lighter line colour; any other theme, including null,
			// uses gray_line.
			separator.setBackgroundColor(activity.getResources().getColor(AuthOptions.Theme.light.equals(theme) ? R.color.gray_line_light :
					R.color.gray_line));
		}
	}

	private int getExpanderByStatus(boolean isHidden){
		// The dark theme gives the dark icons and any other theme the light ones; for example, a
		// hidden section under dark shows ic_expindicator_notexpanded_dark.
		return isHidden? AuthOptions.Theme.dark.equals(theme)?
				R.drawable.ic_expindicator_notexpanded_dark :
				R.drawable.ic_expindicator_notexpanded_light :
				AuthOptions.Theme.dark.equals(theme)?
						R.drawable.ic_expindicator_isexpanded_dark :
						R.drawable.ic_expindicator_isexpanded_light;
	}
}
