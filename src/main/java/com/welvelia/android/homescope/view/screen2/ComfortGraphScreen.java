/*
 * Displays comfort graphs in web views, with a time-slice selector and a scale selector. The
 * layout is chosen once from whether the device is a tablet, and that choice also sets the number
 * of graph views: two on tablets and one otherwise. Callers address each graph by sensor type id,
 * which is also the index into the view array, and ids past the end of the array are dropped.
 * Scale and slice changes reach callers through listeners set here, and release detaches them.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.homescope.model.TimePeriod;
import com.welvelia.android.homescope.view.widget.ComfortGraphScaleSelectorView;
import com.welvelia.android.homescope.view.widget.ComfortGraphSliceSelectorView;
import com.welvelia.android.homescope.view.widget.LoadableWebView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.helper.ThemeUtils;

import java.util.Calendar;

import pt.meo.android.smarthome.R;

public class ComfortGraphScreen extends BaseScreen {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ComfortGraphScreen.class);

    /**
     * Indexed by sensor type id; the constructor fixes the length at 2 on tablets and 1 on phones.
     */
    private final LoadableWebView[] webViews;
    private final ComfortGraphSliceSelectorView sliceSelector;
    private final ComfortGraphScaleSelectorView scaleSelector;

    public ComfortGraphScreen(Activity activity, LayoutInflater inflater, ViewGroup parent) {
        super(activity, inflater, parent, ThemeUtils.isTablet(activity) ? R.layout.comfort_graph_screen_tablet : R.layout.comfort_graph_screen);

        // This is the same tablet test as in the super call, so the ids looked up always belong to
        // the layout that was inflated.
        if (ThemeUtils.isTablet(activity)) {
            webViews = new LoadableWebView[2];
            webViews[0] = (LoadableWebView) view.findViewById(R.id.graph_view_0);
            webViews[1] = (LoadableWebView) view.findViewById(R.id.graph_view_1);
        } else {
            webViews = new LoadableWebView[1];
            webViews[0] = (LoadableWebView) view.findViewById(R.id.graph_view);
        }

        sliceSelector = (ComfortGraphSliceSelectorView) view.findViewById(R.id.graph_slice_selector);
        scaleSelector = (ComfortGraphScaleSelectorView) view.findViewById(R.id.graph_scale_selector);
    }

    public void clearGraph(int sensorTypeId) {
        // Ids outside the array are ignored; on a phone, for example, id 1 does nothing.
        if (sensorTypeId < webViews.length) {
            webViews[sensorTypeId].showLoading();
        }
    }

    public void loadGraph(int sensorTypeId, String content, String baseUrl) {
        if (sensorTypeId < webViews.length) {
            // The two strings are passed on as base URL then content, the reverse of this method's
            // parameter order.
            webViews[sensorTypeId].loadData(baseUrl, content);
        }
    }

    public void setOnScaleChangedListener(ComfortGraphScaleSelectorView.OnScaleChangedListener listener) {
        scaleSelector.setOnScaleChangedListener(listener);
    }

    public void setOnSliceChangedListener(ComfortGraphSliceSelectorView.OnSliceChangedListener listener) {
        sliceSelector.setOnSliceChangedListener(listener);
    }

    public void setSlice(Calendar time) {
        // The slice shown depends on the given time and on whatever scale the scale selector
        // currently holds.
        sliceSelector.updateSlice(getSelectedScale(), time);
    }

    public void refreshGraph(int sensorTypeId) {
        if (sensorTypeId < webViews.length) {
            // Puts the graph into its error state. As in the other graph methods, ids past the
            // array are ignored.
            webViews[sensorTypeId].showError();
        }
    }

    public TimePeriod getSelectedScale() {
        return scaleSelector.getSelectedScale();
    }

    @Override
    public void release() {
        super.release();

        sliceSelector.setOnSliceChangedListener(null);
        scaleSelector.setOnScaleChangedListener(null);
    }
}
