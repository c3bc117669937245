package com.welvelia.android.applicationmanager.init;

import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute device compatibility check for NPS.
 *
 */
public class CompatibilityTask extends Module {
    
    private static final Logger LOG = LoggerFactory.getLogger(CompatibilityTask.class);

    private int npsXCode = 0;
    private int npsYCode = 0;
    private boolean npsXMatched;
    private boolean npsYMatched;
    /**
     * Obtained from the shared factory when the task is constructed.
     */
    private StorePreferencesHelper storePreferences = StaticStoreFactory.getInstance().getStorePreferencesHelper();

    /**
     * Trivial constructor.
     * @param label
     *            is the label.
     * @param listener
     *            the module event listener
     */
    public CompatibilityTask(final String label, final ModuleEventListener listener) {
        // Shares its module id with BadTimeInitAppTask but runs with order 1.
        super(ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 1, label, listener);
    }

    /**
     * check if this module can execute.
     *
     * @return true, if successful
     * @throws ModuleException
     *             the module exception
     */
    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    /**
     * Called upon registration of this provider.
     *
     */
    @Override
    public void init() {
        // Read once at registration and assumed to hold at least two entries. Positions saved
        // later by reportNps are seen only after init runs again.
        int[] npsPosition = ManagerPreferences.loadNpsPosition(getManager().getContext());
        npsXCode = npsPosition[0];
        npsYCode = npsPosition[1];
    }

    /**
     * Matches the incremented launch count against the NPS X and Y codes.
     *
     */
    @Override
    public void execute() {
        StorePreferencesHelper settings = getStorePreferences();
        int id = settings.incrementLaunchCount(getManager().getContext());

        // split between X and Y
        if (id == npsXCode) {
            npsXMatched = true;
        } else if (id == npsYCode) {
            npsYMatched = true;
        }
    }

    /**
     * need to be overwritten but nothing to do in this class.
     *
     */
    @Override
    public void complete() {
        // Nothing to be done here
    }

    /**
     * Tells whether the launch count matched one of the NPS codes.
     *
     * @return true if NPS X or NPS Y matched
     */
    public boolean isNpsMatched() {
        return npsXMatched || npsYMatched;
    }

    /**
     * Gives the matched NPS variant.
     *
     * @return the matched variant, or null if none matched
     */
    public SeaTypes.NpsVariant getNpsVariant() {
        // X takes precedence if both flags were set by repeated runs.
        if (npsXMatched) {
            return SeaTypes.NpsVariant.NPS_X;
        }
        if (npsYMatched) {
            return SeaTypes.NpsVariant.NPS_Y;
        }
        return null;
    }

    /**
     * Returns the store preferences helper.
     */
    public StorePreferencesHelper getStorePreferences() {
        return storePreferences;
    }
}
