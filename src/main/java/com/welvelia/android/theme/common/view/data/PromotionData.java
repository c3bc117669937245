/*
 * Combines the legal info of a promoted app with its install state, launch state and store link,
 * all computed once when the object is built from a Context.
 */
package com.welvelia.android.theme.common.view.data;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.net.Uri;

import com.welvelia.android.theme.helper.PackageHelper;
import com.welvelia.android.theme.legal.model.LegalInfo;

/**
 * {@code PromotionData} extends {@link LegalInfo} of a promoted application with its install and launch state
 * and its store URI.
 */
public class PromotionData extends LegalInfo {

    public final boolean installed;
    public final boolean launchable;

    protected final Uri storeUri;

    public PromotionData(Context context, LegalInfo legalInfo) {
        this.title = legalInfo.getTitle();
        this.subtitle = legalInfo.getSubtitle();
        this.category = legalInfo.getCategory();
        this.imageUrl = legalInfo.getImageUrl();
        this.packageName = legalInfo.getPackageName();

        // Both flags are final and taken at construction, so they do not follow later installs or
        // removals of the package; build a new instance to refresh them.
        this.installed = PackageHelper.isPackageInstalled(context, packageName);
        this.launchable = PackageHelper.isLaunchable(context, packageName);
        // The store link is a string resource formatted with the package name as its argument.
        this.storeUri = Uri.parse(context.getString(R.string.theme_nps_promote_store_details_uri, packageName));
    }

    public Uri getStoreUri() {
        return storeUri;
    }

    @Override
    public String toString() {
        return "";
    }
}
