/*
 * Maps a connection type to a new device backend: USB and FTDI each get a RufusController built
 * for that type, JNI gets a RoadRunnerJni, and every other value is logged as an error and yields
 * null.
 */
package com.alvedor.rufus;

import app.protocol.RufusController;

import app.roadrunner.RoadRunnerJni;

import app.download.FileLogger;

import app.rufus.control.RufusDevice;

import app.settings.DeviceConnection;

/**
 * Factory to get a new Core object, based on the config.
 */
public class CoreFactory {

	private static final String TAG = "a";

	static RufusDevice createCore(DeviceConnection.ConnectionType connectionType) {
		// A switch on a null enum throws NullPointerException, so null is turned into UNDEFINED
		// and handled by the default branch instead.
		if (connectionType == null) {
			connectionType = DeviceConnection.ConnectionType.UNDEFINED;
		}
		switch (connectionType) {
		case USB:
			FileLogger.info(TAG, "Creating a new instance of RufusUSB.");
			return new RufusController(DeviceConnection.ConnectionType.USB);
		case FTDI:
			FileLogger.info(TAG, "Creating a new instance of RufusUSB with FTDI.");
			return new RufusController(DeviceConnection.ConnectionType.FTDI);
		case JNI:
			FileLogger.info(TAG, "Creating a new instance of RufusJNI.");
			return new RoadRunnerJni();
		default:
			FileLogger.error(TAG, "Unknown configuration: " + connectionType);
		}
		return null;
	}

}
