package com.welvelia.android.theme.content.loader;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the Google Play Services open-source license text and reports it to a LicenseCallback.
 */
public class GooglePlayLicenseLoader {

    private static final Logger log = LoggerFactory.getLogger(GooglePlayLicenseLoader.class) ;

    protected final Context context ;

    public GooglePlayLicenseLoader(Context context){
        this.context = context ;
    }

    /**
     * Returns null when GoogleApiAvailability has no license info. Otherwise it returns the
     * localized header, a CRLF, then the license text.
     */
    protected String buildLicenseText(){
        final String src = GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(context) ;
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

        // A null or empty value is reported as unavailable, never as loaded content. Both paths do
        // nothing when cb is null.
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

            @Override
            public void onError(Throwable e) {
                if(null != cb){
                    cb.onUnavailable() ;
                }
            }
        } ;

        f.b_2.a(new f.c.d_2<f.b_2<String>>() {
            @Override
            public f.b_2<String> call() {
                return f.b_2.a(buildLicenseText());
            }
        }).b(f.g.a_2.a()).a(f.a.b.a_2.a()).b(subscriber);
    }

    /**
     * Callback
     */
    public interface LicenseCallback {
        public void onLoaded(String licenseContent) ;
        public void onUnavailable() ;
    }

}
