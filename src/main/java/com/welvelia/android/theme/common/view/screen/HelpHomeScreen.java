package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help screen listing clickable items, with an optional version line.
 */
public class HelpHomeScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HelpHomeScreen.class);

    protected View.OnClickListener clickListener;
    protected final ViewGroup itemContainer;

    public HelpHomeScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager) {
        this(activity, inflater, container, manager, R.layout.theme_help_home_base);
    }

    public HelpHomeScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager, int resource) {
        super(activity, inflater, container, resource, manager);
        // Any layout passed to this constructor must contain a view with this id, or addItem and
        // clearItems fail on null.
        this.itemContainer = (ViewGroup) this.view.findViewById(R.id.theme_help_home_base);
    }

    /**
     * Method used to specify the text of a view element of the {@link HelpHomeScreen}.
     *
     * @param view  Target view.
     * @param id    String resource id used to fetch the text to display in the view.
     */
    public static void setViewText(View view, int id) {
        // view must be a TextView; anything else throws ClassCastException.
        TextView textView = (TextView) view;

        textView.setText(id);
    }

    /**
     * Method used to specify a new item to add to the body of the screen. Each item is presented as a {@link TextView},
     * the text this view display must be a string resource, while the {@code tag} parameter is used to provide a
     * reference to the corresponding object or object model.
     *
     * @param str The string resource to display in the generated {@link TextView}.
     * @param tag A tag used as an indicator of what is represented by the generated view.
     */
    public View addItem(int str, Object tag) {
        ViewGroup parent = this.itemContainer;

        LayoutInflater inflater = (LayoutInflater) this.view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added explicitly, so items are appended in call order.
        TextView itemView = (TextView) inflater.inflate(R.layout.theme_help_item, parent, false);

        itemView.setText(str);
        itemView.setTag(tag);
        // All items share one internal listener that forwards to clickListener at click time.
        // setClickListener therefore works before or after items are added, and the tag tells
        // which item was clicked.
        itemView.setOnClickListener(this.itemClickListener);

        parent.addView(itemView);

        return itemView;
    }

    /**
     * Sets the listener notified of clicks on items.
     *
     * @param listener  A click listener.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Used internally to set a listener on items in the body of the screen.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null until setClickListener is called, and again after release; clicks are then
            // ignored.
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };

    public void inflateVersion() {
        // Fetch the stub element from main view
        ViewStub versionStub = (ViewStub) this.view.findViewById(R.id.theme_help_home_version_stub);
        // Once inflated, the stub leaves the hierarchy and is no longer found, so this check lets
        // inflateVersion run more than once.
        if (versionStub != null) {
            versionStub.inflate();
        }

        // Populate version information from application core
        Context context = this.view.getContext();
        Resources r = context.getResources();
        String content;

        try {
            // Format arguments are the application label, versionName and the brand name. The
            // fallback below reads the same message without arguments.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            content = r.getString(R.string.theme_help_version_message,
                    r.getString(packageInfo.applicationInfo.labelRes),
                    packageInfo.versionName,
                    r.getString(R.string.theme_brand_name));
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Provide fallback in this case
            content = r.getString(R.string.theme_help_version_message);
        }

        TextView version = (TextView) this.view.findViewById(R.id.theme_help_version_version_message);
        version.setText(content);
    }

    /**
     * Removes all added items to the screen body as well as each of their click listener if defined.
     */
    public void clearItems() {
        // Ensure all click listeners are nullified
        int count = itemContainer.getChildCount();
        // Listeners are cleared before removal so detached items no longer hold the shared
        // listener, and through it this screen.
        for (int i = 0; i < count; i++) {
            itemContainer.getChildAt(i).setOnClickListener(null);
        }

        this.itemContainer.removeAllViews();
    }

    @Override
    public void release() {
        super.release();
        // Clears items and then the external listener, so nothing set by the caller stays
        // referenced after release.
        this.clearItems();

        // Ensure that the reference to the click listener is released
        this.clickListener = null;
    }
}
