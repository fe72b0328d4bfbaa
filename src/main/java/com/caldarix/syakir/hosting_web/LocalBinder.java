/*
 * Lets a client in the same process reach the service object directly, without IPC. Clients must
 * check get() for null before use.
 */
package com.caldarix.syakir.hosting_web;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to clients in the same process. It holds the service
 * weakly, so serviceReference.get() may yield null once the service is gone.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
