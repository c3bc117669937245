/*
 * Runs a screen for picking a light color and saving it as a named ambiance. It has three modes,
 * chosen by the "pickerMode" bundle value: tune the ambiance of one Hue bulb, create a new
 * ambiance, or edit an existing one. The static open methods build that bundle and navigate to one
 * of two paths. createPickerView reads the bundle back, builds the view once, fetches the bulb
 * list and, when editing, loads the ambiance. Each async request passes this screen as callback
 * and an integer tag as its first source value, and both callbacks switch on it: 1 bulb list, 2
 * bulb color push, 3 create, 4 update, 5 ambiance load.
 */
package com.welvelia.android.homescope.view.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.LuxLevelManager;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.util.KeyboardUtils;
import com.welvelia.android.homescope.view.screen2.AmbiancePickerView;
import com.welvelia.android.homescope.view.widget.ColorPickerView;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AmbiancePickerFragment extends BaseScreen implements ResponseCallback, ColorPickerView.OnColorChangedListener {

    //------------------------------------------------------------------------------------------------------------------
    // Static members
    //------------------------------------------------------------------------------------------------------------------

    private final static Logger LOG = LoggerFactory.getLogger(AmbiancePickerFragment.class);

    /**
     * Mode values stored under "pickerMode"; createPickerView falls back to PICKER_MODE_CREATE
     * when the key or the whole bundle is missing.
     */
    private static final int PICKER_BULB_CHOOSER = 0;
    private static final int PICKER_MODE_CREATE = 1;
    private static final int PICKER_MODE_UPDATE = 2;

    /**
     * Any device type other than a Hue bulb makes this do nothing. The bulb id goes under
     * "sensorId" so the tag 1 callback can preselect that bulb.
     */
    public static void openBulbAutomationPicker(Context context, Device device) {
        if (device.getType() == DeviceType.HUE_BULB) {
            final Bundle bundle = new Bundle();
            bundle.putInt("sensorId", device.deviceId);
            bundle.putInt("pickerMode", PICKER_BULB_CHOOSER);

            ((BaseApplication) context.getApplicationContext()).getNavigator()
                    .navigate("/domain/automation/ambiance/picker", bundle);
        }
    }

    public static void openNewAmbiancePicker(Context context) {
        final Bundle bundle = new Bundle();
        bundle.putInt("pickerMode", PICKER_MODE_CREATE);

        ((BaseApplication) context.getApplicationContext()).getNavigator()
                .navigate("/settings/ambiance/picker", bundle);
    }

    /**
     * Only the ambiance id is passed; createPickerView loads the full ambiance again under tag 5.
     */
    public static void openEditAmbiancePicker(Context context, Ambiance ambiance) {
        final Bundle bundle = new Bundle();
        bundle.putLong("ambianceId", ambiance.getAmbianceId());
        bundle.putInt("pickerMode", PICKER_MODE_UPDATE);

        ((BaseApplication) context.getApplicationContext()).getNavigator()
                .navigate("/settings/ambiance/picker", bundle);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Local members
    //------------------------------------------------------------------------------------------------------------------

    private final boolean settingsMode;

    /**
     * Device id from the bundle, or -1 when absent; in bulb mode the tag 1 callback selects the
     * bulb with this id, or else the first bulb.
     */
    private int sensorId;
    /**
     * Ambiance being edited. It is set at build time in create mode, by the tag 1 callback in bulb
     * mode, and by the tag 5 callback in update mode.
     */
    private Ambiance ambiance;
    /**
     * Bulb that color changes are pushed to; while null, color changes only update the ambiance.
     */
    private Device selectedBulb;
    private int pickerMode;
    private AutomationLoader deviceRepository;
    private LuxLevelManager ambianceService;

    /**
     * settingsMode only decides which single path getPermissions reports.
     */
    public AmbiancePickerFragment(final ActivityController activity, final Bundle params, boolean settingsMode) {
        super(activity, params);
        this.settingsMode = settingsMode;
    }

    /**
     * A null or empty name shows a toast and sends nothing. Otherwise the label is set and the
     * name goes as second source value, so the result toasts for tags 3 and 4 can show it.
     */
    private void saveAmbiance(final String name) {
        if (name == null || "".equals(name)) {
            Toast.makeText(activity, R.string.domain_automation_ambiance_save_name_required, Toast.LENGTH_SHORT).show();
            return;
        }

        ambiance.setLabel(name);
        switch (pickerMode) {
            // Bulb mode saves as a new ambiance but stays on screen. The two settings modes also
            // hide the keyboard and leave the page at once, before the result arrives.
            case PICKER_BULB_CHOOSER: {
                Toast.makeText(activity, R.string.domain_automation_ambiance_save_ongoing, Toast.LENGTH_SHORT).show();
                ambianceService.pushLevelAsync(ambiance, 9, 2, this, 3, name);
                break;
            }
            case PICKER_MODE_CREATE: {
                Toast.makeText(activity, R.string.domain_automation_ambiance_save_ongoing, Toast.LENGTH_SHORT).show();
                ambianceService.pushLevelAsync(ambiance, 9, 2, this, 3, name);
                KeyboardUtils.hideKeyboard(activity);
                getNavigator().resumeLastDefault();
                break;
            }
            case PICKER_MODE_UPDATE: {
                Toast.makeText(activity, R.string.domain_automation_ambiance_update_ongoing, Toast.LENGTH_SHORT).show();
                ambianceService.updateLevelAsync(ambiance, 9, 2, this, 4,  name);
                KeyboardUtils.hideKeyboard(activity);
                getNavigator().resumeLastDefault();
                break;
            }
        }
    }

    /**
     * Sends the whole current ambiance to the selected bulb under tag 2, with the bulb as second
     * source value so the error toast can name it. Both tag 2 callbacks clear the activity flag
     * set here.
     */
    private void requestBulbState() {
        if (selectedBulb != null) {
            ((Domwatch) activity).setUnusedFlag(true);
            deviceRepository.pushCustomColor(selectedBulb, ambiance, 9, 1, this, 2, selectedBulb);
        }
    }

    /**
     * Keeps the source order and builds a new list, which is empty when there are no Hue bulbs.
     */
    private static List<Device> filterHueBulbs(List<Device> source) {
        List<Device> hueBulbs = new ArrayList<>();
        for (Device device : source) {
            if (device.getType() == DeviceType.HUE_BULB) {
                hueBulbs.add(device);
            }
        }

        return hueBulbs;
    }

    @Override
    public ViewProvider buildScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle extras) {
        return createPickerView(inflater, parent, path, extras);
    }

    // __________________________________________________________________________
    //
    // ViewProvider
    // __________________________________________________________________________

    @Override
    public void onDetached(final ViewProvider delegate) {
        // Goes through bindPickerView, which runs the base detach before releasing the view.
        bindPickerView((AmbiancePickerView) delegate);
    }

    public void bindPickerView(final AmbiancePickerView view) {
        super.onDetached(view);
        view.release();
    }

    // __________________________________________________________________________
    //
    // Permission
    // __________________________________________________________________________

    @Override
    public String[] getPermissions() {
        // The two paths match the ones the static open methods navigate to: settings mode for the
        // create and edit paths, the other for the bulb path.
        if (settingsMode) {
            return new String[]{ "/settings/ambiance/picker" };
        }
        else {
            return new String[] {"/domain/automation/ambiance/picker"};
        }
    }

    // __________________________________________________________________________
    //
    // Color listener
    // __________________________________________________________________________

    @Override
    public void onColorChanged(int color, float hsv[]) {
        // Only the final color is applied, because onColorChanging does nothing; a drag therefore
        // sends one bulb push, not one per step.
        ambiance.setHsv(hsv);
        requestBulbState();
    }

    @Override
    public void onColorChanging(int color, float hsv[]) {

    }

    // __________________________________________________________________________
    //
    // ViewProvider creation
    // __________________________________________________________________________

    public AmbiancePickerView createPickerView(LayoutInflater inflater, ViewGroup container, String path, Bundle params) {
        super.buildScreen(inflater, container, path, params);

        setFullscreen(false);
        // Both services are fetched from the application object again on each build.
        deviceRepository = ((HomescopeApplication) app).getAutomationLoader();
        ambianceService = ((HomescopeApplication) app).getLuxLevelManager();

        BaseToolbarManager tm = obtainDelegate(path, params);

        // The view and its listeners are built only while screen is null; onPageAction resets it,
        // so the next build makes a new view.
        if (screen == null) {
            screen = new AmbiancePickerView(activity, inflater, container, tm);

            ((AmbiancePickerView) screen).setColorListener(this);
            ((AmbiancePickerView) screen).setSaveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String name = ((AmbiancePickerView) screen).getName();
                    saveAmbiance(name);
                }
            });

            ((AmbiancePickerView) screen).setSettingsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getNavigator().navigate("/settings/ambiance");
                }
            });

            ((AmbiancePickerView) screen).setBulbSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The item comes from the AdapterView's own adapter and is cast to Device
                    // before being handed to onBulbSelected.
                    onBulbSelected((Device) parent.getAdapter().getItem(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        tm.setTitleRes(R.string.domain_automation_ambiance_title_action_bar);

        // Stays -1 when there is no bundle; the id is only used in update mode.
        long ambianceId = -1;
        if (params != null) {
            sensorId = params.getInt("sensorId", -1);
            ambianceId = params.getLong("ambianceId", -1);
            pickerMode = params.getInt("pickerMode", PICKER_MODE_CREATE);
        } else {
            sensorId = -1;
            pickerMode = PICKER_MODE_CREATE;
        }

        ((AmbiancePickerView) screen).setMode(pickerMode);

        // The bulb list is fetched in every mode under tag 1; in bulb mode that callback also
        // builds the ambiance.
        deviceRepository.fetchControllableSensorList(9, 2, this, 1);
        if (pickerMode == PICKER_MODE_UPDATE) {
            ambianceService.loadLevelAsync(ambianceId, 9, 2, this, 5);
        }
        else if (pickerMode == PICKER_MODE_CREATE) {
            // Only create mode makes its ambiance here, with id -1. Bulb and update modes get
            // theirs from the tag 1 and tag 5 callbacks.
            ambiance = new Ambiance();
            ambiance.setAmbianceId(-1);
            ((AmbiancePickerView) screen).bindAmbiance(ambiance);
        }

        AppReporter.logPageView(app, "ambience_color_picker", null);

        return (AmbiancePickerView) screen;
    }

    // __________________________________________________________________________
    //
    // Callbacks
    // __________________________________________________________________________

    @Override
    public void onSuccess(final Object response, final Object... source) {
        // The first source value is always the integer tag given when the request was made.
        final Integer cmd = (Integer) source[0];

        switch (cmd) {
            case 1: {
                // Drops bulb lists that arrive after onPageAction has cleared screen.
                if (screen == null) {
                    break;
                }
                if (response != null && ((List) response).size() == 0) {

                }

                // Non-Hue devices are dropped in every mode.
                List<Device> ds = filterHueBulbs(Device.castToList(response));

                switch (pickerMode) {
                    case PICKER_MODE_CREATE:
                    case PICKER_MODE_UPDATE: {
                        ((AmbiancePickerView) screen).setBulbs(ds);

                        break;
                    }
                    case PICKER_BULB_CHOOSER: {
                        // With no Hue bulbs, bulb mode leaves both the selection and the ambiance
                        // untouched.
                        if (ds.isEmpty()) {
                            break;
                        }
                        // Falls back to the first bulb when none matches sensorId; for example,
                        // sensorId -1 selects ds.get(0).
                        selectedBulb = ds.get(0);
                        for (Device device : ds) {
                            if (device.deviceId == sensorId) {
                                selectedBulb = device;
                                break;
                            }
                        }
                        // A new Ambiance is built from the bulb's current one and becomes the
                        // ambiance that later color changes and saves act on.
                        ambiance = new Ambiance(selectedBulb.getAmbiance());

                        ((AmbiancePickerView) screen).bindAmbiance(ambiance);
                        ((AmbiancePickerView) screen).setTitleForBulb(selectedBulb);
                        break;
                    }
                }
                break;
            }
            case 2: {
                ((Domwatch) activity).setUnusedFlag(false);
                final Device s1 = (Device) source[1];

                break;
            }
            case 3: {
                final String aName = (String) source[1];
                // source[1] is the name saveAmbiance passed along with the request.
                String m = activity.getString(R.string.domain_automation_ambiance_save_success, aName);
                Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: {
                final String aName = (String) source[1];
                String m = activity.getString(R.string.domain_automation_ambiance_update_success, aName);
                Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
                break;
            }
            case 5: {
                // The loaded ambiance replaces the field and is bound only while the view exists
                // and the response is not null.
                if (screen != null && response != null) {
                    ambiance = (Ambiance) response;
                    ((AmbiancePickerView) screen).bindAmbiance(ambiance);
                }
                break;
            }
        }
    }

    @Override
    public void onError(final ServiceException error, final Object... source) {
        final Integer cmd = (Integer) source[0];

        switch (cmd) {
            case 2: {
                ((Domwatch) activity).setUnusedFlag(false);
                final Device s = (Device) source[1];
                String m = activity.getString(R.string.domain_automation_ambiance_set_bulb_failed, s.getDisplayName());
                Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                final String aName = (String) source[1];
                String m = activity.getString(R.string.domain_automation_ambiance_save_error, aName);
                Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: {
                final String aName = (String) source[1];
                String m = activity.getString(R.string.domain_automation_ambiance_update_error, aName);
                Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                if (screen != null) {
                    switch (cmd) {

                    }
                }
            }
        }
    }

    @Override
    public int getTitleRes(final String path) {
        return R.string.domain_automation_ambiance_title_action_bar;
    }

    @Override
    public PageHost.PageLayout getLayoutFor(final String path, final Bundle params) {
        // Any unknown path falls back to OUTER, the same as the settings path.
        switch (path) {
            case "/domain/automation/ambiance/picker": {
                return PageHost.PageLayout.INNER;
            }
            case "/settings/ambiance/picker": {
                return PageHost.PageLayout.OUTER;
            }
        }
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onPageAction(final String path) {
        super.onPageAction(path);

        // Clearing screen makes late tag 1 and tag 5 results skip their view updates, and makes
        // the next build create a new view.
        screen = null;
    }

    // __________________________________________________________________________
    //
    // UI interaction
    // __________________________________________________________________________

    private void onBulbSelected(Device selection) {
        // The selection is stored in every mode, but only create and update modes push the color
        // at once; in bulb mode the bulb is chosen in the tag 1 callback instead.
        selectedBulb = selection;
        if (selectedBulb != null) {
            switch (pickerMode) {
                case PICKER_MODE_CREATE:
                case PICKER_MODE_UPDATE: {
                    requestBulbState();
                    break;
                }
            }
        }
    }
}
