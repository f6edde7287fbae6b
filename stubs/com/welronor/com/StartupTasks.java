package com.welronor.com;

/**
 * Stand-in for the SDK start hook that the application calls first in onCreate. The third-party
 * SDKs it started (analytics, push, ads) are not part of this build, so it does nothing.
 */
public final class StartupTasks {
    private StartupTasks() {
    }

    public static void run() {
    }
}
