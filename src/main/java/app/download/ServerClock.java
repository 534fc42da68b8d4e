/*
 * Keeps a shifted clock. setOffset(t) stores t minus local time, so getCurrentTime then tracks t.
 * An offset of 0 means local time.
 */
package app.download;

public class ServerClock {
    private static long offset = 0;
    
    public static synchronized long getOffset() {
        return offset;
    }

    public static synchronized long getCurrentTime() {
        return System.currentTimeMillis() + offset;
    }

    public static synchronized void setOffset(long time) {
        offset = time - System.currentTimeMillis();
    }
}
