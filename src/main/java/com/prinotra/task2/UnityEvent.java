/*
 * Holds event names for callbacks into Unity. Send builds the callback name by prefixing an event
 * with MethodHead. It then delivers the callback with UnitySendMessage to the object named
 * UnityPlayerNativeActivity.unityClassName. Several values differ from their field names, so the
 * string value is what Unity sees. For example, Searched sends "SearchCommander".
 */
package com.prinotra.task2;

import com.unity3d.player.UnityPlayer;

public class UnityEvent {
	/**
	 * This is used as a log tag rather than passed to Send.
	 */
	public static final String LifeCycle = "LifeCycle";
	public static final String PackageName = "PackageName";
	// Bluetooth Group
	public static final String eventLog = "EventLog";

	public static final String SetBluetoothEnable = "SetBluetoothEnable";
	// newProject
	public static final String StartStringEdit = "StartStringEdit";
	public static final String ExitStringEdit = "ExitStringEdit";
	// download
	public static final String ToastLog = "ToastMessage";

	public static final String StartStringDownload = "StartStringDownload";
	public static final String DownloadProgress = "DownloadProgress";

	public static final String DownloadBigData = "DownloadBigData";
	public static final String ExitStringDownload = "ExitStringDownload";
	public static final String StartPacketDownload = "StartPacketDownload";
	public static final String ExitPacketDownload = "ExitPacketDownload";
	public static final String LostConnection = "LostConnection";
	// open file
	public static final String NewFile = "NewFile";
	public static final String LoadFile = "LoadFile";
	public static final String ReadToAsync = "ReadToAsync";
	//scan
	public static final String Searched= "SearchCommander";
	//dialog
	public static final String OpenDialog ="OpenDialog";
	public static final String SaveDialog = "SaveDialog";
	
	//cm700
	public static final String FindedDevice = "SearchBluetooth";
	public static final String Connected = "ConnectBluetooth";

	//for edit pin
	public static final String ControllerInfo = "StartStringEdit1";
	/**
	 * Together with ControllerInfo, these reuse the StartStringEdit name with a numeric suffix.
	 * Send therefore produces onResultStartStringEdit1 to onResultStartStringEdit3.
	 */
	public static final String BaudrateInfo = "StartStringEdit2";
	public static final String JointInfo = "StartStringEdit3";
	public final static String MethodHead = "onResult";

	/**
	 * For example, Send(LostConnection, "") calls the method onResultLostConnection with an empty
	 * parameter.
	 */
	public static void Send(String method, String param) {
		UnityPlayer.UnitySendMessage(UnityPlayerNativeActivity.unityClassName, String.format("%s%s", MethodHead, method), param);
	}

}
