/*
 * Application-wide state shared by the activities, including the Bluetooth connection, its
 * timeouts, activity references and a handler.
 */
package com.prinotra.task2;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.prinotra.sdk.Connection;

public class MyApp extends Application {

	public int writeTimeout = 0;
	public int readTimeout = 0;
	// Unity activities
	public static Activity appActivity = null;
	public Activity lanuncherActivity = null;
	public Activity viewActivity = null;
	// Bluetooth Connection
	public Connection connection = null;
	public boolean isConnected = false;

	// handler which copy data to unity thread
	public Handler handler;
	
	/**
	 * Static values that DirectlyLoadActivity fills before starting Unity.
	 */
	public static class DirectlyLoad
	{
		public static boolean NewOrOpen = false;
		public static String Path = null;
		public static String PackageName = null;
	}
}
