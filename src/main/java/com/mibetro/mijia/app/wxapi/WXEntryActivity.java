package com.mibetro.mijia.app.wxapi;

import com.mibetro.midrive.share.activity.WXShareActivity;

/**
 * 微信分享相关
 */
public class WXEntryActivity extends WXShareActivity {

}
