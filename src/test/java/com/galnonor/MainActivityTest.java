/*
 * Drives MainActivity inside Robolectric and checks how its WebView behaves: what loads at start,
 * the offline fallback after load errors, pull-to-refresh, bankid hand-off, console logging, the
 * reload on resume after a long absence, and back navigation. Before each test, start() builds a
 * fresh resumed activity and caches its views, the WebView shadow and the WebViewClient the
 * activity installed. Tests call those client callbacks directly instead of loading real pages.
 * awayFor fixes the Joda clock, and resetClock frees it again after each test.
 */
package com.galnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Root of the site; pull-to-refresh, the reload on resume and the first load all return here.
     */
    private static final String URL = "https://www.app.example";
    private static final String OFFLINE = "file:///android_asset/offline.html";
    /**
     * A second in-site page, so a reload back to URL can be told apart from staying put.
     */
    private static final String PAGE = URL + "/page";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private SwipeRefreshLayout refreshLayout;
    private WebViewClient client;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        refreshLayout = activity.findViewById(R.id.swipe_refresh_layout);
        client = web.getWebViewClient();
    }

    @After
    public void resetClock() {
        // DateTimeUtils is static, so without this a clock fixed by awayFor would stay frozen for
        // later tests in the same JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void startLoadsTheSiteWithTheAppUserAgent() {
        assertEquals(URL, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ExampleAndroidAppV1.4"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(refreshLayout.isEnabled());
    }

    @Test
    public void loadErrorsWhileOfflineShowTheOfflinePage() {
        goOffline();
        assertEquals(OFFLINE, web.getLastLoadedUrl());
        assertTrue(refreshLayout.isEnabled());

        // The layout is disabled first, so the assertion below proves that the HTTP error itself
        // enabled it again; the null request and response show the handler must accept nulls.
        webView.loadUrl(URL);
        refreshLayout.setEnabled(false);
        client.onReceivedHttpError(webView, null, null);
        assertEquals(OFFLINE, web.getLastLoadedUrl());
        assertTrue(refreshLayout.isEnabled());

        // The activity then sees API 22 while the older four-argument onReceivedError overload is
        // called.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        webView.loadUrl(URL);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", URL);
        assertEquals(OFFLINE, web.getLastLoadedUrl());
    }

    @Test
    public void loadErrorsWhileConnectedLeaveThePage() {
        // The default Robolectric connectivity still reports an active network here, so neither
        // error may replace the page or enable refreshing.
        client.onReceivedError(webView, subresource(), null);
        client.onReceivedHttpError(webView, null, null);
        assertEquals(URL, web.getLastLoadedUrl());
        assertFalse(refreshLayout.isEnabled());
    }

    @Test
    public void swipeDownOnTheOfflinePageReloadsTheSite() {
        goOffline();
        // A disabled layout must ignore the gesture, so the offline page stays.
        refreshLayout.setEnabled(false);
        swipeDown();
        assertEquals(OFFLINE, web.getLastLoadedUrl());

        refreshLayout.setEnabled(true);
        swipeDown();
        // Refreshing goes back to the site root, not to the page that failed, and refresh is
        // disabled again until the next error.
        assertEquals(URL, web.getLastLoadedUrl());
        assertFalse(refreshLayout.isEnabled());
        client.onPageFinished(webView, URL);
        assertFalse(refreshLayout.isRefreshing());
    }

    @Test
    public void bankIdLinksStartTheBankIdApp() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "bankid:///?autostarttoken=1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.bankid.bus", intent.getPackage());
        // The test pins the exact data string the activity builds for the bankid app.
        assertEquals("bankid:///?redirect=null ", intent.getDataString());

        // Robolectric now throws ActivityNotFoundException for intents nothing resolves, so the
        // link must still be consumed (true) while no activity is recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "bankid:///"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Ordinary site links return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
    }

    @Test
    public void consoleMessagesAreLogged() {
        ConsoleMessage message = new ConsoleMessage("hello", "page.js", 1, ConsoleMessage.MessageLevel.LOG);
        // True marks the message as handled, and it goes to the log under the tag "console".
        assertTrue(web.getWebChromeClient().onConsoleMessage(message));
        assertEquals("hello", ShadowLog.getLogsForTag("console").get(0).msg);
    }

    @Test
    public void resumeAfterMoreThanThirtyMinutesReloadsTheSite() {
        webView.loadUrl(PAGE);
        refreshLayout.setEnabled(true);
        // 29 minutes must keep the current page and the layout state; 31 minutes must reload the
        // root, so the cut-off lies between them.
        awayFor(29);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertTrue(refreshLayout.isEnabled());

        awayFor(31);
        assertEquals(URL, web.getLastLoadedUrl());
        assertFalse(refreshLayout.isEnabled());
    }

    @Test
    public void backGoesBackInTheWebViewAndLeavesOnTheFirstPage() {
        // History is [URL, PAGE]; the first back steps to URL, and on the first page the second
        // back finishes the activity.
        web.pushEntryToHistory(URL);
        web.pushEntryToHistory(PAGE);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        web.pushEntryToHistory(OFFLINE);
        activity.onBackPressed();
        // On the offline page back does not call goBack, so the count stays at 1 even with history
        // behind it.
        assertEquals(1, web.getGoBackInvocations());
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the activity is made to see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onReceivedError(webView, subresource(), null);
    }

    private static WebResourceRequest subresource() {
        // Every method of this proxy answers false, so isForMainFrame() and similar flags are
        // false; a method with a non-boolean return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
    }

    private void swipeDown() {
        long now = SystemClock.uptimeMillis();
        // The finger goes from y 10 to 600: the move of 290 px passes the touch slop, and the
        // total of 590 px passes the layout's trigger distance.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private void awayFor(int minutes) {
        long now = DateTimeUtils.currentTimeMillis();
        DateTimeUtils.setCurrentMillisFixed(now);
        controller.pause().stop();
        // For 31 minutes this is 31 × 60 × 1000 = 1,860,000 ms; the long literal keeps the product
        // in long arithmetic.
        DateTimeUtils.setCurrentMillisFixed(now + minutes * 60 * 1000L);
        controller.restart().start().resume();
    }
}
