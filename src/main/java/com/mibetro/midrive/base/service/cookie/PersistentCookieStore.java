package com.mibetro.midrive.base.service.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cookies of the cloud client, kept in memory and in shared preferences across starts. While
 * disabled it neither takes nor hands out cookies.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS = "cookie_store";
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;
    private boolean disabled;

    public PersistentCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            HttpCookie cookie = decode((String) entry.getValue());
            if (cookie != null && !cookie.hasExpired()) {
                store.add(URI.create(entry.getKey().substring(0, entry.getKey().indexOf('|'))), cookie);
            }
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        if (disabled) {
            return;
        }
        store.add(uri, cookie);
        // Port and path are not part of the key, so a later cookie with the same name for the same
        // scheme and host replaces the saved one. If encode returns null, putString with null
        // removes the key, and the cookie lives in memory only.
        String key = uri.getScheme() + "://" + uri.getHost() + "|" + cookie.getName();
        prefs.edit().putString(key, encode(cookie)).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // Returns a new empty list while disabled, so no cookies are handed out for any URI.
        return disabled ? new ArrayList<HttpCookie>() : store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        if (uri != null) {
            prefs.edit().remove(uri.getScheme() + "://" + uri.getHost() + "|" + cookie.getName()).apply();
        }
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // clear empties the whole cookie_store preferences file, which this class fills only with
        // cookie entries.
        prefs.edit().clear().apply();
        return store.removeAll();
    }

    /**
     * Any serialization failure yields null instead of throwing.
     */
    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An unreadable or undecodable entry yields null, and the constructor skips it.
     */
    private static HttpCookie decode(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        } catch (Exception e) {
            return null;
        }
    }
}
