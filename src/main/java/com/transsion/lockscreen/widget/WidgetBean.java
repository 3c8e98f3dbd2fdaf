/*
 * Holds eight text fields and copies them into and out of an Android Parcel so the object can pass
 * between components. Every way of setting a field replaces null with an empty string, so the
 * getters never return null. This covers the six-argument constructor, the Parcel constructor and
 * each setter. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because a Parcel gives strings back in the order they were written.
 */
package com.transsion.lockscreen.widget;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Keep marks the class so code shrinking leaves it and its members in place.
 */
@Keep
public class WidgetBean implements Parcelable {
    /**
     * Each field starts as an empty string, so a bean built with the no-argument constructor also
     * holds no nulls.
     */
    private String traceId = "";
    private String icon = "";
    private String link = "";
    private String displayName = "";
    private String startTime = "";
    private String endTime = "";
    private String localPath = "";
    private String sourceName = "";

    public WidgetBean() {
    }

    /**
     * traceId and sourceName are not parameters here, so they stay empty until their setters are
     * called.
     */
    public WidgetBean(String icon, String link, String displayName, String startTime,
                      String endTime, String localPath) {
        this.icon = icon != null ? icon : "";
        this.link = link != null ? link : "";
        this.displayName = displayName != null ? displayName : "";
        this.startTime = startTime != null ? startTime : "";
        this.endTime = endTime != null ? endTime : "";
        this.localPath = localPath != null ? localPath : "";
    }

    /**
     * Reads back in exactly the order writeToParcel wrote: traceId, icon, link, displayName,
     * startTime, endTime, localPath, sourceName. Adding or moving a field means changing both
     * methods together, or every later field lands in the wrong slot.
     */
    protected WidgetBean(Parcel in) {
        traceId = in.readString();
        // readString can yield null, so each read falls back to an empty string to keep the
        // non-null rule.
        if(traceId == null){
            traceId = "";
        }
        icon = in.readString();
        if(icon == null){
            icon = "";
        }
        link = in.readString();
        if(link == null){
            link = "";
        }
        displayName = in.readString();
        if(displayName == null){
            displayName = "";
        }
        startTime = in.readString();
        if(startTime == null){
            startTime = "";
        }
        endTime = in.readString();
        if(endTime == null){
            endTime = "";
        }
        localPath = in.readString();
        if(localPath == null){
            localPath = "";
        }
        sourceName = in.readString();
        if(sourceName == null){
            sourceName = "";
        }
    }

    /**
     * The Parcelable framework uses this static CREATOR field to rebuild beans and arrays of beans
     * from a Parcel.
     */
    public static final Creator<WidgetBean> CREATOR = new Creator<WidgetBean>() {
        @Override
        public WidgetBean createFromParcel(Parcel in) {
            return new WidgetBean(in);
        }

        @Override
        public WidgetBean[] newArray(int size) {
            return new WidgetBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the bean holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the Parcel layout that the Parcel constructor relies on.
        dest.writeString(traceId);
        dest.writeString(icon);
        dest.writeString(link);
        dest.writeString(displayName);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(localPath);
        dest.writeString(sourceName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName != null ? displayName : "";
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime != null ? endTime : "";
    }

    public void setIcon(String icon) {
        this.icon = icon != null ? icon : "";
    }

    public void setLink(String link) {
        this.link = link != null ? link : "";
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath != null ? localPath : "";
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName != null ? sourceName : "";
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime != null ? startTime : "";
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId != null ? traceId : "";
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field except icon.
        return "WidgetBean{" +
                "traceId=" + traceId +
                ", displayName=" + displayName +
                ", link=" + link +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", localPath=" + localPath +
                ", sourceName=" + sourceName +
                '}';
    }
}
