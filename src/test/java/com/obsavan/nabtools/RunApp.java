/*
 * Test helper that boots MainActivity under Robolectric and turns its view tree into text for
 * assertions and for a printable run. A static block installs a JVM-wide URL handler factory, and
 * a shadow stubs ServiceWorkerController where it is applied. The helper methods are meant to run
 * in order: start builds the activity, awaitCheck waits out the "Checking" state, and screen
 * reports what is shown.
 */
package com.obsavan.nabtools;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app and prints its screen. Stands in for the phone's WebView; sends https to live.site if set. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    static {
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) && System.getProperty("live.site") != null
            ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL(System.getProperty("live.site") + url.getFile()).openConnection();
                }
            } : null);
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The stub returns no service worker settings and discards any client it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static ActivityController<MainActivity> start() {
        // Registers a fake current WebView package named com.android.webview at version 120 before
        // setup() creates, starts and resumes the activity.
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String awaitCheck(MainActivity activity) throws InterruptedException {
        // Polls up to 600 times at 20 ms each, about 12 s in all, idling the main looper so posted
        // work runs; the screen is returned even if it still reads "Checking".
        for (int i = 0; i < 600 && screen(activity).startsWith("Checking"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return screen(activity);
    }

    static String screen(MainActivity activity) {
        return screen((View) activity.findViewById(android.R.id.content));
    }

    private static String screen(View view) {
        // A depth-first walk: a WebView contributes its last loaded URL with no newline, and a
        // TextView contributes its text followed by a newline. A TextView "Checking" followed by a
        // WebView therefore gives "Checking\n" plus the URL.
        String shown = view instanceof WebView ? Shadows.shadowOf((WebView) view).getLastLoadedUrl()
            : view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += screen(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }

    @Test
    public void run() throws Exception {
        System.out.println(awaitCheck(start().get()));
    }
}
