package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.os.AsyncTask;
import app.network.LoginTask;
import app.prefs.UserLoginStore;
import app.registry.RufusRegistry;
import app.settings.ItemMap;
import cache.LoginCache;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the login rests on: the password encryption, guest and offline logins, the login cache. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Test
    public void passwordEncryptionDecryptsWithTheServersKeyAndIv() throws Exception {
        for (String key : new String[] {"k16bytes-k16byte", "k24bytes-k24bytes-k24byt", "k32bytes-k32bytes-k32bytes-k32by"}) {
            String[] values = LoginTask.encryptPassword("pässword", key).split(",");
            byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                bytes[i] = (byte) Integer.parseInt(values[i]);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("appivwith16bytes".getBytes(StandardCharsets.UTF_8)));
            assertEquals("pässword", new String(cipher.doFinal(bytes)));
        }
        assertEquals("", LoginTask.encryptPassword("password", "short key"));
    }

    @Test
    public void guestNeedsNoServerAndOfflineLoginChecksTheCache() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("app.connectUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/connect.php");
        }
        ItemMap cache = new ItemMap();
        ItemMap.Item cached = new ItemMap.Item();
        cached.setUserId(101);
        cached.setUserName("runner@example.com");
        cached.setPassword("rufus-run");
        cache.put("runner@example.com", cached);

        LoginTask.LoginResult guest = login(cache, "Gast", "");
        assertTrue(guest.isLoggedIn());
        assertEquals(0, guest.getUserId());
        LoginTask.LoginResult offline = login(cache, "runner@example.com", "rufus-run");
        assertTrue(offline.isLoggedIn());
        assertEquals(101, offline.getUserId());
        assertNull(offline.getSessionId());
        assertEquals("Login or password incorrect. Try online login.", login(cache, "runner@example.com", "wrong").getErrorMessage());
        assertEquals("User not in cache. Try online login.", login(cache, "other@example.com", "rufus-run").getErrorMessage());
    }

    @Test
    public void loginCacheKeepsTheEntriesAcrossAStart() throws Exception {
        ItemMap memory = RufusRegistry.getInstance().getConnection().getUserLoginCache();
        ItemMap.Item entry = new ItemMap.Item();
        entry.setUserId(101);
        entry.setUserName("runner@example.com");
        entry.setPassword("rufus-run");
        memory.put("runner@example.com", entry);
        LoginCache cache = new LoginCache(RuntimeEnvironment.getApplication());
        cache.close();

        ItemMap stored = new UserLoginStore(RuntimeEnvironment.getApplication()).loadUserCache(false);
        assertEquals(101, stored.get("runner@example.com").getUserId());
        assertEquals("rufus-run", stored.get("runner@example.com").getPassword());
        memory.clear();
        cache.open();
        assertEquals("rufus-run", memory.get("runner@example.com").getPassword());
    }

    private static LoginTask.LoginResult login(ItemMap cache, String user, String password) throws Exception {
        return new LoginTask(cache, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user, password).get();
    }
}
