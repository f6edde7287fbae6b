package com.welronor.com;

import android.app.Application;

/**
 * Stand-in for the push-service SDK's application base class. The push service is not part of this
 * build, so this is a plain Application; AndromoApplication installs MultiDex itself.
 */
public class AirBopApplication extends Application {
}
