/*
 * Takes an event listener and receives invocations carrying an event key, a body string and a
 * callback id.
 */
package com.mibetro.midrive.base.service.callback;

public interface WebBridge {

    void onInit();

    void setListener(EventListener listener);

    void invoke(String eventKey, String bodyString, String callbackId);
}
