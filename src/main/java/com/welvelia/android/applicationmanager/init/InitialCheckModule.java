package com.welvelia.android.applicationmanager.init;

import android.content.pm.PackageManager;

import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.session.helper.SessionHelper;

/**
 * Initial step that takes care of managing application's first start
 * and changes of the installed version.
 */
public class InitialCheckModule extends Module {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(InitialCheckModule.class);

	//--------------------------------------------------------
	// Internal fields
	//--------------------------------------------------------

	private ModuleStatus moduleStatus;
	private boolean isNewInstall;
	private boolean versionChanged;
	private String previousVersion;
    private String currentVersion;
    private boolean forceCheck;
    
    /**
	 * Constructor
	 * 
	 * @param label
	 *            Module label
	 * @param listener
	 *            Module event listener
	 * @param forceCheck
	 *            Whether the active flag is reset on a new install
	 */
	public InitialCheckModule(String label, boolean forceCheck, ModuleEventListener listener) {
		super(ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE, 1, label, listener);
		this.forceCheck = forceCheck;
    }
	/**
	 * Get Session helper from Store
	 * @return SessionHelper
	 */
	private SessionHelper getSessionHelper() {
		return StaticStoreFactory.getInstance().getSessionHelper();
	}

	/**
	 * Set the active flag and mark the status as changed.
	 *
	 * @param active new active flag
	 */
	public void setActive(boolean active) {
		moduleStatus.active = active;
		moduleStatus.dirty = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean checkPrecondition() throws ModuleException {
		// No precondition
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {
		// Nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute()
    {
        // setActive and isActive need this value, so they fail before execute has run.
        moduleStatus = ManagerPreferences.loadLaunchConfig(getManager().getContext());
        isNewInstall = !ManagerPreferences.hasBeenLaunched(getManager().getContext());
    	// active is cleared only when forceCheck is set and hasBeenLaunched returned false.
    	if ( true == forceCheck && true == isNewInstall ) {
            // Force the verification in the case of first launch.
    		moduleStatus.active = false;	
    	}
        // The manager receives the status after the forced reset, so it sees the cleared flag.
        getManager().setLaunchConfig(moduleStatus);

        // Check current application version against installed one
        // to detect a change due to update or downgrade.
        try
        {
            // If the package lookup fails, currentVersion stays null, no change is detected and
            // null is saved as the last used version.
            currentVersion = getManager().getContext().getPackageManager().getPackageInfo( //
                    getManager().getContext().getPackageName(), 0).versionName;
            previousVersion = ManagerPreferences.swapLastUsedVersion( //
                    getManager().getContext(), currentVersion);
            // A null previous value counts as no change; only a different stored version blocks
            // the app and sets versionChanged.
            if ( ( previousVersion != null ) && ( !previousVersion.equals(currentVersion) ) )
            {
                // Flag for blockage
                ManagerPreferences.setAppBlocked( //
                        getManager().getContext(), true);
                versionChanged = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        // when active, disable and record the current version
        if(true == moduleStatus.active) {
            ManagerPreferences.setEnabled(getManager().getContext(), false);
            // Set last version used.
            ManagerPreferences.saveLastUsedVersion( //
                    getManager().getContext(), currentVersion);
        }
        // Reopen the session after a version change.
        if ( true == versionChanged ) {
        	   // The session is opened and closed right away to mark the version change.
        	   getSessionHelper().onSessionOpened(getManager().getContext());
               getSessionHelper().onSessionClosed(getManager().getContext());
        }
    }

    /**
	 * {@inheritDoc}
	 * <br>Nothing to clean (override because abstract)
	 */
	@Override
	public void complete() {
		// Nothing specific to do here
	}

	/**
	 * Change of installed version between 2 consecutive runs
	 * 
	 * @return Whether the installed version changed
	 */
	public boolean isVersionChanged() {
		// Meaningful only after execute; false before it has run.
		return versionChanged;
	}

	/**
	 * The version used before the change
	 * 
	 * @return Previously used version
	 */
	public String getPreviousVersion() {
		// Null before execute or when no version was stored.
		return previousVersion;
	}

    /**
     * The current version used.
     * 
     * @return Current version 
     */
    public String getCurrentVersion() {
        // Null before execute or when the package lookup failed.
        return currentVersion;
    }

	public boolean isActive() {
		return moduleStatus.active;
	}
}
