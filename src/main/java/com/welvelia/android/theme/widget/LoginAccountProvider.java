/*
 * A Parcelable value passed between Android components; instances come only from CREATOR, because
 * the one constructor is private and reads from a Parcel. writeToParcel and that constructor must
 * agree on a fixed layout: an eight-entry boolean array of presence flags, then nine ints. An
 * absent Integer field is written as 0 and read back as null.
 */
package com.welvelia.android.theme.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginAccountProvider implements Parcelable {

    private final Integer primaryId;
    private final Integer secondaryId;
    private final Integer tertiaryId;
    private final int type;
    private final int priority;
    private final Integer quota;
    private Integer limit;
    private Integer offset;
    private Integer timeout;
    private boolean enabled;

    /**
     * Reads in the same order writeToParcel writes: the flag array first, then each int. Every int
     * slot is read even when its flag is false, which keeps the stream aligned; for example, flag
     * 3 false with a stored 0 gives quota null, not 0.
     */
    private LoginAccountProvider(Parcel in) {
        boolean[] parcelledFlags = new boolean[8];
        // Parcel.readBooleanArray expects the stored array length to equal this 8-slot array.
        in.readBooleanArray(parcelledFlags);
        int temp = in.readInt();
        primaryId = parcelledFlags[0] ? Integer.valueOf(temp) : null;
        temp = in.readInt();
        secondaryId = parcelledFlags[1] ? Integer.valueOf(temp) : null;
        temp = in.readInt();
        tertiaryId = parcelledFlags[2] ? Integer.valueOf(temp) : null;
        type = in.readInt();
        priority = in.readInt();
        temp = in.readInt();
        quota = parcelledFlags[3] ? Integer.valueOf(temp) : null;
        temp = in.readInt();
        limit = parcelledFlags[4] ? Integer.valueOf(temp) : null;
        temp = in.readInt();
        offset = parcelledFlags[5] ? Integer.valueOf(temp) : null;
        temp = in.readInt();
        timeout = parcelledFlags[6] ? Integer.valueOf(temp) : null;
        // enabled has no int slot and travels only as the last flag.
        enabled = parcelledFlags[7];

    }

    public Integer getSecondaryId() {
        return secondaryId;
    }

    public Integer getTertiaryId() {
        return tertiaryId;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags 0 to 6 mark which nullable Integers are present and must match the indexes the
        // constructor checks. The eighth flag is the enabled value itself.
        dest.writeBooleanArray(new boolean[] {
                primaryId != null,
                secondaryId != null,
                tertiaryId != null,
                quota != null,
                limit != null,
                offset != null,
                timeout != null,
                enabled
        });
        // A null is written as a 0 placeholder so each field keeps its slot. type and priority are
        // primitives and are written as they are.
        dest.writeInt(primaryId != null ? primaryId.intValue() : 0);
        dest.writeInt(secondaryId != null ? secondaryId.intValue() : 0);
        dest.writeInt(tertiaryId != null ? tertiaryId.intValue() : 0);
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeInt(quota != null ? quota.intValue() : 0);
        dest.writeInt(limit != null ? limit.intValue() : 0);
        dest.writeInt(offset != null ? offset.intValue() : 0);
        dest.writeInt(timeout != null ? timeout.intValue() : 0);

    }

    public static final Creator<LoginAccountProvider> CREATOR = new Creator<LoginAccountProvider>() {
        @Override
        public LoginAccountProvider createFromParcel(Parcel in) {
            return new LoginAccountProvider(in);
        }

        @Override
        public LoginAccountProvider[] newArray(int size) {
            return new LoginAccountProvider[size];
        }
    };
}
