package com.mibetro.midrive.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cookie to set for a web page before it loads: name=value for url, with its domain and path.
 * The five string fields cross the Parcel in one fixed order shared by writeToParcel and the
 * Parcel constructor.
 */
public class WebViewCookie implements Parcelable {

    private String url;
    private String name;
    private String value;
    private String domain;
    private String path;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public WebViewCookie() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: url, name, value, domain, path.
     */
    protected WebViewCookie(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        this.value = in.readString();
        this.domain = in.readString();
        this.path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeString(this.domain);
        dest.writeString(this.path);
    }

    public static final Creator<WebViewCookie> CREATOR = new Creator<WebViewCookie>() {
        @Override
        public WebViewCookie createFromParcel(Parcel source) {
            return new WebViewCookie(source);
        }

        @Override
        public WebViewCookie[] newArray(int size) {
            return new WebViewCookie[size];
        }
    };
}
