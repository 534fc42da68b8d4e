package com.alvedor.rufus;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvedor.rufus.common.TimeChangedReceiver;

import app.logging.CrashHandler;
import app.prefs.SettingsStore;
import app.io.PreferencesException;
import app.registry.RufusRegistry;
import app.rufus.control.RufusDevice;
import app.settings.DeviceConnection;
import app.download.FileLogger;

import java.util.Observable;
import java.util.Observer;

/*
 * This class is where Application wide variables are initialized, i.e. everything that must be loaded every time the
 * application starts.
 */
public class RufusApp extends Application {

	// TAG for logging purposes
	private final String tag = RufusApp.class.getSimpleName();

	// Receive time changes
	private BroadcastReceiver timeChangedReceiver;

	// Currently connected Rufus
	private DeviceConnection core;

	// Backend of Currently connected Rufus
	private RufusDevice coreBackend;

	// The instance that will be used to handle the crashes
	private CrashHandler crashHandler;

	/**
	 * Listener for the connection type changes.
	 */
	private void registerCoreObserver() {
		// The observer keeps its own copy of the last seen connection type. It reacts only when
		// the type really changes, not on every notification.
		this.core.addObserver(new Observer() {
			DeviceConnection.ConnectionType connectionType = core.getConnectionType();

			@Override
			public void update(Observable arg0, Object arg1) {
				if (connectionType != core.getConnectionType()) {
					connectionType = core.getConnectionType();
					// If the connection type changes, create a new instance of Core.
					FileLogger.info(tag, "Core connection type changed to " + connectionType);
					if (RufusRegistry.getInstance().getSession() != null && RufusRegistry.getInstance().getSession().closeAccessory()) {
					}
					// Replaces the registry session with a new backend for the new type.
					// CoreFactory returns null for an unknown type, so the session can become
					// null.
					RufusDevice backend = CoreFactory.createCore(connectionType);
					RufusRegistry.getInstance().setSession(backend);
				}
			}
		});
	}

	private void createTimeReceiver() {
		this.timeChangedReceiver = new TimeChangedReceiver();
	}

	private void loadCore() {
		this.core = DeviceConnection.create();
	}

	private void createBackend() {
		this.coreBackend = CoreFactory.createCore(this.core.getConnectionType());
	}

	/**
	 * A saved connection type takes precedence. A new DeviceConnection is created only when none
	 * is saved or loading it failed.
	 */
	private void initCore() {
		if (!loadSavedCore()) {
			loadCore();
		}
	}

	/**
	 * Reads the current default handler before setUncaughtHandler replaces it. Swapping the order
	 * would hand CrashHandler itself as the previous handler.
	 */
	private void installCrashHandler() {
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.crashHandler = new CrashHandler(defaultHandler);
	}

	/*
	 * Read in the connection type from the settings.
	 */
	private boolean loadSavedCore() {
		SettingsStore sprefs = new SettingsStore(this);
		if (!sprefs.hasSavedConnectionType()) {
			return false;
		}
		try {
			// A load failure is logged and reported as false, so initCore falls back to a fresh
			// connection.
			this.core = sprefs.loadSettings(true);
			return true;
		} catch (PreferencesException e) {
			FileLogger.error(this.tag, "Failed to load System preferences: " + e.getMessage());
		}
		return false;
	}

	private void registerTimeReceiver() {
		// Report to OS that this app can handle time changes
		IntentFilter itf = new IntentFilter();
		itf.addAction(Intent.ACTION_TIME_CHANGED);
		registerReceiver(this.timeChangedReceiver, itf);
	}

	private void attachBackend() {
		RufusRegistry.getInstance().setSession(this.coreBackend);
	}

	/*
	 * Set the initial instance of Core in the registry.
	 */
	private void attachCore() {
		RufusRegistry.getInstance().setConnection(this.core);
	}

	/*
	 * Set the handler for crashes
	 */
	private void setUncaughtHandler() {
		Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
	}

	/**
	 * Order matters. Crash handling comes first, so failures during setup reach it. core must
	 * exist before the observer, the registry and the backend use it. The receiver is created
	 * before it is registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Create handler for crashes
		installCrashHandler();
		setUncaughtHandler();

		// Initialize classes
		initCore();
		registerCoreObserver();
		attachCore();

		// Create backend of the connection used
		createBackend();
		attachBackend();

		// Create time changed receiver
		createTimeReceiver();
		registerTimeReceiver();
	}
}
