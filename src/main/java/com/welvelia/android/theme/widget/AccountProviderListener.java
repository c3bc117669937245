/*
 * Declares callbacks that report a login account provider being selected, logged into by account
 * name or by name and password, deleted, or failing with a message.
 */
package com.welvelia.android.theme.widget;

/**
 * Expose accounts providers events.
 */

public interface AccountProviderListener {

    void onProviderSelected(LoginAccountProvider provider);

    void onProviderLogin(final LoginAccountProvider provider, final String pAccountName);

    void onProviderLoginCredentials(final LoginAccountProvider provider, final String pAccountName, final String pAccountPassword);

    void onProviderDeleted(final LoginAccountProvider provider);

    void onProviderError(final LoginAccountProvider provider, final String pMessage);

}
