/*
 * Checks which messages Unity gets for a plain launch and for files that another app hands over.
 */
package com.prinotra.task2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void noFileWaiting() {
        // The pending path is static, so a file left by another test would otherwise be sent at
        // launch.
        MyApp.DirectlyLoad.Path = null;
    }

    @Test
    public void launchResumesUnity() throws Exception {
        AppStart.launch();
        assertEquals(Arrays.asList("LifeCycle(Resume)"), Harness.unity());
    }

    @Test
    public void newFileIsSentOnce() throws Exception {
        ActivityController<UnityPlayerNativeActivity> unity =
                AppStart.follow(AppStart.fileIntent("/sdcard/robot.tsk", true, "com.example.editor"));
        // The second resume adds only LifeCycle(Resume), so the new file is reported once.
        unity.pause().resume();
        assertEquals(Arrays.asList("PackageName(com.example.editor)", "NewFile(/sdcard/robot.tsk)",
                "LifeCycle(Resume)", "LifeCycle(Resume)"), Harness.unity());
    }

    @Test
    public void openFileSendsLoadFileAndNoUriSendsNone() throws Exception {
        AppStart.follow(AppStart.fileIntent("/sdcard/robot.tsk", false, "com.example.editor"));
        // An ACTION_VIEW intent without data must add only its LifeCycle(Resume) message.
        Intent noUri = new Intent(Intent.ACTION_VIEW).setClass(MyApp.appActivity, DirectlyLoadActivity.class);
        AppStart.follow(noUri);
        assertEquals(Arrays.asList("LoadFile(/sdcard/robot.tsk)", "LifeCycle(Resume)", "LifeCycle(Resume)"),
                Harness.unity());
    }
}
