/*
 * Parcelable wrapper that carries an Action together with a confirmation text, string attributes
 * and an optional search UUID between Android components. writeToParcel and readFromParcel must
 * write and read the fields in the same order: action, confirmation text, attribute count followed
 * by key/value pairs, then the UUID as a string. A null search UUID is written as a fixed sentinel
 * string, and readFromParcel turns that sentinel or an empty string back into null.
 */
package com.tornetia.smartcare.android.t3.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ActionResult implements Parcelable {
    /**
     * Builds instances through the protected constructor so that attributes is a non-null map
     * before readFromParcel fills it.
     */
    public static final Parcelable.Creator<ActionResult> CREATOR = new Parcelable.Creator<ActionResult>() {
        @Override
        public ActionResult createFromParcel(Parcel source) {
            ActionResult actionResult = new ActionResult();
            actionResult.readFromParcel(source);
            return actionResult;
        }

        @Override
        public ActionResult[] newArray(int size) {
            return new ActionResult[size];
        }
    };
    private Action action;
    private String confirmationText;
    private Map<String, String> attributes;
    private UUID searchGuid;

    /**
     * Used only for unparcelling; readFromParcel puts entries into this map rather than replacing
     * it.
     */
    protected ActionResult() {
        this.attributes = new HashMap<String, String>();
    }

    public ActionResult(Action action, String confirmationText, Map<String, String> attributes, UUID searchGuid) {
        if (action == null) {
            throw new IllegalArgumentException("action is null");
        }

        if (confirmationText == null) {
            throw new IllegalArgumentException("confirmationText is null");
        }

        if (attributes == null) {
            throw new IllegalArgumentException("attributes is null");
        }

        this.action = action;
        this.confirmationText = confirmationText;
        this.attributes = attributes;
        this.searchGuid = searchGuid;
    }

    /**
     * Leaves confirmationText and attributes null; writeToParcel handles the null map by writing a
     * count of 0, so after a round trip attributes comes back as an empty map instead of null.
     */
    public ActionResult(Action action, UUID searchGuid) {
        if (action == null) {
            throw new IllegalArgumentException("action is null");
        }

        this.action = action;
        this.searchGuid = searchGuid;
    }

    public Action getAction() {
        return this.action;
    }

    public String getConfirmationText() {
        return this.confirmationText;
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public UUID getSearchGuid() {
        return this.searchGuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.action);
        dest.writeString(this.confirmationText);

        // attributes is not set by the (action, searchGuid) constructor
        if (this.attributes == null) {
            // A zero count makes readFromParcel's loop skip, so null and empty maps read back
            // identically.
            dest.writeInt(0);
        } else {
            int size = this.attributes.size();
            dest.writeInt(size);
            for (Map.Entry<String, String> item : this.attributes
                    .entrySet()) {
                dest.writeString(item.getKey());
                dest.writeString(item.getValue());
            }
        }

        if (this.searchGuid != null) {
            dest.writeString(this.searchGuid.toString());
        } else {
            dest.writeString("00000000-0000-0000-0000-000000000000");
        }
    }

    /**
     * Precondition: attributes must already be non-null, as the protected constructor ensures,
     * because entries are added to the existing map.
     */
    public void readFromParcel(Parcel source) {
        this.action = (Action)source.readSerializable();
        this.confirmationText = source.readString();
        int size = source.readInt();
        for (int i = 0; i < size; ++i) {
            String key = source.readString();
            String value = source.readString();
            this.attributes.put(key, value);
        }

        String searchGuid = source.readString();
        // Example: a result built with a null UUID writes the sentinel, and this check maps it
        // back to null.
        if (searchGuid != null && searchGuid.length() != 0 && !searchGuid.equals("00000000-0000-0000-0000-000000000000")) {
            this.searchGuid = UUID.fromString(searchGuid);
        } else {
            this.searchGuid = null;
        }
    }

    @Override
    public String toString() {
        return String.format("%s: Action=%s",
                getClass().getName(),
                this.action == null ? "null" : this.action.Name);
    }
}
