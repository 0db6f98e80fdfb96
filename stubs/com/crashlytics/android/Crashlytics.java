package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of the crash-reporting service, which no reachable registry
 * serves. It collects nothing and sends nothing.
 */
public class Crashlytics {
}
