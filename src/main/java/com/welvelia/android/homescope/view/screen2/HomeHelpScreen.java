package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.theme.common.view.screen.HelpHomeScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import pt.meo.android.smarthome.R;

/**
 * Help menu built from items whose clicks go to a single listener set with setClickListener.
 */
public class HomeHelpScreen extends HelpHomeScreen {
	
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(HomeHelpScreen.class);
	
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// The listener is read at click time, so setClickListener also affects items that were
			// added earlier.
			final View.OnClickListener listener = HomeHelpScreen.this.clickListener;
			if (listener != null) {
				listener.onClick(view);
			}
		}
	};

    /**
     * Constructeur du screen d'aide
     */
    public HomeHelpScreen(final Activity context, final LayoutInflater inflater, final ViewGroup container,
    		final BaseToolbarManager toolbarManager) {
        super(context, inflater, container, toolbarManager, R.layout.theme_help_home_base);
    }

    /**
     * Ajout d'un item
     * @param titleRes L'id de la ressource de la vue du titre, peut être égal à 0
     * @param descriptionRes L'id de la ressource de la vue de la description, peut être égal à 0
     * @param tag Le tag associé à cet item
     */
    public View addItemById(final int titleRes, final int descriptionRes, final Object tag) {
		// An id of 0 becomes a null string. A null title leaves the text empty, and a null
		// description hides the description view.
		return addItem(
				titleRes == 0 ? null : activity.getString(titleRes),
				descriptionRes == 0 ? null : activity.getString(descriptionRes),
				tag);
    }

    public View addItem(final String title, final String description, final Object tag) {
    	
    	final ViewGroup container = this.itemContainer;
        
		final LayoutInflater inflater = (LayoutInflater) view.getContext()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated unattached so the container's layout params apply. The item is added only after
		// it has been filled.
		final ViewGroup item = (ViewGroup) inflater.inflate(R.layout.home_help_item,container, false);
		// The tag lets the click listener tell the items apart through view.getTag().
		item.setTag(tag);
		item.setOnClickListener(itemClickListener);

		final TextView textView = (TextView) item.findViewById(R.id.home_help_item_text);
		textView.setText(title);
		
		final TextView descriptionTextView = (TextView) item.findViewById(R.id.home_help_item_description);
		// Both null and "" hide the description.
		if (!TextUtils.isEmpty(description)) {
			descriptionTextView.setText(description);
		} else {
			descriptionTextView.setVisibility(View.GONE);
		}
		
		container.addView(item);

		// This returns the description text view, not the inflated item.
		return descriptionTextView;
    }

	@Override
	public void setClickListener(final View.OnClickListener listener) {
		this.clickListener = listener;
	}
}
