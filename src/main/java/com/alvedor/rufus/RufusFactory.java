/*
 * Builds the driver object for a core connection type: JNI gives a RufusJNI, while FTDI and USB
 * both give a RufusUSB configured with that type. A null type is treated as UNDEFINED. UNDEFINED
 * and any other unmatched value are logged as an error and yield null, so callers must check the
 * result.
 */
package com.alvedor.rufus;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System;
import com.alvedor.rufus.jni.RufusJNI;
import com.alvedor.rufus.rufusdriver.api.IRufus;
import com.alvedor.rufus.rufusdriver.protocol.RufusUSB;

public class RufusFactory {
    private static final String TAG = RufusFactory.class.getSimpleName();

    static IRufus createRufusInstance(System.CoreConnectionType coreConnectionType) {
        IRufus rufusInstance = null;

        // Switching on a null enum reference throws NullPointerException, so null is mapped to
        // UNDEFINED first and ends up in the default branch.
        if (coreConnectionType == null) {
            coreConnectionType = System.CoreConnectionType.UNDEFINED;
        }

        switch (coreConnectionType) {
            case JNI:
                Log.i(TAG, "Creating a new instance of RufusJNI.");
                rufusInstance = new RufusJNI();
                break;
            case FTDI:
                Log.i(TAG, "Creating a new instance of RufusUSB with FTDI.");
                // FTDI and USB share the RufusUSB implementation and differ only in the connection
                // type passed to its constructor.
                rufusInstance = new RufusUSB(System.CoreConnectionType.FTDI);
                break;
            case USB:
                Log.i(TAG, "Creating a new instance of RufusUSB.");
                rufusInstance = new RufusUSB(System.CoreConnectionType.USB);
                break;
            // Reached by UNDEFINED and any unmatched value; rufusInstance stays null and is
            // returned as such.
            default:
                Log.e(TAG, "Unknown configuration: " + coreConnectionType);
                break;
        }
        return rufusInstance;
    }
}
