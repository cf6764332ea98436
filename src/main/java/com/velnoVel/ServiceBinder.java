package com.velnoVel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services (AudioService, AudioCacheService). Clients take
 * the service from the weak reference, so the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
