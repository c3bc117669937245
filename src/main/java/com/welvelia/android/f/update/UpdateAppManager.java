/*
 * Sends update requests to a service and keeps the latest reply. Each body comes from
 * IdentitiesBuilder and is posted to the address looked up for "UPDAPP". The reply goes through
 * the JsonResponseParser, and parseResponse stores the network entries, the application entries
 * and the clock offset in the session store, then reports success to the session manager.
 * requestUpdate turns the caught failures into an UpdateResult carrying an error code and message,
 * while requestChannels returns false for them instead. getUpdateResult returns lastResponse,
 * which stays null until a check or a successful channel request has run.
 */
package com.welvelia.android.f.update;

import android.content.Context;

import com.welvelia.android.http.HttpClient;
import com.welvelia.android.http2.JsonExtractor;
import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.request.RequestManager;
import com.welvelia.android.f.report.WsSunConfig;
import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.request.support.BaseStringHelper;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.appinfo.SessionConfig;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.errors.ErrorListener;
import com.welvelia.android.sea.errors.report.ThrowableReportBuilder;
import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.sea.update.model.data.UpdateResult;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppManager extends RequestManager implements com.welvelia.android.sea.update.UpdateAppManager {

    private static final String EMPTY = "";

    private ResponseParser parser;

    private final IdentitiesBuilder identitiesBuilder;

    private final ErrorListener sessionManager;

    /**
     * Session store singleton; parseResponse writes to it, and requestChannels and
     * isPushRegistrationEnabled also use it.
     */
    private StorePreferencesHelper identityStore;

    /**
     * Null until checkUpdate or a successful requestChannels has stored a reply; getUpdateResult
     * returns it as is.
     */
    private UpdateResult lastResponse;
    private String appCode;

    public UpdateAppManager(final Context context, final String applicationId, final String applicationKey,
                            final String versionName, final int versionCode) {
        super(context, applicationId, applicationKey, versionName, versionCode);
        this.identitiesBuilder = new IdentitiesBuilder(context, this);
        // Address used for every post, resolved once from the "UPDAPP" key.
        this.appCode = BaseStringHelper.lookup("UPDAPP");

        this.parser = new JsonResponseParser();
        // Session manager built from this application's id, key and version; every outcome,
        // success included, is reported to it through onError.
        this.sessionManager = StaticStoreFactory.getInstance().getSessionManager(context, new SessionConfig(applicationId, applicationKey, versionName, versionCode));
        this.identityStore = SessionStore.getInstance();
    }

    private UpdateResult parseResponse(String body) throws JSONException, ParseException, ApiException {
        JSONObject json = JsonExtractor.parseJson(body);
        UpdateResult response = parser.parse(json);
        this.identityStore.saveUpdateList(context, (List) response.networkEntries);
        this.identityStore.saveUpdateStatus(context, response.applicationEntries);
        this.identityStore.saveTimeOffset(context, response.lastUpdate);
        // Success is reported through onError as well, with key "ok" and an empty value, and only
        // after all three saves have run.
        this.sessionManager.onError(WsSunConfig.createErrorReport().setType(WsSunConfig.updateAppService).setKey("ok").setValue("").build());
        return response;

    }

    /**
     * Returns true when the request did not succeed. The result is kept for getUpdateResult.
     */
    private boolean checkUpdate(List<ServiceEntry> identities) {
        // The result is stored before it is tested, so getUpdateResult also returns failed replies
        // with their error set.
        lastResponse = requestUpdate(appCode, identities);
        return !lastResponse.isSuccess();
    }

    public UpdateResult requestUpdate(String uri, List<ServiceEntry> identities) {
        UpdateResult response;
        Map<String, String> headers = this.identitiesBuilder.getHeaders();
        try {
            JSONObject data = this.identitiesBuilder.buildIdentities(identities);
            response = parseResponse(
                    this.httpService.post(uri, data.toString(), headers));
        } catch (HttpException e) {
            response = new UpdateResult();
            // An HTTP failure records its status code as text, so 404 becomes "404", and the
            // cause's message is preferred over the exception's own.
            response.error.code = String.valueOf(e.getStatusCode());
            response.error.message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();

            this.sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport().setType(WsSunConfig.updateAppService).setKey("error")).setThrowable(e).build());
        } catch (ParseException | JSONException | IOException e) {
            response = new UpdateResult();
            // Parsing, JSON and I/O failures carry no status, so they all get the fixed code
            // "999".
            response.error.code = "999";
            response.error.message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();

            this.sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport().setType(WsSunConfig.updateAppService).setKey("error")).setThrowable(e).build());
        } catch (ApiException e) {
            response = new UpdateResult();
            // A service-level error, such as one raised by checkCode in the parser, keeps the code
            // that ApiException carries.
            response.error.code = String.valueOf(e.getCode());
            response.error.message = e.getMessage();

            this.sessionManager.onError(((ThrowableReportBuilder) WsSunConfig.createErrorReport().setType(WsSunConfig.updateAppService).setKey("error")).setThrowable(e).build());
        }
        return response;
    }

    @Override
    public boolean validate(HttpClient client, List<UpdateInfo> updateInfos) {
        // Accepts any list without looking at it.
        return true;
    }

    @Override
    public boolean checkIdentities(List<ServiceEntry> serviceEntries) {
        return this.checkUpdate(serviceEntries);
    }

    @Override
    public boolean requestChannels(List<UpdateInfo> channels) {
        // The selection goes with an update request; the channels of the reply are kept and
        // stored (UpdateInfo.serialize gives null for a null list, so none are sent then).
        try {
            JSONObject data = this.identitiesBuilder.buildIdentities(null);
            // A null selection leaves "channels" out, because putOpt skips null values; otherwise
            // a copy of the list is serialized into a JSON array.
            data.putOpt("channels", channels == null ? null : new JSONArray(UpdateInfo.serialize(new ArrayList<>(channels))));
            lastResponse = parseResponse(this.httpService.post(appCode, data.toString(), this.identitiesBuilder.getHeaders()));
        } catch (HttpException | ParseException | JSONException | IOException | ApiException e) {
            return false;
        }
        // Reached only when both the post and the parse succeeded; the channels of that reply are
        // stored as the application list.
        this.identityStore.saveAppList(context, new ArrayList<>(lastResponse.updates));
        return true;
    }

    @Override
    public boolean checkUpdate() {
        // Same as checkIdentities with no identities, so the body has no applicationIdentities
        // array.
        return this.checkUpdate(null);
    }

    /**
     * Push alerts stay enabled until the stored push settings say "0" (alerting switched off).
     */
    @Override
    public boolean isPushRegistrationEnabled() {
        // A null value, or any stored value other than "0", counts as enabled.
        return !"0".equals(this.identityStore.getPushSettings(context));
    }

    @Override
    public UpdateResult getUpdateResult() {
        return lastResponse;
    }
}
