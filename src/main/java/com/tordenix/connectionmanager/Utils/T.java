/*
 * Holds the app's fixed names, server addresses and network timeouts.
 */
package com.tordenix.connectionmanager.Utils;

/**
 * Constants of the application. The four server URLs share one base, read from the system
 * property "connectionmanager.server" so that a run or a test can point the app at another server.
 */
public class T {
	/** The hotspot network the application manages, as a normalized SSID. */
	public static final String WIFI_NAME = "Zebra";
	/** The profile name used by older versions, in the quoted form Android stores SSIDs in. */
	public static final String WIFI_NAME_OBSOLETE = "\"Zebra Free\"";
	/**
	 * Log tag for every LogHelper message.
	 */
	public static final String DEBUG_MESSAGE = "ConnectionManager";

	/**
	 * Read once, when T is first loaded, so the property must be set before any of these constants
	 * is used.
	 */
	private static final String SERVER = System.getProperty("connectionmanager.server", "http://localhost:8080");
	/** Status page of the hotspot gateway. */
	public static final String CONNECT_URL = SERVER + "/gateway/status";
	public static final String CREDENTIAL_URL = SERVER + "/settings";
	public static final String TEXTS_URL = SERVER + "/texts";
	public static final String COORDINATES_ZIP_URL = SERVER + "/coordinates.zip";

	/** Timeouts in milliseconds. */
	public static final int timeoutSocket = 20000;
	/**
	 * 10 s to connect, against 20 s for the socket above.
	 */
	public static final int timeoutConnection = 10000;
}
