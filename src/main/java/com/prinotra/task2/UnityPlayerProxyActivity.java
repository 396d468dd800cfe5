/*
 * Builds a fresh intent, so the launching intent's data and extras never reach
 * UnityPlayerNativeActivity; finish() keeps this activity off the back stack.
 */
package com.prinotra.task2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: starts the Unity player activity and finishes.
 */
public class UnityPlayerProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, UnityPlayerNativeActivity.class));
        finish();
    }
}
