/*
 * Exercises two services that the engine takes from the Java side once the app's service runs. The
 * first is an HTTP POST made through ChttpRequest against a local HTTP server; the second is the
 * SIP password kept in secure storage. The first test reads the returned ChttpResource's status
 * and body by reflection, and the second checks where and in what form the password is stored.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import android.content.Context;

import com.ixsarix.uniphone.jni.ChttpRequest;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wrappers.ChttpRequestContainer;
import com.ixsarix.uniphone.wrappers.ChttpResource;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Services the engine asks the Java side for: HTTP requests and the stored SIP password. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    @Test
    public void httpPostOfTheEngineReachesTheServer() throws Exception {
        AppHost.startService();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xcap", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The handler answers 201 with the request body prefixed by "got ", so a reply of "got
            // buddies" proves the body arrived.
            byte[] reply = ("got " + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            ChttpResource resource = ChttpRequest.httpPost(new ChttpRequestContainer(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/xcap", "buddies", "", ""));
            assertEquals(201, (int) ReflectionHelpers.getField(resource, "m_nStatusCode"));
            // The handler adds no newline, so the trailing one comes from how the client sends or
            // reads the text.
            assertEquals("got buddies\n", ReflectionHelpers.getField(resource, "m_sBody"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sipPasswordIsStoredEncryptedWithSecureStorage() {
        AppHost.startService();
        flags.set("us_bUseSecureStorageforPasswords", true);
        Csettings.setSipPassword("s3cret");
        assertEquals("s3cret", Csettings.getSipPassword());
        // The value sits in the separate secure_preferences file and must not hold the plain text,
        // and the default preferences keep no copy of it.
        String stored = AppHost.app().getSharedPreferences("secure_preferences", Context.MODE_PRIVATE)
                .getString("settings_sip_credentials_password", null);
        assertFalse(stored.contains("s3cret"));
        assertNull(AppHost.prefs().getString("settings_sip_credentials_password", null));
    }
}
