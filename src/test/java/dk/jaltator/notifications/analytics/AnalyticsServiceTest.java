/*
 * These tests call AnalyticsService.sendEvent against the Robolectric application and wait for its
 * callback. The analytics URL comes from the application's meta-data, which the test edits
 * directly. With the key removed the call must fail; pointed at a local server that answers 500,
 * it must also fail.
 */
package dk.jaltator.notifications.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics event fails without the URL setting and on an answer that is not 2xx. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    private static final String SETTING = "dk.jaltator.notifications.ANALYTICS_URL";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private String send() throws InterruptedException {
        // Each callback adds one word to the queue, so each send gives one result to wait for.
        new AnalyticsService().sendEvent(app, "ANDROID", "n-1", "i-1", new AnalyticsService.AnalyticsCallback() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onFailure() { results.add("failure"); }
        });
        // This waits up to 5 seconds; if no callback came, the result is null and fails the
        // assert.
        return results.poll(5, TimeUnit.SECONDS);
    }

    private Bundle metaData() {
        // Robolectric's mutable package info lets the test change the meta-data that the service
        // reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    @Test
    public void failsWithoutSettingAndOnServerError() throws Exception {
        metaData().remove(SETTING);
        assertEquals("failure", send());

        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            // A 500 status with length -1 sends no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            metaData().putString(SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/events");
            assertEquals("failure", send());
        } finally {
            // The server is stopped in finally so its port is released even if the assert fails.
            server.stop(0);
        }
    }
}
