package com.welvelia.android.applicationmanager.init;

/**
 * Status flags read and set by the initial check module.
 */
public class ModuleStatus
{
    public boolean active = false;
    public boolean pending = false;
    // Set when the active flag was changed explicitly
    public boolean dirty = false;
    
    public String label;

    @Override
    public String toString()
    {
        // Always returns an empty string; no field is included.
        return "";
    }
}
