/*
 * Declares methods only; nothing here says what the int results mean or in which order calls must
 * come. The preference methods follow one pattern in each scope: read all as Properties, read one
 * key as a String, and write all or one key, with each write returning an int.
 */
package com.valtarex.lib.interfaces;

import java.awt.Window;
import java.util.Properties;

/**
 * What a viewer plug-in offers its host viewer: sessions on target devices, power control,
 * viewer preferences at three scopes, KVM key sequences and event reports.
 */
public interface InterfaceViewer3
{
	public int init(Properties configProperties);

	public void destroy();

	/**
	 * Returns a SessionStatus object, which carries the connection details alongside its own
	 * status code.
	 */
	public SessionStatus startSession(String szTargetId, int nAdsapConnectionMode);

	public int getPowerState(String szTargetId);

	public int powerOn(String szTargetId);

	public int powerOff(String szTargetId);

	public int powerCycle(String szTargetId);

	public void registerWindow(Window window, String szTitle, int nType);

	public int logEvent(int nEventId, String[] aszParams);

	public Properties getGlobalPreferences();

	public String getGlobalPreference(String szKey);

	public int setGlobalPreferences(Properties preferences);

	public int setGlobalPreference(String szKey, String szValue);

	public Properties getUserPreferences();

	public String getUserPreference(String szKey);

	public int setUserPreferences(Properties preferences);

	public int setUserPreference(String szKey, String szValue);

	/**
	 * The device scope repeats the user-scope calls, with the target id as an extra first
	 * argument.
	 */
	public Properties getUserDevicePreferences(String szTargetId);

	public String getUserDevicePreference(String szTargetId, String szKey);

	public int setUserDevicePreferences(String szTargetId, Properties preferences);

	public int setUserDevicePreference(String szTargetId, String szKey, String szValue);

	public String getDeviceKVMSequence(String szTargetId, String szKey);
}
