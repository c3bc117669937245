/*
 * Downloads splash images, tutorial images and a cross-reference list of related apps from a
 * remote content service, caches the settings JSON in preferences and the images in cache
 * directories, and later serves them offline to UI callbacks. Each refresh is an Rx chain: the
 * settings are fetched on the io scheduler, unwrapped by ResultMapper, persisted, fanned out into
 * per-image items and downloaded only when the target file is absent. The read side
 * (nextSplashData, getTutorials, getApplications) touches no network and rebuilds results only
 * from the stored JSON and the files on disk, so a refresh must have run and finished before it
 * can return data.
 */
package com.welvelia.android.theme.content.loader;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.drawing.Version;
import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.theme.common.view.data.PromotionData;
import com.welvelia.android.theme.common.view.data.SplashData;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.legal.license.converter.TextConverterFactory;
import com.welvelia.android.theme.content.model.CameraSupport;
import com.welvelia.android.theme.content.model.CrossReference;
import com.welvelia.android.theme.content.model.DeviceState;
import com.welvelia.android.theme.legal.model.LicenseInfo;
import com.welvelia.android.theme.content.model.TutorialSettings;
import com.welvelia.android.theme.helper.ThemeUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Instances share one lazily built Retrofit; the static helpers hold the file-naming and density
 * rules that both the download chains and the offline readers must agree on.
 */
public class ThemeContentLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ThemeContentLoader.class);

    /**
     * When left null, getRetrofit builds a fresh default client instead.
     */
    private static OkHttpClient okHttpClient = null;

    protected final Context context;
    /**
     * Built on first use by getRetrofit and reused for every ThemeService proxy this instance
     * creates.
     */
    protected Retrofit retrofit = null;

    /**
     * A subscriber whose callbacks do nothing, used as-is by the fire-and-forget refreshes, so an
     * error there simply ends the chain with no visible effect; the load methods override only the
     * events they forward.
     */
    public static class SimpleSubscriber<T> extends Subscriber<T> {
        private static final Logger LOG = LoggerFactory.getLogger(SimpleSubscriber.class);

        @Override
        public void onCompleted() {

        }

        @Override
        public void onNext(final T data) {
        }

        @Override
        public void onError(final Throwable e) {
        }

    }

    /**
     * The context is kept for preferences, package info, display metrics and the cache directory,
     * and is also what the inner downloader classes read.
     */
    public ThemeContentLoader(final Context context) {
        this.context = context;
    }

    /**
     * Maps a density bucket name to its scale factor, for example "xhdpi" to 2.0; any unknown name
     * gives 0.0, which puts it as far as possible from a real device density in
     * closestDensityQualifier.
     */
    protected static double densityFromName(final String density) {
        double v;
        switch (density) {
            case "ldpi":
                v = 0.75;
                break;
            case "mdpi":
                v = 1.0;
                break;
            case "hdpi":
                v = 1.5;
                break;
            case "xhdpi":
                v = 2.0;
                break;
            case "xxhdpi":
                v = 3.0;
                break;
            case "xxxhdpi":
                v = 4.0;
                break;
            default:
                v = 0.0;
                break;
        }
        return v;
    }

    /**
     * Reads the splash settings that SplashSettingsUpdater stored as JSON; returns null when
     * nothing has been stored yet or the entry was removed because the server disabled splashes.
     */
    protected static DeviceState loadSplashSettings(final Context context) {
        final String settingsJson = PrefsHelper.getPref(context, "splash.settings");
        if (settingsJson != null) {
            return new GsonBuilder().create().fromJson(settingsJson, DeviceState.class);
        }
        return null;
    }

    /**
     * Builds the portrait/landscape pair from files already in the splash directory, returning
     * null as soon as a listed orientation has no file. With only "landscape" listed both URIs
     * point to the landscape file, with only "portrait" both point to the portrait file, and with
     * both listed each keeps its own; if neither is listed landscapeUri stays null and null is
     * returned.
     */
    protected SplashData buildSplashData(final String country, final String version, final List<String> orientations) {
        final File dir = getSplashDir(context);
        final boolean hasLandscape = orientations.contains("landscape");
        final boolean hasPortrait = orientations.contains("portrait");
        URI landscapeUri = null;
        URI portraitUri = null;

        if (hasLandscape) {
            final String filename = buildFileName(country, "landscape", version);
            final File file = new File(dir, filename);
            // isWithin rejects a name that would resolve outside the splash directory, and such a
            // name is treated the same as a missing file.
            if (isWithin(dir, file) && file.exists()) {
                landscapeUri = file.toURI();
                portraitUri = landscapeUri;
            } else {
                return null;
            }
        }
        if (hasPortrait) {
            final String filename = buildFileName(country, "portrait", version);
            final File file = new File(dir, filename);
            if (isWithin(dir, file) && file.exists()) {
                portraitUri = file.toURI();
                if (landscapeUri == null) {
                    landscapeUri = portraitUri;
                }
            } else {
                return null;
            }
        }
        if (landscapeUri != null) {
            return new SplashData(portraitUri.toString(), landscapeUri.toString());
        } else {
            return null;
        }
    }

    /**
     * Refreshes splash content in the background: fetch settings, unwrap the response, persist
     * them if newer, expand into one item per country, orientation and splash id, then download
     * each missing image. The subscriber ignores all results, so this only fills the cache for a
     * later loadSplash.
     */
    public void loadSplashSettingsAsync() {
        final SimpleSubscriber<LicenseInfo> subscriber = new SimpleSubscriber<LicenseInfo>();
        Observable.defer(new Func0<Observable<Response<DeviceState>>>() {
            @Override
            public Observable<Response<DeviceState>> call() {
                return fetchSplashSettings();
            }
        }).subscribeOn(Schedulers.io()).flatMap(new ResultMapper<DeviceState>()).flatMap(new SplashSettingsUpdater(context))
                .flatMap(new SplashExpander()).flatMap(new SplashDownloader()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Reads the stored cross-reference list on the io scheduler and hands the sorted result to the
     * callback on the main thread; a missing stored list arrives as onFailure.
     */
    public void loadApplications(final ApplicationsCallback callback) {
        final SimpleSubscriber<List<PromotionData>> subscriber = new SimpleSubscriber<List<PromotionData>>() {
            @Override
            public void onError(final Throwable e) {
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onNext(final List<PromotionData> promotionDatas) {
                if (callback != null)
                    callback.onLoaded(promotionDatas);
            }
        };
        Observable.defer(new Func0<Observable<List<PromotionData>>>() {
            @Override
            public Observable<List<PromotionData>> call() {
                return getApplications();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Picks the next rotated splash on the io scheduler and delivers it on the main thread; any
     * missing setting or file arrives as onFailure.
     */
    public void loadSplash(final SplashCallback callback) {
        final SimpleSubscriber<SplashData> subscriber = new SimpleSubscriber<SplashData>() {
            @Override
            public void onNext(final SplashData splashData) {
                if (callback != null)
                    callback.onLoaded(splashData);
            }

            @Override
            public void onError(final Throwable e) {
                if (callback != null)
                    callback.onFailure();
            }
        };
        Observable.defer(new Func0<Observable<SplashData>>() {
            @Override
            public Observable<SplashData> call() {
                return nextSplashData();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Rotates through the stored splash ids, persisting the new index each time. The index starts
     * at -1, so with three ids successive calls use 0, 1, 2, 0 and so on. The index is saved even
     * when buildSplashData returns null, so the next call moves on to the next id rather than
     * retrying the same one.
     */
    public Observable<SplashData> nextSplashData() {
        SplashData splashData = null;
        final DeviceState settings = loadSplashSettings(context);
        if (settings != null) {
            final String country = pickCountry(settings.getCountries());
            if (country != null) {
                int rotate = PrefsHelper.getPersistentInt(context, "splash.rotate_index", -1);
                rotate = (rotate + 1) % settings.getSplashIds().size();
                splashData = buildSplashData(country, settings.getSplashIds().get(rotate), settings.getOrientations());
                PrefsHelper.setPersistentInt(context, "splash.rotate_index", rotate);
            }
        }
        return splashData == null ? Observable.<SplashData>error(new SfrException(-3)) : Observable.just(splashData);
    }

    /**
     * Builds the tutorial list from stored settings and cached files on the io scheduler and
     * delivers it on the main thread.
     */
    public void loadTutorials(final TutorialCallback callback) {
        final SimpleSubscriber<List<TutorialData>> subscriber = new SimpleSubscriber<List<TutorialData>>() {
            @Override
            public void onNext(final List<TutorialData> tutorialDatas) {
                if (callback != null)
                    callback.onLoaded(tutorialDatas);
            }

            @Override
            public void onError(final Throwable e) {
                if (callback != null)
                    callback.onFailure();
            }
        };
        Observable.defer(new Func0<Observable<List<TutorialData>>>() {
            @Override
            public Observable<List<TutorialData>> call() {
                return getTutorials();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Refetches tutorial settings, saves them, downloads every image missing for this device type,
     * then deletes cached files no longer listed. Only completion or failure is reported; the
     * callback is not given the entries, so a caller would follow up with loadTutorials. doOnError
     * sits right after ResultMapper, so only a fetch or response failure clears the stored
     * settings, while later download or save errors leave them in place.
     */
    public void refreshTutorials(final TutorialCallback callback) {
        final SimpleSubscriber<CameraSupport> subscriber = new SimpleSubscriber<CameraSupport>() {
            @Override
            public void onCompleted() {
                if (callback != null)
                    callback.onCompleted();
            }

            @Override
            public void onError(final Throwable e) {
                if (callback != null)
                    callback.onFailure();
            }
        };
        Observable.defer(new Func0<Observable<Response<TutorialSettings>>>() {
            @Override
            public Observable<Response<TutorialSettings>> call() {
                return fetchTutorialSettings();
            }
        }).subscribeOn(Schedulers.io()).flatMap(new ResultMapper<TutorialSettings>()).doOnError(new TutorialSettingsClearer(context))
                .flatMap(new TutorialSettingsSaver(context)).flatMap(new TutorialFilter(context))
                .flatMap(new TutorialDownloader()).toList().flatMap(new StaleFileCleaner(context))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * The app version is not part of this request, but an unreadable version still fails fast with
     * SfrException(-3) before any network call.
     */
    protected Observable<Response<DeviceState>> fetchSplashSettings() {
        final Version appVersion = getAppVersion(context);

        if (appVersion != null) {
            final ThemeService service = getRetrofit().create(ThemeService.class);
            return service.getSplashSettings(getBasePackageName());
        } else {
            return Observable.error(new SfrException(-3));
        }
    }

    /**
     * Same chain as refreshTutorials minus the settings clearer and the explicit schedulers: the
     * request itself runs on io through the call adapter, and no observeOn is applied, so the
     * callback fires on whichever thread emits rather than on the main thread.
     */
    protected void reloadTutorials(final TutorialCallback callback) {
        final SimpleSubscriber<CameraSupport> subscriber = new SimpleSubscriber<CameraSupport>() {
            @Override
            public void onCompleted() {
                if (callback != null)
                    callback.onCompleted();
            }

            @Override
            public void onError(final Throwable e) {
                if (callback != null)
                    callback.onFailure();
            }
        };
        fetchTutorialSettings().flatMap(new ResultMapper<TutorialSettings>())
                .flatMap(new TutorialSettingsSaver(context)).flatMap(new TutorialFilter(context))
                .flatMap(new TutorialDownloader()).toList().flatMap(new StaleFileCleaner(context)).subscribe(subscriber);
    }

    /**
     * The request path carries the base package name, the device country and the version's major
     * and minor parts; with major 2 and minor 5 the version segment becomes "2.5".
     */
    protected Observable<Response<TutorialSettings>> fetchTutorialSettings() {
        final Version version = getAppVersion(context);

        if (version != null) {
            final ThemeService service = getRetrofit().create(ThemeService.class);
            return service.getTutorialSettings(getBasePackageName(), getCountryCode(),
                    String.valueOf(version.major),
                    String.valueOf(version.minor));
        } else {
            return Observable.error(new SfrException(-3));
        }
    }

    /**
     * @return legacy/first cut URL format for legal content
     */
    public String getLegacyUrl(final Context context) {
        // The version comes from this instance's context while the format string is resolved from
        // the argument; returns null when the app version cannot be read.
        final Version version = getAppVersion(this.context);
        if (version != null) {
            return context.getString(R.string.theme_starter_url_legacy, "http://content.example/ANDROID_FILES/", getBasePackageName(),
                    version.major, version.minor, getCountryCode());
        }
        return null;
    }

    /**
     * Reads the tutorial settings written by TutorialSettingsSaver, or null when none are stored
     * or TutorialSettingsClearer removed them.
     */
    protected TutorialSettings loadTutorialSettings() {
        final String tutorialSettingsJson = PrefsHelper.getPref(context, "tutorial.settings");
        if (tutorialSettingsJson != null) {
            return new GsonBuilder().create().fromJson(tutorialSettingsJson, TutorialSettings.class);
        }
        return null;
    }

    /**
     * @return current licensing URL format for legal content
     */
    public String getLicensingUrl(final Context context) {
        // Same arguments as getLegacyUrl, formatted with the licensing string instead; null when
        // the app version cannot be read.
        final Version version = getAppVersion(this.context);
        if (version != null) {
            return context.getString(R.string.theme_starter_url_licensing, "http://content.example/ANDROID_FILES/", getBasePackageName(),
                    version.major, version.minor, getCountryCode());
        }
        return null;
    }

    /**
     * Never returns null: missing settings or a missing list for this device type both give an
     * empty list, which getTutorials then turns into an empty, successful result.
     */
    protected List<CameraSupport> getTutorialEntries() {
        List<CameraSupport> cameraSupports = null;
        final TutorialSettings settings = loadTutorialSettings();
        if (settings != null) {
            if (ThemeUtils.isTablet(context)) {
                cameraSupports = settings.getTabletEntries();
            } else {
                cameraSupports = settings.getMobileEntries();
            }
        }
        if (cameraSupports == null) {
            cameraSupports = new ArrayList<>();
        }
        return cameraSupports;
    }

    /**
     * Refreshes the related-apps list in the background; ApplicationListFilter persists it, and
     * the result is read later by getApplications.
     */
    public void loadCrossReferences() {
        final SimpleSubscriber<List<CrossReference>> subscriber = new SimpleSubscriber<List<CrossReference>>();

        Observable.defer(new Func0<Observable<Response<List<CrossReference>>>>() {
            @Override
            public Observable<Response<List<CrossReference>>> call() {
                return fetchCrossReferences();
            }
        }).subscribeOn(Schedulers.io()).flatMap(new ResultMapper<List<CrossReference>>()).flatMap(new ApplicationListFilter(context))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Like the other fetches, refuses to call the service when the app version cannot be read,
     * although only the package name and country go into the path.
     */
    protected Observable<Response<List<CrossReference>>> fetchCrossReferences() {
        final Version version = getAppVersion(context);
        final String country = getCountryCode();

        if (version != null) {
            final ThemeService service = getRetrofit().create(ThemeService.class);
            return service.getCrossReferences(getBasePackageName(), country);
        } else {
            return Observable.error(new SfrException(-3));
        }
    }

    /**
     * Rebuilds the related-apps list from the JSON that ApplicationListFilter stored; nothing
     * stored means SfrException(-3).
     */
    public Observable<List<PromotionData>> getApplications() {
        Observable<List<PromotionData>> result;
        final String applicationSettingsJson = PrefsHelper.getPref(context, "application.settings");
        List<CrossReference> data = null;

        if (applicationSettingsJson != null) {
            data = new GsonBuilder().create().fromJson(applicationSettingsJson,
                    new TypeToken<ArrayList<CrossReference>>() {
                    }.getType());
        }
        if (data != null) {
            final List<PromotionData> promotionDataList = new ArrayList<>(data.size());

            for (final CrossReference crossReference : data) {
                promotionDataList.add(new PromotionData(context, crossReference));
            }

            // Sorts ascending by category, so an entry with category 1 comes before one with
            // category 3.
            Collections.sort(promotionDataList, new Comparator<PromotionData>() {
                @Override
                public int compare(final PromotionData lhs, final PromotionData rhs) {
                    if (rhs == null || lhs == null)
                        return -1;
                    return lhs.getCategory() - rhs.getCategory();
                }
            });

            result = Observable.just((List<PromotionData>) promotionDataList);

        } else {
            result = Observable.error(new SfrException(-3));
        }

        return result;
    }

    /**
     * All-or-nothing: entries are sorted ascending by order and each one must already have its
     * file in the tutorial directory, otherwise the whole result is SfrException(-3). Because
     * TutorialSettingsSaver stores settings before the images download, a call made mid-refresh
     * can fail this way until the downloads finish. No entries gives an empty list, not an error.
     */
    public Observable<List<TutorialData>> getTutorials() {
        Observable<List<TutorialData>> result;
        final List<CameraSupport> cameraSupports = getTutorialEntries();

        Collections.sort(cameraSupports, new Comparator<CameraSupport>() {
            @Override
            public int compare(final CameraSupport lhs, final CameraSupport rhs) {
                return lhs.getOrder() - rhs.getOrder();
            }
        });

        boolean fail = false;
        final List<TutorialData> tutorialDatas = new ArrayList<TutorialData>();
        final File dir = getTutorialDir(context);
        for (final CameraSupport support : cameraSupports) {
            final String fname = tutorialFileName(context, support);
            final File file = new File(dir, fname);
            if (isWithin(dir, file) && file.exists()) {
                // The image reference is a file URI built from the absolute path of the cached
                // download.
                final TutorialData data = new TutorialData("file://" + file.getAbsolutePath(), support.getText());
                tutorialDatas.add(data);
            } else {
                fail = true;
                break;
            }
        }

        if (fail) {
            result = Observable.error(new SfrException(-3));
        } else {
            result = Observable.just((List<TutorialData>) tutorialDatas);
        }

        return result;
    }

    /**
     * Strips a trailing ".dev" so that a package "com.x.app.dev" uses the same server paths as
     * "com.x.app".
     */
    protected String getBasePackageName() {
        String name = context.getPackageName();
        if (name != null && name.endsWith(".dev")) {
            name = name.substring(0, name.length() - ".dev".length());
        }
        return name;
    }

    /**
     * Both the downloader and the readers build names here, so a tablet and a phone never share
     * files: an entry named "intro" becomes "tutorial_mobile_intro" on a phone.
     */
    protected static String tutorialFileName(final Context context, final CameraSupport cameraSupport) {
        return "tutorial_" + (ThemeUtils.isTablet(context) ? "tablet" : "mobile") + "_" + cameraSupport.getName();
    }

    /**
     * Chooses the server-offered bucket nearest the device density, with tablets shifted up by 1.
     * A 2.0 phone offered hdpi, xhdpi and xxhdpi picks xhdpi (diff 0), while a 2.0 tablet counts
     * as 3.0 and picks xxhdpi. A null or empty list returns an empty string.
     */
    protected static String closestDensityQualifier(final Context context, final List<String> densities,
                                                    boolean tablet) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        double candidateDiff = Double.MAX_VALUE;
        String candidateDensity = "";

        final float deviceDensity = metrics.density + (tablet ? 1 : 0);

        if (densities != null) {
            for (final String density : densities) {
                final double tempDensity = densityFromName(density);
                final double diff = Math.abs(deviceDensity - tempDensity);

                // On an equal distance the higher bucket wins whatever the list order: a device at
                // 2.5 between xhdpi and xxhdpi, both 0.5 away, gets xxhdpi.
                if ((diff < candidateDiff) || ((diff == candidateDiff) && (tempDensity > deviceDensity))) {
                    candidateDensity = density;
                    candidateDiff = diff;
                }
            }
        }

        return candidateDensity;
    }

    /**
     * Produces the remote file name segment used in getSplashImage, distinct from the local file
     * name built by buildFileName.
     */
    protected static String splashFileName(final String country, final String version) {
        return "splash_" + country + "_" + version;
    }

    /**
     * Local splash file name, joined with underscores; callers pass either a splash id or a
     * downloaded item's field as the last part, so both sides must use the same order.
     */
    protected static String buildFileName(final String country, final String orientation, final String density) {
        return country + "_" + orientation + "_" + density;
    }

    /**
     * Prefers the device's own country, then an entry literally named "default", and otherwise
     * returns null, which makes nextSplashData report failure.
     */
    protected static String pickCountry(final List<String> countries) {
        final String country = getCountryCode();
        String result = null;
        if (countries.contains(country)) {
            result = country;
        } else if (countries.contains("default")) {
            result = "default";
        }
        return result;
    }

    /**
     * Parses the installed versionName; a missing package or a null versionName gives null, and
     * every network path treats that as failure.
     */
    protected static Version getAppVersion(final Context context) {
        Version version = null;
        try {
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
            if (versionName != null) {
                version = new Version(versionName);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // ignore
        }
        return version;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1; a null stream writes nothing and does not
     * create the file.
     */
    public static void copyStream(final InputStream stream, final File dest) throws IOException {
        if (stream != null) {
            final BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(dest));
            final byte data[] = new byte[1024];
            int count;
            while ((count = stream.read(data, 0, 1024)) > 0) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
        }
    }

    /**
     * Deletes only the directory's direct entries; a subdirectory that still has contents cannot
     * be deleted and makes the result false.
     */
    protected static boolean deleteContents(final File dir) {
        boolean success = true;
        final String[] fileNames = dir.list();
        for (final String fileName : fileNames) {
            final File file = new File(dir, fileName);
            if (!file.delete()) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Buckets the device density by upper bound: 1.0 or less is mdpi, up to 1.5 hdpi, up to 2.0
     * xhdpi, up to 3.0 xxhdpi, up to 4.0 xxxhdpi, and anything higher falls back to xhdpi. A 2.625
     * device therefore asks for xxhdpi.
     */
    protected static String getDensityQualifier(final Context context) {
        String density;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        if (metrics.density <= 1.0F) {
            density = "mdpi";
        } else if (metrics.density <= 1.5) {
            density = "hdpi";
        } else if (metrics.density <= 2.0F) {
            density = "xhdpi";
        } else if (metrics.density <= 3.0F) {
            density = "xxhdpi";
        } else if (metrics.density <= 4.0F) {
            density = "xxxhdpi";
        } else {
            density = "xhdpi";
        }
        return density;
    }

    /**
     * Static synchronized on the class, so this and getTutorialDir never run their exists and
     * mkdirs checks concurrently from the io threads.
     */
    private static synchronized File getSplashDir(final Context context) {
        final File dir = new File(context.getCacheDir(), "splash");
        if (!dir.exists()) {
            // a failed creation only shows up later as missing files
            dir.mkdirs();
        }
        return dir;
    }

    private static synchronized File getTutorialDir(final Context context) {
        final File dir = new File(context.getCacheDir(), "tutorial");
        if (!dir.exists()) {
            // a failed creation only shows up later as missing files
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The default locale's country in lower case, for example "pt" for a pt_PT locale; a locale
     * without a country yields an empty string, which pickCountry then fails to match.
     */
    protected static String getCountryCode() {
        final Locale locale = Locale.getDefault();
        return locale.getCountry().toLowerCase(locale);
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. The
     * trailing separator makes the directory itself, or a sibling such as "splash2", fail the
     * test. An IOException counts as outside.
     */
    private static boolean isWithin(final File dir, final File file) {
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (final IOException e) {
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------
    // ThemeService Proxy
    //--------------------------------------------------------------------------------------------

    private Retrofit getRetrofit() {
        // Built once per loader and cached. The text converter is registered before Gson, so
        // Retrofit offers each body type to it first, and every call is subscribed on the io
        // scheduler by the call adapter.
        if (retrofit == null) {
            final OkHttpClient client;
            if (okHttpClient != null) {
                client = okHttpClient;
            } else {
                client = new OkHttpClient.Builder().build();
            }
            retrofit = new Retrofit.Builder().baseUrl("http://content.example/ANDROID_FILES/").addConverterFactory(
                    new TextConverterFactory()).addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io())).client(
                    client).build();
        }
        return retrofit;
    }

    /**
     * Turns an HTTP response into its body for a successful status and into SfrException(-3)
     * otherwise; a RuntimeException while reading it is wrapped instead of escaping the chain.
     */
    public static class ResultMapper<T> implements Func1<Response<T>, Observable<T>> {

        private static final Logger LOG = LoggerFactory.getLogger(ResultMapper.class);

        @Override
        public Observable<T> call(final Response<T> result) {
            try {
                return result.isSuccessful() ? Observable.just(result.body()) : Observable.<T>error(new
                                SfrException(-3));
            } catch (final RuntimeException e) {
                return Observable.error(new SfrException(e));
            }
        }
    }

    /**
     * Replaces the stored splash settings only when none are stored or the server version is
     * strictly higher: stored 3 with server 4 replaces, server 3 keeps the stored copy. A
     * replacement also resets the rotation index and empties the splash directory so old images go
     * away. A disabled configuration removes the stored settings and completes empty, so nothing
     * downloads. A null body passes the stored copy through, which may itself be null.
     */
    protected static class SplashSettingsUpdater implements Func1<DeviceState, Observable<DeviceState>> {

        private static final Logger LOG = LoggerFactory.getLogger(SplashSettingsUpdater.class);
        private final Context context;

        public SplashSettingsUpdater(final Context context) {
            this.context = context;
        }

        @Override
        public Observable<DeviceState> call(final DeviceState settings) {
            Observable<DeviceState> result;
            final DeviceState current = loadSplashSettings(context);
            if (settings != null) {
                if ((current == null) || (settings.getVersion() > current.getVersion())) {
                    PrefsHelper.removePersistentPrefs(context, "splash.rotate_index");
                    deleteContents(getSplashDir(context));
                    if (settings.isEnabled()) {
                        final String json = new GsonBuilder().create().toJson(settings);
                        PrefsHelper.setPersistentString(context, "splash.settings", json);
                        result = Observable.just(settings);
                    } else {
                        PrefsHelper.removePersistentPrefs(context, "splash.settings");
                        result = Observable.empty();
                    }
                } else {
                    result = Observable.just(current);
                }
            } else {
                result = Observable.just(current);
            }
            return result;
        }

    }

    /**
     * Fans the settings out into one item per country, orientation and splash id, so 2 countries,
     * 2 orientations and 3 ids give 12 downloads; null settings give none.
     */
    protected static class SplashExpander implements Func1<DeviceState, Observable<LicenseInfo>> {

        private static final Logger LOG = LoggerFactory.getLogger(SplashExpander.class);

        @Override
        public Observable<LicenseInfo> call(final DeviceState settings) {
            final List<LicenseInfo> items = new ArrayList<>();
            if (settings != null) {
                for (final String country : settings.getCountries()) {
                    for (final String orientation : settings.getOrientations()) {
                        for (final String densityQualifier : settings.getSplashIds()) {
                            items.add(new LicenseInfo(settings, country, orientation, densityQualifier));
                        }
                    }
                }
            }
            return Observable.from((List<LicenseInfo>) items);
        }
    }

    /**
     * Inner class because it needs the loader's context and Retrofit. An item is downloaded only
     * when the app version is known and its local file is absent; in every case the item is passed
     * downstream unchanged.
     */
    protected class SplashDownloader implements Func1<LicenseInfo, Observable<LicenseInfo>> {

        private final Logger LOG = LoggerFactory.getLogger(SplashDownloader.class);

        @Override
        public Observable<LicenseInfo> call(final LicenseInfo info) {
            if (info != null) {
                final Version version = getAppVersion(context);

                final String splashName = splashFileName(info.link, info.content);
                final String filename = buildFileName(info.title, info.link, info.content);
                final File dir = getSplashDir(context);
                final File file = new File(dir, filename);
                if (version != null && !file.exists()) {
                    final ThemeService service = getRetrofit().create(ThemeService.class);
                    // The path uses the settings version from info.source, info.title as the
                    // country segment and the closest density among those the settings list for
                    // this device.
                    return service.getSplashImage(getBasePackageName(), info.source.getVersion(), info.title,
                            closestDensityQualifier(context, info.source.getDensities(), ThemeUtils.isTablet(context)),
                            splashName)
                            .flatMap(new DownloadWriter<>(info, dir, filename));
                }
            }
            return Observable.just(info);
        }
    }

    /**
     * Persists the freshly fetched settings before any image downloads, so later reads see the new
     * entry list even while files are still missing.
     */
    protected static class TutorialSettingsSaver implements Func1<TutorialSettings, Observable<TutorialSettings>> {

        private static final Logger LOG = LoggerFactory.getLogger(TutorialSettingsSaver.class);
        private final Context context;

        public TutorialSettingsSaver(final Context context) {
            this.context = context;
        }

        @Override
        public Observable<TutorialSettings> call(final TutorialSettings tutorialSettings) {
            final String json = new GsonBuilder().create().toJson(tutorialSettings);
            PrefsHelper.setPersistentString(context, "tutorial.settings", json);
            return Observable.just(tutorialSettings);
        }
    }

    /**
     * Removing the stored settings makes getTutorialEntries return an empty list, so a failed
     * refresh leaves no stale tutorial entries.
     */
    protected static class TutorialSettingsClearer implements Action1<Throwable> {
        private static final Logger LOG = LoggerFactory.getLogger(TutorialSettingsClearer.class);
        private final Context context;

        public TutorialSettingsClearer(final Context context) {
            this.context = context;
        }

        @Override
        public void call(final Throwable throwable) {
            PrefsHelper.removePersistentPrefs(context, "tutorial.settings");
        }
    }

    /**
     * Emits the entries for this device type one at a time; null settings or a null entry list
     * yields nothing, so no downloads happen.
     */
    protected static class TutorialFilter implements Func1<TutorialSettings, Observable<CameraSupport>> {

        private static final Logger LOG = LoggerFactory.getLogger(TutorialFilter.class);
        private final Context context;

        public TutorialFilter(final Context context) {
            this.context = context;
        }

        @Override
        public Observable<CameraSupport> call(final TutorialSettings tutorialSettings) {
            if (tutorialSettings != null) {
                return ThemeUtils.isTablet(context) ? Observable.from((List<CameraSupport>) tutorialSettings.getTabletEntries()) :
                        Observable.from((List<CameraSupport>) tutorialSettings.getMobileEntries());
            } else {
                return Observable.empty();
            }
        }
    }

    /**
     * Downloads a tutorial image only when the app version is known and the file is absent. The
     * density comes from the device's own bucket via getDensityQualifier, not from a
     * server-supplied list. The entry is always passed on so toList sees every entry.
     */
    protected class TutorialDownloader implements Func1<CameraSupport, Observable<CameraSupport>> {

        private final Logger LOG = LoggerFactory.getLogger(TutorialDownloader.class);

        @Override
        public Observable<CameraSupport> call(final CameraSupport data) {
            if (data != null) {
                final Version version = getAppVersion(context);
                final String fileName = tutorialFileName(context, data);
                final File dir = getTutorialDir(context);
                final File file = new File(dir, fileName);
                if (version != null && !file.exists()) {
                    final ThemeService service = getRetrofit().create(ThemeService.class);
                    return service.getTutorialImage(getBasePackageName(), getCountryCode(), String.valueOf(version.major),
                            String.valueOf(version.minor), getDensityQualifier(context),
                            tutorialFileName(context, data))
                            .flatMap(new DownloadWriter<>(data, dir, fileName));
                }
            }
            return Observable.just(data);
        }
    }

    /**
     * Writes a streamed body into the given directory under fileName and then emits the carried
     * item whatever happened. A failed HTTP status or write leaves no file, which the readers
     * treat as missing and a later refresh retries.
     */
    public class DownloadWriter<Data> implements Func1<Response<ResponseBody>, Observable<Data>> {

        private final Logger LOG = LoggerFactory.getLogger(DownloadWriter.class);
        private final Data data;
        /**
         * Despite the name, this is the target directory; the actual file is built from it and
         * fileName.
         */
        private final File file;
        private final String fileName;

        public DownloadWriter(final Data data, final File file, final String fileName) {
            this.data = data;
            this.file = file;
            this.fileName = fileName;
        }

        @Override
        public Observable<Data> call(final Response<ResponseBody> result) {
            if (result.isSuccessful()) {
                final InputStream input = result.body().byteStream();
                // isWithin keeps a server-derived name from writing outside the target directory;
                // a rejected name is skipped silently.
                final File dest = new File(file, fileName);
                try {
                    if (isWithin(file, dest)) {
                        copyStream(input, dest);
                    }
                } catch (final IOException e) {
                    // a failed write leaves the file missing; it is fetched again next time
                    dest.delete();
                } finally {
                    // The response stream is closed here in every case, including a rejected name
                    // or a failed copy.
                    try {
                        input.close();
                    } catch (final IOException e) {
                        // ignore
                    }
                }
            }
            return Observable.just(data);
        }
    }

    /**
     * Receives the complete entry list collected by toList, so it runs only after every download
     * step has finished. It deletes every file in the tutorial directory whose name is not one of
     * the entries' file names, which also removes files for the other device type. It then
     * re-emits the entries.
     */
    protected static class StaleFileCleaner implements Func1<List<CameraSupport>, Observable<CameraSupport>> {
        private static final Logger LOG = LoggerFactory.getLogger(StaleFileCleaner.class);
        private final Context context;

        public StaleFileCleaner(final Context context) {
            this.context = context;
        }

        @Override
        public Observable<CameraSupport> call(final List<CameraSupport> cameraSupports) {
            final List<String> keepFileNames = new ArrayList<String>();
            if (cameraSupports != null) {
                for (final CameraSupport support : cameraSupports) {
                    keepFileNames.add(tutorialFileName(context, support));
                }
            }
            int deleted = 0;
            final File dir = getTutorialDir(context);
            final String[] fileNames = dir.list();
            for (final String name : fileNames) {
                if (!keepFileNames.contains(name)) {
                    final File file = new File(dir, name);
                    if (file.delete()) {
                        ++deleted;
                    }
                }
            }
            return cameraSupports != null ? Observable.from(cameraSupports) : Observable.<CameraSupport>empty();
        }
    }

    /**
     * Removes this app itself from the list and persists the rest for getApplications. Only the
     * first entry with a matching package is removed. A null list stores nothing and is passed on
     * as null.
     */
    protected class ApplicationListFilter implements Func1<List<CrossReference>, Observable<List<CrossReference>>> {
        private final Logger LOG = LoggerFactory.getLogger(ApplicationListFilter.class);
        private final Context context;

        public ApplicationListFilter(final Context context) {
            this.context = context;
        }

        @Override
        public Observable<List<CrossReference>> call(final List<CrossReference> crossReferences) {
            if (crossReferences != null) {
                //remove yourself
                final String packageName = getBasePackageName();
                if (packageName != null) {
                    final Iterator<CrossReference> iterator = crossReferences.iterator();
                    while (iterator.hasNext()) {
                        if (packageName.equals(iterator.next().getPackageName())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                final String json = new GsonBuilder().create().toJson(crossReferences);
                PrefsHelper.setPersistentString(context, "application.settings", json);
            }
            return Observable.just((List<CrossReference>) crossReferences);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Service and callbacks
    //--------------------------------------------------------------------------------------------

    public interface ThemeService {
        /**
         * All paths are relative to the Retrofit base URL and start with the base package name.
         */
        @GET("{packageName}/splash/splash.json")
        Observable<Response<DeviceState>> getSplashSettings
                (@Path("packageName") String packageName);

        /**
         * Streaming keeps the image body unbuffered so DownloadWriter can copy it straight to
         * disk.
         */
        @GET("{packageName}/splash/{splashVersion}/{country}/{density}/{filename}")
        @Streaming
        Observable<Response<ResponseBody>> getSplashImage(@Path
                                     ("packageName") String packageName, @Path("splashVersion") int splashVersion, @Path(
                "country") String country, @Path("density") String density, @Path("filename") String filename);

        @GET("{packageName}/crossref/{country}/cross.json")
        Observable<Response<List<CrossReference>>> getCrossReferences(@Path("packageName") String
                                                                packageName, @Path("country") String country);

        /**
         * With package "com.x.app", major 2, minor 5 and country "pt" this requests
         * "com.x.app/tutorial/2.5/pt/tutorial.json".
         */
        @GET("{packageName}/tutorial/{versionMajor}.{versionMinor}/{country}/tutorial.json")
        Observable<Response<TutorialSettings>> getTutorialSettings(@Path("packageName") String packageName, @Path(
                "country") String country, @Path("versionMajor") String major, @Path("versionMinor") String minor);

        @GET("{packageName}/tutorial/{versionMajor}.{versionMinor}/{country}/{density}/{filename}")
        @Streaming
        Observable<Response<ResponseBody>> getTutorialImage(@Path
                                       ("packageName") String packageName, @Path("country") String country, @Path("versionMajor") String major, @Path(
                "versionMinor") String minor, @Path("density") String density, @Path("filename") String filename);
    }

    public interface SplashCallback {
        void onFailure();

        void onLoaded(SplashData data);
    }

    public interface ApplicationsCallback {
        void onFailure();

        void onLoaded(List<PromotionData> items);
    }

    /**
     * loadTutorials reports through onLoaded or onFailure, while refreshTutorials and
     * reloadTutorials report through onCompleted or onFailure.
     */
    public interface TutorialCallback {
        void onFailure();

        void onLoaded(List<TutorialData> items);
        void onCompleted();
    }
}
