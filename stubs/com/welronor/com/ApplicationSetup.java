package com.welronor.com;

import android.app.Application;

/**
 * Stand-in for the SDK setup hook that the application calls in onCreate. The third-party SDKs it
 * set up are not part of this build, so it does nothing.
 */
public final class ApplicationSetup {
    private ApplicationSetup() {
    }

    public static void setup(Application application) {
    }
}
