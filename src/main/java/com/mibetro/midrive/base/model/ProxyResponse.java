/*
 * Plain holder for a response with a head object and a body kept as an unparsed string, reachable
 * both as public fields and through getters and setters.
 */
package com.mibetro.midrive.base.model;

public class ProxyResponse {
    public ProxyResponseHead head;
    public String responseBody;

    public ProxyResponseHead getHead() {
        return head;
    }

    public void setHead(ProxyResponseHead head) {
        this.head = head;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
