package com.welronor.com;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands to the clients that bind it: a weak reference to the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
