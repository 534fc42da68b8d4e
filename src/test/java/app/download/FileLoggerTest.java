package app.download;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesInfoAndAboveToLogcatFileWithServerTime() throws Exception {
        FileLogger.close(); // one logger per process: an earlier test (debug output on) may have left it open elsewhere
        ServerClock.setOffset(System.currentTimeMillis() + 3_600_000L);
        FileLogger.open(tmp.getRoot().getPath());
        FileLogger.debug("T", "hidden");
        FileLogger.info("T", "shown");
        FileLogger.error("T", "failed", new IllegalStateException("x"));
        FileLogger.close();
        ServerClock.setOffset(System.currentTimeMillis());

        String[] lines = new String(Files.readAllBytes(new File(tmp.getRoot(), "logcat.txt").toPath())).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(" T(I): shown"));
        assertTrue(lines[1].endsWith(" T(E): failed [java.lang.IllegalStateException: x]"));
        long stamp = Long.parseLong(lines[0].substring(0, lines[0].indexOf(' ')));
        assertTrue(stamp - System.currentTimeMillis() > 3_500_000L);
        assertFalse(FileLogger.isOpen());
    }
}
