package com.mibetro.midrive.volley;

import com.android.volley.VolleyError;

/**
 * The host name of a request could not be resolved.
 */
public class UnknownHostError extends VolleyError {
    public UnknownHostError(Throwable cause) {
        super(cause);
    }
}
