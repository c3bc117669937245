/*
 * Base for comfort sensor graph pages: subclasses handle the sensors through refreshData and
 * onSensorsLoaded, while this class owns the time window and the requests. createGraphView gets
 * the automation loader, builds the screen once, sets a calendar to the selected scale and
 * requests the sensor list with tag 1, whose result goes to onSensorsLoaded. Subclasses then call
 * requestGraphData for each graph key; the history result (tag 2) is loaded into that graph, and
 * an error refreshes it instead. The scale and slice listeners move the shared calendar and rerun
 * refreshGraph, so createGraphView must set the loader and the calendar before any of them runs.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.model.TimePeriod;
import com.welvelia.android.homescope.view.screen2.ComfortGraphScreen;
import com.welvelia.android.homescope.view.widget.ComfortGraphScaleSelectorView;
import com.welvelia.android.homescope.view.widget.ComfortGraphSliceSelectorView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Calendar;
import java.util.List;

/**
 * Graph panel for showings comfort graphs.
 *
 */
public abstract class ComfortGraphPanel extends BaseScreen
    implements ExtendedObserver,
    ResponseCallback,
    ComfortGraphScaleSelectorView.OnScaleChangedListener,
    ComfortGraphSliceSelectorView.OnSliceChangedListener {

    /**
     * Slf4j Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ComfortGraphPanel.class);

    /**
     * Set on every createGraphView call and null until the first one.
     */
    private AutomationLoader loader;

    /**
     * Start of the displayed slice, truncated to the selected scale; every history request reads
     * it.
     */
    private Calendar calendar;

    /**
     * Constructor
     *
     * @param controller
     * @param savedState
     */
    public ComfortGraphPanel(final ActivityController controller, final Bundle savedState) {
        super(controller, savedState);
        // Notifications are received from construction until onPageDestroyed removes this observer.
        Notifier.getInstance().registerObserver(this);
    }
    
    /**
     * Create navigation arguments.
     * 
     * @param selected selected sensor
     * @param tag selected value type
     * 
     * @return
     *      navigation parameters
     */
    public static Bundle buildArguments(final Station selected, final SensorValueType tag) {
        // Stores the sensor's device id under "sensors" and the value type's display name under
        // "subSensors"; both arguments are dereferenced, so a null one throws
        // NullPointerException.
        Bundle args = new Bundle();

        // Selected sensor id
        args.putInt("sensors", selected.deviceId);
        args.putString("subSensors", tag.getDisplayName());
        return args;
    }

    /**
     * Called by refreshGraph after each calendar change so the subclass can request its graphs
     * again.
     */
    protected abstract void refreshData();

    /**
     * Receives the result of the tag 1 sensor request, both when the page is built and when
     * onChanged sees type 2.
     */
    protected abstract void onSensorsLoaded(final List<Station> sensors);

    /**
     * Refresh graph values
     */
    private void refreshGraph() {
        ((ComfortGraphScreen) screen).setSlice(calendar);

        // The slice label is updated before the subclass asks for data, so the screen shows the
        // new period while the data loads.
        refreshData();
    }

    /**
     * With a null value type nothing is cleared or fetched. Otherwise the graph for key is cleared
     * first, then history for the current calendar and the selected scale is requested with tag 2.
     * The key travels as keys[1], which onSuccess and onError use to pick the graph.
     */
    protected void requestGraphData(int key, int sensorId, final SensorValueType currentTag) {
        if (currentTag != null) {
            ((ComfortGraphScreen) screen).clearGraph(key);
            loader.fetchEventHistory(
                    sensorId,
                    currentTag,
                    calendar,
                    ((ComfortGraphScreen) screen).getSelectedScale(),
                    10, 2,
                    this,
                    2,
                    key
            );
        }
    }


    @Override
    public void onChangedPair(int type, int keyId, String... params) {
    }

    /**
     * Type 2 reloads the sensor list, but only while a screen exists.
     */
    @Override
    public void onChanged(int type, String... params) {
        switch (type) {
        case 2:
            if (screen != null) {
                loader.fetchComfortSensorList(10, 2, this, 1);
            }
            break;

        default:
            // IGNORE
            break;

        }
        
    }

    /**
     * Only a history failure (tag 2) is handled, by refreshing the graph named in keys[1]; a
     * failure of the sensor list (tag 1) is ignored.
     */
    @Override
    public void onError(ServiceException ex, Object... keys) {
        final Integer userData = (Integer) keys[0];
        // Callbacks that arrive after onPageAction nulled the screen are dropped.
        if (screen == null) {
            return;
        }
        switch (userData.intValue()) {
            case 2:
                int key = ((Integer) keys[1]).intValue();
                ((ComfortGraphScreen) screen).refreshGraph(key);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDetached(ViewProvider screenProvider) {
        attachGraphView((ComfortGraphScreen) screenProvider);
    }

    /**
     * A new scale starts again from now: the calendar is reset to the current time and truncated
     * to the new scale, rather than moved from the old slice.
     */
    @Override
    public void onScaleChanged(TimePeriod from, TimePeriod to) {
        calendar.setTimeInMillis(System.currentTimeMillis());

        ((ComfortGraphScreen) screen).getSelectedScale().truncateTo(calendar);
        refreshGraph();
    }

    public void attachGraphView(final ComfortGraphScreen screen) {
        super.onDetached(screen);
        screen.release();
    }

    @Override
    public void onSuccess(Object data, Object... keys) {
        final Integer userData = (Integer) keys[0];
        if (screen == null) {
            return;
        }
        switch (userData.intValue()) {
        case 1:
            // The unchecked cast relies on the tag 1 result being a List of Station.
            onSensorsLoaded( (List<Station>) data );
            break;
        case 2:
            // A history result is a string, handed to the graph named in keys[1] together with the
            // loader's base URL.
            String charSet = (String) data;
            int key = ((Integer) keys[1]).intValue();
            ((ComfortGraphScreen) screen).loadGraph(key, charSet, AutomationLoader.baseUrl);
            break;
        default:
            // IGNORE
            break;

        }
    }

    @Override
    public void onPageAction(final String pagePath) {
        super.onPageAction(pagePath);
        // Nulling the screen makes pending callbacks return early and makes the next build create
        // a new screen.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, final String pagePath,
            final Bundle viewArgs) {
        return createGraphView(inflater, container, pagePath, viewArgs);
    }

    @Override
    public int getScreenMode(final String pagePath) {
        return 0;
    }

    /**
     * Create graph view if not already done
     *
     */
    public ComfortGraphScreen createGraphView(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
        super.buildScreen(inflater, container, pagePath, viewArgs);
        setFullscreen(false);

        loader = ((HomescopeApplication) app).getAutomationLoader();

        if (screen == null) {
            screen = new ComfortGraphScreen(activity, inflater, container);
            ((ComfortGraphScreen) screen).setOnSliceChangedListener(this);
            ((ComfortGraphScreen) screen).setOnScaleChangedListener(this);
        }


        // A fresh calendar on every build returns the view to the current period. Monday is set as
        // first day before truncation, so Calendar week fields count from Monday.
        calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        ((ComfortGraphScreen) screen).getSelectedScale().truncateTo(calendar);
        ((ComfortGraphScreen) screen).setSlice(calendar);

        // Request state
        loader.fetchComfortSensorList(10, 2, this, 1);

        // Report event
        AppReporter.logPageView(app, "comfort_graph", null );

        return (ComfortGraphScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(final String pagePath) {
        return 10;
    }



    /**
     * Move to the next slice
     */
    @Override
    public void onNextSlice() {
        ((ComfortGraphScreen) screen).getSelectedScale().increment(calendar);

        // The scale moves the calendar in place by one step before the redraw, so repeated taps
        // add up.
        refreshGraph();
    }

    /**
     * Move to the previous slice
     */
    @Override
    public void onPreviousSlice() {
        ((ComfortGraphScreen) screen).getSelectedScale().decrement(calendar);

        // Refresh the graph
        refreshGraph();
    }
    @Override
    public String[] getPermissions() {
        return new String[] { "/domain/comfort/graph" };
    }
}
