/*
 * Describes a wizard step as a module section plus four integers and passes it between components
 * as a Parcelable. Constants are provided for five sections with all integers at zero, and the
 * shorter constructors chain to the five-argument one, filling missing integers with zero.
 */
package com.welvelia.android.theme.common.view.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.module.event.Module;

public class WizardStep implements Parcelable {

    public static final WizardStep NETWORK = new WizardStep(Module.ModuleId.APP_MANAGER_NETWORK_MODULE);
    public static final WizardStep COMPATIBILITY = new WizardStep(Module.ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE);
    public static final WizardStep TIME = new WizardStep(Module.ModuleId.APP_MANAGER_TIME_AND_SETTINGS_MODULE);
    public static final WizardStep WIFI = new WizardStep(Module.ModuleId.APP_MANAGER_WIFI_MODULE);
    public static final WizardStep ALERT = new WizardStep(Module.ModuleId.APP_MANAGER_ALERT_MODULE);

    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final Module.ModuleId section;

    /**
     * Reads four ints, then the section string, in the exact order writeToParcel uses, and turns
     * the string back into a section with valueOf.
     */
    WizardStep(Parcel in) {
        this.first = in.readInt();
        this.second = in.readInt();
        this.third = in.readInt();
        this.fourth = in.readInt();
        this.section = Module.ModuleId.valueOf(in.readString());
    }

    public WizardStep(Module.ModuleId section) {
        this(section, 0, 0, 0);
    }

    /**
     * Example: new WizardStep(s, 1, 2, 3) gives first 1, second 2, third 3 and fourth 0.
     */
    public WizardStep(Module.ModuleId section, int first, int second, int third) {
        this(section, first, second, third, 0);
    }

    public WizardStep(Module.ModuleId section, int first, int second, int third, int fourth) {
        this.section = section;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.first);
        dest.writeInt(this.second);
        dest.writeInt(this.third);
        dest.writeInt(this.fourth);
        // The section is written as its string form and parsed back by the reading constructor, so
        // it must stay the last value written.
        dest.writeString(this.section.toString());
    }

    public static final Parcelable.Creator<WizardStep> CREATOR = new Creator<WizardStep>() {

        public WizardStep createFromParcel(Parcel source) {
            return new WizardStep(source);
        }

        public WizardStep[] newArray(int size) {
            return new WizardStep[size];
        }
    };
}
