/*
 * Reads the launching intent's data URI and extras into the static fields of MyApp.DirectlyLoad,
 * then opens UnityPlayerProxyActivity without a transition and finishes itself. The Unity side can
 * read those fields later to decide whether to create or open a file. Any exception during this
 * hand-off is only printed, and the activity still closes. The other lifecycle methods just log
 * under the LifeCycle tag.
 */
package com.prinotra.task2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Parcing uri and start unity activity after parsing
 *
 *
 */
public class DirectlyLoadActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                try{
                	final Intent myIntent = getIntent();
					 
					final Uri uri = myIntent.getData();
					
					// With no data URI the static fields keep their earlier values, and Unity is
					// still launched.
					if(uri!=null) // uri에 값이 비어있지 않다면
					{
						// An absent "new" extra reads as false.
						MyApp.DirectlyLoad.NewOrOpen = myIntent.getBooleanExtra("new", false);
						MyApp.DirectlyLoad.PackageName = myIntent.getStringExtra("packageName");
						MyApp.DirectlyLoad.Path = uri.getPath();
						
						Log.w("FILE", "Set Direct Load Info! : "+MyApp.DirectlyLoad.NewOrOpen+" : "+MyApp.DirectlyLoad.PackageName+" : "+MyApp.DirectlyLoad.Path);
					}
                	
                	final Intent intent = new Intent(DirectlyLoadActivity.this, UnityPlayerProxyActivity.class);
                	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	startActivity(intent);                	
                }catch(Exception ex)
                {
                	ex.printStackTrace();
                }finally
                {
                	// Finishing in finally closes this activity even when the launch throws.
                	finish();
                }
        // Still runs after finish(), which only schedules teardown.
        Log.i(UnityEvent.LifeCycle, "onCreate Directly");
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(UnityEvent.LifeCycle, "  onStart Directly");
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(UnityEvent.LifeCycle, "    onResume Directly");
    }
    @Override
    protected void onPause() {
        super.onPause();
        
        Log.i(UnityEvent.LifeCycle, "    onPause Directly");
    }
    @Override
    protected void onStop() {
        super.onStop();
        
        Log.i(UnityEvent.LifeCycle, "  onStop Directly");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(UnityEvent.LifeCycle, "onDestroy Directly");
    }
}
