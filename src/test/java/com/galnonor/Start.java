/*
 * Boots MainActivity the same way the tests do and prints the URL it loaded and its user agent,
 * without asserting anything.
 */
package com.galnonor;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Run by JUnitCore: starts MainActivity in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // setup() drives the activity to resumed, so the first load has already been issued.
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webview);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
