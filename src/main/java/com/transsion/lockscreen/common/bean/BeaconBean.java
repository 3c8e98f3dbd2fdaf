/*
 * A bean with public fields for one tracking request, the same request fields as MappingConfigBean
 * plus tokenInvalidCode, made Parcelable so it can travel in a Bundle or Intent. writeToParcel and
 * the Parcel constructor must handle the fields in the same order: four strings, a header flag
 * with the map when present, then responseStr and tokenInvalidCode. Changing one side without the
 * other shifts every later field.
 */
package com.transsion.lockscreen.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One tracking request that a wallpaper carries for its source: where and how to send it, the
 * body template, and the reply code that means the source's token has run out.
 */
public class BeaconBean implements Parcelable {
    public String requestUrl;
    public String requestSource;
    public String requestStr;
    public String requestType;
    public Map<String, String> requestHeader;
    public String responseStr;
    public String tokenInvalidCode;

    public BeaconBean() {
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them.
     */
    protected BeaconBean(Parcel in) {
        requestUrl = in.readString();
        requestSource = in.readString();
        requestStr = in.readString();
        requestType = in.readString();
        // Flag 1 means a map follows, while 0 leaves requestHeader null, so null and an empty map
        // stay distinct: an empty map writes 1 and comes back as an empty HashMap.
        if (in.readInt() == 1) {
            requestHeader = new HashMap<>();
            // readMap fills the map passed in and uses the given class loader to rebuild its keys
            // and values.
            in.readMap(requestHeader, String.class.getClassLoader());
        }
        responseStr = in.readString();
        tokenInvalidCode = in.readString();
    }

    /**
     * Android looks for this public static CREATOR to rebuild the bean from a parcel and to make
     * arrays of it.
     */
    public static final Creator<BeaconBean> CREATOR = new Creator<BeaconBean>() {
        @Override
        public BeaconBean createFromParcel(Parcel in) {
            return new BeaconBean(in);
        }

        @Override
        public BeaconBean[] newArray(int size) {
            return new BeaconBean[size];
        }
    };

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getRequestSource() {
        return requestSource;
    }

    public String getRequestStr() {
        return requestStr;
    }

    public String getRequestType() {
        return requestType;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public String getTokenInvalidCode() {
        return tokenInvalidCode;
    }

    @Override
    public int describeContents() {
        // 0 because the bean holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestUrl);
        dest.writeString(requestSource);
        dest.writeString(requestStr);
        dest.writeString(requestType);
        // The flag comes before the map so the reader knows whether a map follows.
        dest.writeInt(requestHeader == null ? 0 : 1);
        if (requestHeader != null) {
            dest.writeMap(requestHeader);
        }
        dest.writeString(responseStr);
        dest.writeString(tokenInvalidCode);
    }

    @Override
    public String toString() {
        // Leaves out the headers, body, response template and token code.
        return "BeaconBean{" + requestSource + " " + requestType + " " + requestUrl + "}";
    }
}
