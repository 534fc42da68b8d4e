/*
 * Maps a configuration string to a driver implementation. "rufus_jni" yields a RufusJNI,
 * "rufus_usb" or "default" yields a RufusUSB, and any other value is logged as an error and yields
 * null.
 */
package com.alvedor.rufus.rufusdriver.api;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.jni.RufusJNI;
import com.alvedor.rufus.rufusdriver.protocol.RufusUSB;

public class RufusFactory {

    static IRufus createRufusInstance(String configuration) {

        IRufus rufusHandle = null;

        // equals is called on the argument itself, so a null configuration throws
        // NullPointerException instead of reaching the error branch.
        if (configuration.equals("rufus_jni")) {
            Log.i("RufusFactory", "Creating a new instance of RufusJNI.");
            rufusHandle = new RufusJNI();
        }
        else if (configuration.equals("rufus_usb") || configuration.equals("default")) {
            Log.i("RufusFactory", "Creating a new instance of RufusUSB.");
            rufusHandle = new RufusUSB();
        }
        else {
            Log.e("RufusFactory", "Unknown configuration: " + configuration);
        }

        return rufusHandle;
    }
}
