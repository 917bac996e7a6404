/*
 * Lets a bound client reach the service object itself; clients read serviceReference.get(), which
 * is null once the service has been collected.
 */
package com.elvavex.iwanfals;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the components that bind it. serviceReference holds the
 * service weakly, so a binder kept by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
