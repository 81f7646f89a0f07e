/*
 * A holder with public fields and three nested static classes, for hosts, view entries and H5
 * parameters. Nothing is validated, and only agreementVersion has a default (0), so every other
 * field is null until it is filled.
 */
package com.mibetro.midrive.app.model;

import java.util.List;

/**
 * 和服务器端交互的自定义参数
 */

public class AppConfigs {

    //用户协议版本号
    public int agreementVersion = 0;
    //APP允许的最小版本
    public String minVersion;
    //域名信息
    public Interfaces interfaces;
    //跳转页面list
    public List<ViewData> views;
    //H5页面参数
    public ParamList appParamList;

    /**
     * Being static and nested, this class can be instantiated without an enclosing AppConfigs
     * instance. Each host string is kept as received.
     */
    public static class Interfaces {
        public String host;
        public String backupHost;
        public String resourceHost;
        public String backupResourceHost;
    }

    public static class ViewData {
        public String name;
        public String url;
        public String icon;
        public String direction;
    }

    public static class ParamList {
        public String h5agreement;
        public String h5bbs;
        public String h5bbsCookieDomain;
        public String h5feedpage;
        public String h5feedhelper;
        public String h5mijiaconnecthelper;
        public String h5mijiaconnectsupport;
        public String h5parkmonitorhelper;
        public String h5chosenfeedlist;
    }
}
