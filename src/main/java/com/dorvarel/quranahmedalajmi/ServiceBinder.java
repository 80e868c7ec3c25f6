/*
 * Binder that holds the bound service only through a weak reference, so clients can reach the
 * service while it lives.
 */
package com.dorvarel.quranahmedalajmi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. The weak reference lets a client reach the service
 * without keeping it alive after it is destroyed.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage collected, so every client must check
     * the result.
     */
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        this.reference = new WeakReference<>(service);
    }
}
