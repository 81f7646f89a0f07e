/*
 * Thin static facade over the Umeng MobclickAgent: it turns on uncaught-exception capture and
 * forwards page start/end and context resume/pause events unchanged.
 */
package com.mibetro.analytics.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UmengAnalytics {

  public static void enableCrashReporting() {
    MobclickAgent.setCatchUncaughtExceptions(true);
  }

  public static void pageStart(String name) {
    MobclickAgent.onPageStart(name);
  }

  public static void resume(Context context) {
    MobclickAgent.onResume(context);
  }

  public static void pageEnd(String name) {
    MobclickAgent.onPageEnd(name);
  }

  public static void pause(Context context) {
    MobclickAgent.onPause(context);
  }
}
