/*
 * Robolectric tests drive MainActivity against a local HTTP server that the tests control through
 * two fields: the status it replies with and a one-permit semaphore that can hold a request in
 * flight. The constructor starts that server and publishes its address as the live.site property,
 * which RunApp uses to reroute https traffic to it. The handler counts each request, waits on the
 * gate, then either replies with the status or, when the status is 0, closes without sending any
 * response.
 */
package com.obsavan.nabtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Port 0 lets the system pick a free port, so the real port is read back from getAddress().
     */
    private final HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Semaphore gate = new Semaphore(1);
    /**
     * Volatile because the server thread reads these fields while the test thread sets them.
     */
    private volatile int status = 200;
    private volatile int requests;

    public MainActivityTest() throws Exception {
        site.createContext("/", exchange -> {
            requests++;
            // Acquiring and releasing at once holds the handler only while a test owns the permit,
            // and it never keeps the permit itself.
            gate.acquireUninterruptibly();
            gate.release();
            if (status > 0) {
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        site.start();
        System.setProperty("live.site", "http://127.0.0.1:" + site.getAddress().getPort());
    }

    @Test
    public void splashStaysThreeSecondsThenReachableSiteOpensInConfiguredBridge() throws Exception {
        final MainActivity activity = RunApp.start().get();
        final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // At 2900 ms a pre-draw listener still cancels drawing, so the splash stays up; 100 ms
        // later drawing is no longer cancelled.
        SystemClock.sleep(2900);
        assertTrue(observer.dispatchOnPreDraw());
        SystemClock.sleep(100);
        assertFalse(observer.dispatchOnPreDraw());

        assertTrue(RunApp.awaitCheck(activity).matches("https://tools.vendor.example/\\?app_refresh=\\d+"));
        assertEquals("https://tools.vendor.example/", activity.getBridge().getServerUrl());
        assertEquals("tools.vendor.example", activity.getBridge().getConfig().getAllowNavigation()[0]);
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void offlineSiteShowsNoInternetPageWhoseRetryChecksOnceAtATimeUntilDestroyed() throws Exception {
        // With status 0 the request gets no status line, so the reachability check fails and the
        // offline page appears.
        status = 0;
        final ActivityController<MainActivity> app = RunApp.start();
        assertTrue(RunApp.awaitCheck(app.get()).startsWith("No internet"));

        status = 500;
        requests = 0;
        // The held gate keeps the first request blocked, so both clicks land while "Checking" is
        // on screen; one request after the pause shows that the second click started no second
        // check.
        gate.acquire();
        final View retry = app.get().findViewById(R.id.retry_button);
        retry.performClick();
        retry.performClick();
        assertTrue(RunApp.screen(app.get()).startsWith("Checking"));
        gate.release();
        assertTrue(RunApp.awaitCheck(app.get()).startsWith("No internet"));
        Thread.sleep(500);
        assertEquals(1, requests);

        // The request is blocked while the activity is destroyed; after release and idling, the
        // screen still reads "Checking", so the late result is not applied.
        gate.acquire();
        retry.performClick();
        app.pause().stop().destroy();
        gate.release();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(RunApp.screen(app.get()).startsWith("Checking"));
    }
}
