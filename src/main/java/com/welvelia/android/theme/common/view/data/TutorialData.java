/*
 * Carries either a title or a body string as a Parcelable; the public constructor puts the message
 * in one of the two fields, chosen by a type code.
 */
package com.welvelia.android.theme.common.view.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialData implements Parcelable {

    private static final Logger LOG = LoggerFactory.getLogger(TutorialData.class);

    private String title;
    private String body;

    /**
     * Reads body before title, matching writeToParcel; changing one order without the other would
     * swap the fields.
     */
    TutorialData(Parcel in) {
        this.body = in.readString();
        this.title = in.readString();
    }

    /**
     * Type 0 stores the message as title and type 1 as body; any other value leaves both null, so
     * new TutorialData("Hi", 2) returns null from both getters.
     */
    public TutorialData(String message, int type) {
        switch (type) {
            case 0:
                title = message;
                break;

            case 1:
                body = message;
                break;
        }
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return this.body;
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
        dest.writeString(this.body);
        dest.writeString(this.title);
    }

    public static final Parcelable.Creator<TutorialData> CREATOR = new Creator<TutorialData>() {

        @Override
        public TutorialData createFromParcel(Parcel source) {
            return new TutorialData(source);
        }

        @Override
        public TutorialData[] newArray(int size) {
            return new TutorialData[size];
        }
    };
}
