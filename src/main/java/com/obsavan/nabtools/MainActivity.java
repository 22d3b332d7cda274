/*
 * Shows a splash screen for at least three seconds, then has the Capacitor bridge serve the remote
 * site but stops its first load and shows a "checking" layout instead. A single background thread
 * sends a GET to the site, and the result is posted back to the UI thread. If the site is
 * reachable, the saved bridge layout is restored and the site is loaded; otherwise a no-internet
 * layout is shown whose retry button starts the check again. The fields are set in load() and read
 * by the check and by startBridge().
 */
package com.obsavan.nabtools;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    private static final String LIVE_SITE_URL = "https://tools.vendor.example/";
    private static final long MINIMUM_SPLASH_DURATION_MS = 3000L;

    private View bridgeLayout;
    private boolean bridgeStarted;
    private boolean connectivityCheckInProgress;
    private final ExecutorService connectivityExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final long launchStartedAt = SystemClock.uptimeMillis();
        final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // Keep the splash visible for at least the minimum duration.
        splashScreen.setKeepOnScreenCondition(
            () -> SystemClock.uptimeMillis() - launchStartedAt < MINIMUM_SPLASH_DURATION_MS
        );

        super.onCreate(savedInstanceState);
        // Does nothing while getBridge() is null; load() calls it again once the bridge exists.
        configureWebView();
    }

    @Override
    protected void load() {
        // The config is replaced before super.load() so the bridge is built pointing at the remote
        // URL, with navigation allowed only to that host.
        config = new CapConfig.Builder(this)
            .setServerUrl(LIVE_SITE_URL)
            .setHostname("tools.vendor.example")
            .setAllowNavigation(new String[] { "tools.vendor.example" })
            .create();

        super.load();
        bridgeStarted = true;
        configureWebView();

        final View content = findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            // The first child of the content view is kept here because showCheckingPage() replaces
            // the content view, and startBridge() needs this view to put the bridge back.
            bridgeLayout = ((ViewGroup) content).getChildAt(0);
        }

        // Hold off loading the site until connectivity has been verified.
        getBridge().getWebView().stopLoading();
        showCheckingPage();
        beginConnectivityCheck();
    }

    private void beginConnectivityCheck() {
        // Stops a second request when retry is tapped while a check is still pending; the flag is
        // read and written only on the UI thread.
        if (connectivityCheckInProgress) {
            return;
        }

        connectivityCheckInProgress = true;
        showCheckingPage();

        connectivityExecutor.execute(() -> {
            final boolean canReachLiveSite = canReachLiveSite();
            runOnUiThread(() -> {
                connectivityCheckInProgress = false;
                // The activity may have finished while the request ran, so no views are swapped
                // then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (canReachLiveSite) {
                    startBridge();
                } else {
                    showNoInternetPage();
                }
            });
        });
    }

    private void startBridge() {
        // Does nothing unless load() has run and found the bridge layout.
        if (bridgeStarted && getBridge() != null && bridgeLayout != null) {
            setContentView(bridgeLayout);
            configureWebView();
            // The current-time query makes each URL distinct, so every retry asks for a fresh
            // page.
            getBridge().getWebView().loadUrl(LIVE_SITE_URL + "?app_refresh=" + System.currentTimeMillis());
        }
    }

    private void configureWebView() {
        if (getBridge() == null) {
            return;
        }

        final WebView webView = getBridge().getWebView();
        final CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    private void showCheckingPage() {
        setContentView(R.layout.checking_connection);
    }

    private void showNoInternetPage() {
        setContentView(R.layout.no_internet);
        final Button retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(view -> beginConnectivityCheck());
    }

    private boolean canReachLiveSite() {
        HttpURLConnection connection = null;

        try {
            final URL url = new URL(LIVE_SITE_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "NAB-Tools-Android");

            final int responseCode = connection.getResponseCode();
            // A 2xx or 3xx final code counts as reachable, so 404 or 503 gives false, and a
            // 5-second connect or read timeout ends in the IOException branch.
            return responseCode >= 200 && responseCode < 400;
        } catch (IOException exception) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts any pending check; a result that still arrives is dropped by the
        // isFinishing()/isDestroyed() test.
        connectivityExecutor.shutdownNow();
        super.onDestroy();
    }
}
