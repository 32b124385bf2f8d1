package com.telsara.music.davido;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands its service to clients in the same process.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
