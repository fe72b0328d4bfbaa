/*
 * Plays the system's part in routing service intents for tests under Robolectric. The constructor
 * resets the broadcast manager and wires binds for the two bound services in advance. deliver and
 * settle then feed started intents to service instances that are created on first use and kept in
 * running, while lastStartId counts start ids per class. After each delivery, stopSelfStopped
 * destroys any unbound service whose stop request matches its newest start id. settle runs loopers
 * and deliveries until a round does no work, and await repeats settle with short sleeps while
 * background threads finish.
 */
package com.caldarix.syakir.hosting_web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Joins the app's parts under Robolectric as Android does: the bound services connect to their
 * one running instance, and every started service intent is delivered to its service, created
 * on first use. A service that is not bound is destroyed once it stops itself: by stopSelf(), or
 * by stopSelf(startId) with its latest start id.
 */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class. An entry is removed only when stopSelfStopped
     * destroys its service, so the next use creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the last start id given to each class, counting from 1. It is never cleared, so ids
     * keep rising after a service is destroyed and created again.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();

    AppHarness() {
        // A new process: the support library's static LocalBroadcastManager keeps no receivers
        // of earlier tests' screens and services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Running this before anything binds means every bind from the app finds its target. It
        // also creates both services.
        bindable(AudioService.class, "com.caldarix.syakir.hosting_web.audio.action.START", "com.caldarix.syakir.hosting_web.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.caldarix.syakir.hosting_web.AudioCache.action.START");
    }

    /** Binds with any of the actions that the app binds the service with reach its one instance. */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind is called once per action here, and the same binder is then returned to every
            // later bindService with that intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The running instance of a service, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Destroys the services that stopped themselves, as Android does for unbound ones. */
    private boolean stopSelfStopped() {
        boolean stopped = false;
        // Iterates over a copy because destroying a service removes its entry from running.
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(type).get());
            // Bound services are never destroyed here because they stay alive for their bindings.
            if (isBindable(type) || !shadow.isStoppedBySelf())
                continue;
            Integer last = lastStartId.get(type);
            // An id of 0 is treated as a plain stopSelf(). Example: after start ids 1 and 2,
            // stopSelf(1) gives id 1, which is not the last id 2, so the service keeps running.
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (id == 0 || last != null && id == last) {
                running.remove(type).destroy();
                stopped = true;
            } else {
                // Clears the shadow's stop flag, so a stale stopSelf(startId) is not seen again on
                // later checks and the service stays running.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
            }
        }
        return stopped;
    }

    private static boolean isBindable(Class<?> type) {
        return type == AudioService.class || type == AudioCacheService.class;
    }

    /** Delivers one intent to its service as a start command. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // merge starts at 1 and adds 1 per delivery, so the third intent for a class gets
            // start id 3.
            int startId = lastStartId.merge(type, 1, Integer::sum);
            // Calls onStartCommand directly with flags 0, then checks straight away whether the
            // service stopped itself during the call.
            service(type).onStartCommand(intent, 0, startId);
            stopSelfStopped();
        } catch (ClassNotFoundException e) {
            // A component that names no class on the test classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the loopers and delivers started services until nothing is left to do. */
    void settle() {
        // Capped at 200 rounds, so a service that keeps restarting cannot hang the test. When the
        // cap is reached the method returns without failing.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A destroyed IntentService's looper has quit with its queue dropped
                if (!ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting") && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // Delivers only one started intent per round, so loopers run between deliveries.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                deliver(started);
                busy = true;
            }
            // A destroy counts as work and keeps the loop going, because onDestroy may post more
            // tasks.
            busy |= stopSelfStopped();
            if (!busy)
                return;
        }
    }

    /** Settles until the condition holds, waiting for background threads, at most ten seconds. */
    void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time because background threads, such as downloads, do not
        // follow Robolectric's looper clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            try {
                // The sleep gives real threads time to post their results before the next settle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
