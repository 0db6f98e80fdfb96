package com.crashlytics.android;

/** Stand-in for the crash-reporting service's Crashlytics kit, which no registry serves. */
public class Crashlytics {
}
