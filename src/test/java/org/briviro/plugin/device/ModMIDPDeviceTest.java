package org.briviro.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import com.a.a.bg.h;
import com.app.core.PluginManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalsalio.cmcc02.AppActivity;

/** ModMIDPDevice as the runtime loads it, opening connections for the MIDlet. */
@RunWith(RobolectricTestRunner.class)
public class ModMIDPDeviceTest {

    /** The MIDlet's thread asks for the response code while the main thread shows the billing. */
    private static String order(ModMIDPDevice device) throws Exception {
        // The order URL is answered from the billing result.
        h connection = (h) device.openConnection("http://10.0.0.172/bizcontrol/OrderSingleGame?id=1", 3, false);
        // getResponseCode waits for a billing answer that needs the main looper, so it runs on
        // another thread while this one idles the looper.
        FutureTask<Integer> code = new FutureTask<Integer>(connection::getResponseCode);
        new Thread(code).start();
        // The wait is capped at 5 s. get(0, ...) below then throws TimeoutException instead of
        // hanging.
        for (long end = System.currentTimeMillis() + 5000; !code.isDone() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        int responseCode = code.get(0, TimeUnit.SECONDS);
        String body = new String(connection.jz().readAllBytes(), "UTF-8");
        // Runs of NUL and CR become one space, so the body compares as a single line.
        return responseCode + body.replaceAll("[\\x00\\r]+", " ");
    }

    /** With the app's own raw/device: unpaid, then paid, then already activated. */
    @Test
    public void orderUrlAnswersEachBillingResult() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Cleared preferences drop any paid state stored by earlier runs.
        activity.getPreferences(0).edit().clear().commit();
        ModMIDPDevice device = PluginManager.get(ModMIDPDevice.class);
        assertEquals("500 hRet=1 status=0", order(device));
        // The result is reset to 2 in finally, which is the value the other tests expect.
        GameInterface.setTestResult(1);
        try {
            assertEquals("200 hRet=0 status=1300", order(device));
        } finally {
            GameInterface.setTestResult(2);
        }
        // With the result back to 2 this still answers 200, because the paid index was stored.
        assertEquals("200 hRet=0 status=1300", order(device));
        activity.quit();
    }

    @Test
    public void otherUrlOpensARealConnection() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes("UTF-8"));
            }
        });
        server.start();
        try {
            // No activity is started in this test, so the plug-in is loaded here.
            PluginManager.loadPlugins("org.briviro.plugin.device.ModMIDPDevice");
            h connection = (h) PluginManager.get(ModMIDPDevice.class)
                    .openConnection("http://localhost:" + server.getAddress().getPort() + "/x", 1, false);
            assertEquals(200, connection.getResponseCode());
            assertEquals("ok", new String(connection.jz().readAllBytes(), "UTF-8"));
            connection.close();
        } finally {
            server.stop(0);
        }
    }
}
