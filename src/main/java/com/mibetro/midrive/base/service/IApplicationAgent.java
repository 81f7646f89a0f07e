package com.mibetro.midrive.base.service;

import android.app.Application;
import android.content.res.Configuration;

/**
 * A part that runs with the application's lifecycle; named in the manifest meta-data
 * mibetro_application_agent_* and created through its static getInstance(Context).
 */
public abstract class IApplicationAgent {
    public abstract void onCreate(Application application);

    public abstract void onTerminate(Application application);

    public abstract void onLowMemory(Application application);

    public abstract void onTrimMemory(Application application, int level);

    public abstract void onConfigurationChanged(Application application, Configuration newConfig);
}
