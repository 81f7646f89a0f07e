/*
 * Stand-in for com.amap.api.services.help.InputtipsQuery of the AMap search SDK, which is not
 * served: the text typed so far and the city to look in first (empty or null: the whole country).
 */
package com.amap.api.services.help;

public class InputtipsQuery {
    private String keyword;
    private String city;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getCity() {
        return city;
    }
}
