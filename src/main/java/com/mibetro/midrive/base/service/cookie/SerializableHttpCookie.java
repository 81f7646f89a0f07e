/*
 * Wraps a java.net.HttpCookie, which is not Serializable itself, so it can pass through Java
 * serialization. writeObject writes the cookie's fields one by one, and readObject reads them back
 * in the same order into a new cookie. getCookie returns that restored copy after deserialization,
 * and the wrapped cookie otherwise.
 */
package com.mibetro.midrive.base.service.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableHttpCookie implements Serializable {
    /**
     * Fixed so that stored data stays readable; any change to the field sequence in writeObject
     * and readObject makes earlier stored data unreadable.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    private transient HttpCookie restoredCookie;

    /**
     * This field is final and transient, so it is null on a deserialized instance; restoredCookie
     * takes its place there.
     */
    private final transient HttpCookie cookie;

    public SerializableHttpCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;
        if (restoredCookie != null) {
            bestCookie = restoredCookie;
        }

        return bestCookie;
    }

    /**
     * The cookie must be non-null here. The write order must match readObject exactly, since the
     * fields carry no names in the stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        // maxAge is a long and goes through writeLong/readLong, not writeObject.
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        // HttpCookie's constructor validates the name, so an invalid stored name makes
        // deserialization throw.
        restoredCookie = new HttpCookie(name, value);
        restoredCookie.setComment((String) in.readObject());
        restoredCookie.setCommentURL((String) in.readObject());
        restoredCookie.setDomain((String) in.readObject());
        restoredCookie.setMaxAge(in.readLong());
        restoredCookie.setPath((String) in.readObject());
        restoredCookie.setPortlist((String) in.readObject());
        restoredCookie.setVersion(in.readInt());
        restoredCookie.setSecure(in.readBoolean());
        restoredCookie.setDiscard(in.readBoolean());
    }
}
