package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: it creates the services the app starts or
 * binds, hands them the recorded start intents and the binders of bound services, and runs the
 * main looper, IntentService workers and AsyncTasks until nothing is left to do. Its media
 * player decodes every source as a four-second sound; a test that wants a failure says so.
 */
final class ServiceHost {

    final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        this.app = (Application) RuntimeEnvironment.getApplication();
        // The support library's broadcast manager outlives a test; each test starts with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // AsyncTasks run where they are executed, so their results are posted before run() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Service audioService = bind(AudioService.class,
                "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START");
        bind(AudioCacheService.class,
                "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START");
        // A play request binds with its own intent when the screen isn't bound yet.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Launches the screen with the given intent, as the launcher would, and runs the app. */
    ActivityController<Audio470281> launch(Intent intent) {
        ActivityController<Audio470281> controller =
                Robolectric.buildActivity(Audio470281.class, intent).setup();
        run();
        return controller;
    }

    /** Lays the screen out at 480 x 800 pixels at once, so lists have their rows. */
    static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** Creates a service that the app binds and registers its binder for the bind intent. */
    private <T extends Service> T bind(Class<T> serviceClass, String action) {
        T service = Robolectric.buildService(serviceClass).create().get();
        services.put(serviceClass.getName(), service);
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) services.get(serviceClass.getName());
    }

    /** Delivers started services and idles until the app is quiet. */
    void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("the app kept starting services");
    }

    private void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            // A finished IntentService stops itself; the next start gets a new instance, as on a device.
            services.remove(className);
            service.onDestroy();
        }
    }
}
