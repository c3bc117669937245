/*
 * Loads the Google Play services open-source license text off the main thread and reports it
 * through a LicenseCallback. buildLicenseText reads the text from GooglePlayServicesUtil and puts
 * a localized header in front of it. loadLicense wraps that call in a deferred Observable, so the
 * call runs on the io scheduler and its result arrives on the Android main thread. There a null or
 * empty value, or any error, becomes onUnavailable.
 */
package com.welvelia.android.theme.content.loader;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlayLicenseLoader {

    private static final Logger log = LoggerFactory.getLogger(GooglePlayLicenseLoader.class) ;

    /**
     * Used both for the Play services lookup and for resolving the header string resource.
     */
    protected final Context context ;

    public GooglePlayLicenseLoader(Context context){
        this.context = context ;
    }

    /**
     * Returns null when Google Play services has no license info. Otherwise it returns the
     * localized header, a CRLF, then the license text.
     */
    protected String buildLicenseText(){
        final String src = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(context) ;
        if(null != src){
            return context.getString(R.string.theme_google_play_services_license_header)+"\r\n"+src ;
        } else {
            return src ;
        }
    }

    /**
     * Récupérer la licence Google Play Services depuis l'application.
     * @param cb Callback.
     */
    public void loadLicense(final LicenseCallback cb){

        // TextUtils.isEmpty treats null as empty, so a null or empty result goes to onUnavailable.
        // A null cb silently discards the result.
        final ThemeContentLoader.SimpleSubscriber<String> subscriber = new ThemeContentLoader.SimpleSubscriber<String>() {
            @Override
            public void onNext(String value) {
                if(null != cb){
                    if(TextUtils.isEmpty(value)){
                        cb.onUnavailable();
                    } else {
                        cb.onLoaded(value) ;
                    }
                }
            }

            // An exception thrown by buildLicenseText inside defer arrives here, so a failing
            // lookup is reported the same way as a missing one.
            @Override
            public void onError(Throwable e) {
                if(null != cb){
                    cb.onUnavailable() ;
                }
            }
        } ;

        // defer postpones buildLicenseText until subscription, so the lookup runs on the io thread
        // chosen by subscribeOn rather than on the caller's thread.
        Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                return Observable.just(buildLicenseText());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Callback
     */
    public interface LicenseCallback {
        public void onLoaded(String licenseContent) ;
        public void onUnavailable() ;
    }

}
