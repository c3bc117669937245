/*
 * Receives a JSON response together with the shutter action it answers, and may fail with
 * ServiceException.
 */
package com.welvelia.android.homescope.listeners;

import org.json.JSONObject;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.command.ShutterCommand;

public interface ResponseListener {

    void handleResponse(final JSONObject response, final ShutterCommand.Action action) throws ServiceException;
}
