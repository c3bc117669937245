/*
 * Shows the activity log page: each build of the view queues a log load, and the result is cast to
 * a list of Home objects and passed to HistoryScreen. The presenter observes Notifier from
 * construction until onPageDestroyed, and a change with scope 21 reloads the log while a screen
 * exists. Responses arriving after onPageAction cleared the screen are dropped, and load errors
 * leave the page unchanged.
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
import com.welvelia.android.homescope.command.LogCommands;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.view.screen2.HistoryScreen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HistoryPresenter extends BaseScreen implements ExtendedObserver, ResponseCallback {

    private static final Logger LOG = LoggerFactory.getLogger(HistoryPresenter.class);

    private static final int ACTION_LOAD = 0;

    private LogCommands historyService;

    public HistoryPresenter(ActivityController controller, Bundle args) {
        super(controller, args);
        // The registration lasts until onPageDestroyed removes it. After that, onChanged receives no
        // further notifications.
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public int getTitleRes(String viewTag) {
        return R.string.domain_history_title_action_bar;
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        historyService = ((HomescopeApplication) app).getLogCommands();
    }

    @Override
    public int getTimeoutSeconds(String viewTag) {
        return 5;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/domain/history"};
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String viewTag, Bundle config) {
        return createHistoryView(inflater, container, viewTag, config);
    }

    public HistoryScreen createHistoryView(LayoutInflater inflater, ViewGroup container, String viewTag, Bundle config) {
        super.buildScreen(inflater, container, viewTag, config);
        setFullscreen(false);

        // An existing screen is reused, so a rebuild before onPageAction only reloads the data.
        if (this.screen == null) {
            this.screen = new HistoryScreen(this.activity, inflater, container);
        }

        loadHistory();
        AppReporter.logPageView(app, "list_log", null);
        return (HistoryScreen) this.screen;
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        bindHistoryView((HistoryScreen) delegate);
    }

    public void bindHistoryView(HistoryScreen screen) {
        super.onDetached(screen);
        screen.release();
    }

    private void loadHistory() {
        // The reply comes back through onSuccess or onError with ACTION_LOAD as arguments[0].
        historyService.queueLogLoad(5, 2, this, ACTION_LOAD);
    }

    @Override
    public void onPageAction(String backTag) {
        super.onPageAction(backTag);

        // With screen null, later onSuccess and onChanged calls skip their work until the next
        // build.
        this.screen = null;
    }

    @Override
    public void onSuccess(Object result, Object... arguments) {

        int requestId = (Integer) arguments[0];

        if (this.screen != null) {
            switch (requestId) {
                case ACTION_LOAD:
                    // castList turns the untyped result into the list the screen shows.
                    List<Home> homes = Home.castList(result);
                    ((HistoryScreen) this.screen).showHistory(homes);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onError(ServiceException error, Object... arguments) {
        // Every action code reaches the default branch, so a failed load changes nothing on
        // screen.
        int action = (Integer) arguments[0];

        if (this.screen != null) {
            switch (action) {

                default:
                    break;
            }
        }
    }

    @Override
    public void onChanged(int scope, String... arguments) {
        switch (scope) {
            // Only scope 21 reloads, and only while a screen is built; other scopes and every
            // onChangedPair call are ignored.
            case 21:
                if (this.screen != null) {
                    loadHistory();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onChangedPair(int scope, int modifier, String... arguments) {
    }
}
