/*
 * Receives events as plain messages, as numbers or JSON objects tagged with an event key, or as
 * failure messages.
 */
package com.mibetro.midrive.base.service.callback;

import org.json.JSONObject;

public interface EventListener {

    void onMessage(String value);

    void onNumber(String eventKey, double value);

    void onJson(String eventKey, JSONObject jsonObject);

    void onFailure(String message);
}
