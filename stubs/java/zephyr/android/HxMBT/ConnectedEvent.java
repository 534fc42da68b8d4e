/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

/** Tells a ConnectListenerImpl that its source has connected. */
public class ConnectedEvent<T> {

    private final T source;

    public ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
