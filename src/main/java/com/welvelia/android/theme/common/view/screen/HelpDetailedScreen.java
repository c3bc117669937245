package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code HelpDetailedScreen} extends {@link BaseScreen} to display a detailed help screen.
 */
public class HelpDetailedScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HelpDetailedScreen.class);

    protected final LayoutInflater inflater;

    private final TextView headerView;
    private final LinearLayout blockLayout;

    public HelpDetailedScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager) {
        super(activity, inflater, container, R.layout.theme_help_detailed, manager);

        this.inflater = inflater;
        this.headerView = (TextView) this.view.findViewById(R.id.theme_help_detailed_header);
        this.blockLayout = (LinearLayout) this.view.findViewById(R.id.theme_help_detailed_block);
    }

    /**
     * Resource 0 means "no text": the view is hidden instead of being set, since 0 is never a
     * valid resource id.
     */
    private static void setTextOrHide(TextView view, int resource) {
        if (resource != 0) {
            view.setText(resource);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void addItemViews() {
        // Each call appends a head and a description as two children, in that order, matching the
        // (title, content) pairs of setBlocks.
        TextView head = (TextView) this.inflater.inflate(R.layout.theme_help_head, this.blockLayout, false);
        TextView description = (TextView) this.inflater.inflate(R.layout.theme_help_description, this.blockLayout, false);

        this.blockLayout.addView(head);
        this.blockLayout.addView(description);
    }

    /**
     * Method used to define header title for the help screen.
     *
     * @param content   String defined as a resource id.
     */
    public void setHeader(int content) {
        // Same rule as setTextOrHide: 0 hides the header.
        if (content != 0) {
            this.headerView.setText(content);
            this.headerView.setVisibility(View.VISIBLE);
        } else {
            this.headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Method used to display a variable number of message pairs, such as title and content, in the body of the screen.
     *
     * @param contents  An array containing string resources.
     */
    public void setBlocks(int... contents) {
        /*
         * This method accepts an array of string resources representing a set of elements to display in
         * the body of the help detailed screen. These elements are organized as pairs (title, content);
         * a view whose resource is 0 is hidden.
         */
        if (contents != null) {
            // Keep track of the current view count as well as the desired one
            int count = this.blockLayout.getChildCount();
            // A null array leaves the blocks as they are. Entries come in (title, content) pairs,
            // and a pair fills children i and i + 1.
            int args = contents.length;

            // Enough children already exist, so none are added. Example: 4 children and {a, b}
            // fill children 0 and 1 and hide 2 and 3.
            if (count - args >= 0) {
                /*
                 * In this clause, we handle cases where the desired amount is smaller than the current
                 * one, this mainly reverts to a hiding of elements.
                 */
                int i;

                // i moves two steps per pass, once in the body and once in the header, so each
                // pass fills one pair.
                for (i = 0; i < args - 1; i++) {
                    setTextOrHide((TextView) this.blockLayout.getChildAt(i), contents[i++]);
                    setTextOrHide((TextView) this.blockLayout.getChildAt(i), contents[i]);
                }

                // Unused children are hidden, not removed, so later calls can reuse them.
                for (i = args; i < count; i++) {
                    // Hide remaining elements, they were not used
                    this.blockLayout.getChildAt(i).setVisibility(View.GONE);
                }
            } else {
                /*
                 * This clause is used when we have more elements to display than there are available views.
                 * The existing views are filled first, then views are added from the current child count
                 * on to match the needed amount.
                 */
                int i;

                for (i = 0; i < count - 1; i++) {
                    setTextOrHide((TextView) this.blockLayout.getChildAt(i), contents[i++]);
                    setTextOrHide((TextView) this.blockLayout.getChildAt(i), contents[i]);
                }

                // Example: 2 children and 6 entries. The loop above fills children 0 and 1, then
                // passes at i = 2 and i = 4 each append a pair and fill it, ending with 6
                // children.
                for (i = count; i < args - 1; i++) {
                    // Start by adding views if necessary
                    addItemViews();

                    // Then set their content
                    int total = this.blockLayout.getChildCount();
                    setTextOrHide((TextView) this.blockLayout.getChildAt(total - 2), contents[i++]);
                    setTextOrHide((TextView) this.blockLayout.getChildAt(total - 1), contents[i]);
                }
            }
        }
    }
}
