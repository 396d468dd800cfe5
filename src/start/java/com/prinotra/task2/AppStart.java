/*
 * Runs the app's startup paths in a JVM under Robolectric, both as a runnable entry point and as
 * the helpers that tests reuse to reach a running UnityPlayerNativeActivity.
 */
package com.prinotra.task2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: does Android's part under Robolectric. Without start.file it launches the app from the
 * manifest's launcher intent; with it, it hands the file to DirectlyLoadActivity as another app
 * would (extras "new" from start.new, "packageName" from start.packageName). It follows each
 * started activity until UnityPlayerNativeActivity is resumed, then closes it. The log, with the
 * messages to Unity, goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the activity that intent names and each one it starts, until the Unity player runs. */
    @SuppressWarnings("unchecked")
    public static ActivityController<UnityPlayerNativeActivity> follow(Intent intent) throws Exception {
        while (true) {
            // The intent must name an explicit component; an activity that starts nothing leaves
            // intent null, and this line then throws NullPointerException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume before it is inspected.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (type == UnityPlayerNativeActivity.class)
                return (ActivityController<UnityPlayerNativeActivity>) controller;
            // This is read before destroy, since the next started intent is recorded on this
            // activity's shadow.
            intent = shadowOf(controller.get()).getNextStartedActivity();
            controller.pause().stop().destroy();
        }
    }

    public static ActivityController<UnityPlayerNativeActivity> launch() throws Exception {
        // The launcher intent comes from the manifest; a package without one gives null, which
        // makes follow throw.
        return follow(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.prinotra.task2"));
    }

    public static Intent fileIntent(String path, boolean isNew, String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))
                .setClassName(RuntimeEnvironment.getApplication(), DirectlyLoadActivity.class.getName())
                .putExtra("new", isNew)
                .putExtra("packageName", packageName);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String file = System.getProperty("start.file");
        ActivityController<UnityPlayerNativeActivity> unity = file == null ? launch()
                : follow(fileIntent(file, Boolean.getBoolean("start.new"), System.getProperty("start.packageName")));
        // Takes the Unity activity down so the run ends with its pause, stop and destroy
        // callbacks.
        unity.pause().stop().destroy();
    }
}
