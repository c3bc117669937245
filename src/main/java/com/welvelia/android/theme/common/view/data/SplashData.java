/*
 * Holds a pair of strings, primary and secondary, and carries them between Android components as a
 * Parcelable.
 */
package com.welvelia.android.theme.common.view.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashData implements Parcelable {

    private static final Logger LOG = LoggerFactory.getLogger(SplashData.class);

    protected final String primary;
    protected final String secondary;

    /**
     * Used by CREATOR; it must read the strings in the same order writeToParcel writes them,
     * primary then secondary, or the two values come back swapped.
     */
    SplashData(Parcel in) {
        this.primary = in.readString();
        this.secondary = in.readString();
    }

    public SplashData(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public String getPrimary() {
        return this.primary;
    }

    public String getSecondary() {
        return this.secondary;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.primary);
        dest.writeString(this.secondary);
    }

    /**
     * Android requires this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SplashData> CREATOR = new Creator<SplashData>() {

        @Override
        public SplashData createFromParcel(Parcel source) {
            return new SplashData(source);
        }

        @Override
        public SplashData[] newArray(int size) {
            return new SplashData[size];
        }
    };
}
