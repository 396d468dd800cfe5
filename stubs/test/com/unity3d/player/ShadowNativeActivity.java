/*
 * Stand-in for the Unity engine's native library under Robolectric: NativeActivity.onCreate
 * would load it, so this shadow's onCreate runs only Activity.onCreate.
 */
package com.unity3d.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Android's NativeActivity.onCreate also takes the window surface and input queue; this
        // shadow skips both.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(value = Activity.class, direct = true)
    interface ActivityReflector {
        void onCreate(Bundle savedInstanceState);
    }
}
