/*
 * Stand-in for the Unity engine's player (not rebuilt here): a plain view that the activity shows,
 * with the members the app calls. UnitySendMessage logs each message under the tag "Unity" as
 * object.method(param), so that a run shows what the app told Unity.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String object, String method, String param) {
        Log.i("Unity", object + "." + method + "(" + param + ")");
    }

    public Bundle getSettings() { return settings; }

    public void init(int glesMode, boolean trueColor8888) { }

    public View getView() { return this; }

    /**
     * This is empty here, while Unity's own resume restarts the engine; in this stub no engine or
     * frames run.
     */
    public void resume() { }

    public void pause() { }

    public void quit() { }

    public void windowFocusChanged(boolean hasFocus) { }

    public void configurationChanged(Configuration newConfig) { }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) { return false; }
}
