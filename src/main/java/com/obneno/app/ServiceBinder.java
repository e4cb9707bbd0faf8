/*
 * Wraps the service instance so that a client in the same process can cast the binder and call
 * getService to make direct calls.
 */
package com.obneno.app;

import android.os.Binder;

/**
 * Returned from onBind, so a bound client in this process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
