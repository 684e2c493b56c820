/*
 * Counts activity lifecycle transitions in static fields so any code can ask whether the app is
 * visible or in the foreground, and remembers the most recently resumed activity. Visibility holds
 * while more starts than stops have been counted, foreground while more resumes than pauses; for
 * example, after two starts and one stop, started=2 > stopped=1, so isApplicationVisible returns
 * true.
 */
package com.norneza.wxy_smartcontrol;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks  {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private static Activity topActivity = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w("test", "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.w("test", "application is visible: " + (started > stopped));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only when the destroyed activity is still the recorded one, so an
        // activity resumed later is not forgotten.
        if(activity==topActivity){
            topActivity = null;
        }
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public static Activity getTopActivity(){
        return topActivity;
    }
}
