package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound in this process: the client reads the service straight from it. The
 * reference is weak because a client may keep the binder after the service is destroyed, and it
 * must not keep the service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
