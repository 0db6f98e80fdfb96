package com.galnonor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.joda.time.DateTime;

/**
 * This is the only activity of the app, it loads the webpage inside the app. It is able to refresh the site upon a
 * user request by swiping down. If there is no internet connection it redirects the user to an offline file stored
 * in the app.
 */
public class MainActivity extends Activity {

    private final String STANDBY_TIME_KEY = "time_key";
    private final String PREF_NAME = "Preferences";
    private final String URL = "https://www.app.example";

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.activity_main);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Must stay false at start so the page's own downward scrolling is not taken as a refresh
        // gesture.
        refreshLayout.setEnabled(false); //this will disable the swipe down refresh. this will be enabled later if there is a network error

        //enable site refresh by swiping down in the app
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always loads the start URL, not the current page, and turns swiping off
                // again until the next offline fallback.
                webView.loadUrl(URL);
                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(true);
            }
        });

        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);

        //add checks and error handling. if no internet --> redirect user. if bankid is to be opened --> open the bankid app
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The offline page is shown only when the device has no active network; errors
                // while connected leave the failed page in place and swipe refresh stays disabled.
                if (!isConnected(getApplicationContext())) {
                    webView.loadUrl("file:///android_asset/offline.html");
                    // Swipe refresh is enabled only on the offline page, so it is the way back to
                    // the live site once a connection returns.
                    refreshLayout.setEnabled(true);
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Offline handling below API 23, where only this form is called.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isConnected(getApplicationContext())) {
                    webView.loadUrl("file:///android_asset/offline.html");
                    refreshLayout.setEnabled(true);
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Same offline handling as onReceivedError, for HTTP error responses.
                if (!isConnected(getApplicationContext())) {
                    webView.loadUrl("file:///android_asset/offline.html");
                    refreshLayout.setEnabled(true);
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the indicator that a swipe's reload started.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideReturn = true;
                // Returning true for bankid links keeps the WebView from loading the scheme
                // itself; if the app is missing the exception is swallowed and nothing happens.
                // Every other URL returns false and loads in the WebView.
                if (url.startsWith("bankid")) { //open the bankid app
                    try {
                        Intent intent = new Intent();
                        intent.setPackage("com.bankid.bus");
                        // The literal ends in a space, so the URI passed to the BankID package
                        // ends in a space; keep it as is when editing the string.
                        final String BANKID_START_STRING = "bankid:///?redirect=null "; //note the space!
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(BANKID_START_STRING));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    overrideReturn = false;
                }
                return overrideReturn;
            }
        });

        //enable console logs from the webview
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("console", cmsg.message());
                // Returning true marks the message handled, so it is only logged under the
                // "console" tag.
                return true;
            }
        });

        //use graphics acceleration depending on os version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //append app identifier to the user agent
        String ua = webView.getSettings().getUserAgentString();
        // The suffix is appended to the default agent string, so the site can tell app traffic
        // apart.
        webView.getSettings().setUserAgentString(ua + " ExampleAndroidAppV1.4");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true); //local storage is enabled
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportMultipleWindows(true);

        //enable cookies
        CookieManager.getInstance().setAcceptCookie(true);
        webView.loadUrl(URL);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences();
        // With no stored time the default is now, so the difference is zero and a first resume
        // never reloads. 1800000 ms is 30 min (30 * 60 * 1000); the stored time is written in
        // onStop.
        long standbyTime = prefs.getLong(STANDBY_TIME_KEY, DateTime.now().getMillis());
        if (DateTime.now().getMillis() - standbyTime > 1800000) { //reload after 30 min in the background
            // Turns off the swipe gesture when reloading the live site after a long stay in the
            // background.
            refreshLayout.setEnabled(false);
            webView.loadUrl(URL);
        }
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        // Saves when the activity left the foreground, read back by onResume to decide on a
        // reload.
        edit.putLong(STANDBY_TIME_KEY, DateTime.now().getMillis());
        edit.apply();

        // Flush cookies on Lollipop or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Writes cookies to disk so the login survives if the process is killed in the
            // background.
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onBackPressed() {
        // Index 0 means no earlier page in the WebView history, and under the offline page lies
        // the page that failed, so back leaves the activity instead.
        if (webView.copyBackForwardList().getCurrentIndex() == 0
                || "file:///android_asset/offline.html".equals(webView.getUrl())) {
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }

    /***
     * Get network status, we want to check if the user has an active internet connection. This is called by WebViewClient
     * @param context context of this application
     * @return returns true if the user is connected to the network.
     */
    public static boolean isConnected(Context context) {
        boolean connected = false;
        // A null manager or no active network counts as not connected.
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = (activeNetwork != null && activeNetwork.isConnected());
        }
        return connected;
    }
}
