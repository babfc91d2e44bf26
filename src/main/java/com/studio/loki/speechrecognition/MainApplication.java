/*
 * Application subclass that adds nothing to the default startup.
 */
package com.studio.loki.speechrecognition;

import android.app.Application;

public final class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
