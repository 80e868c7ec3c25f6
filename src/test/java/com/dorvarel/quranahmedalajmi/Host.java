/*
 * Provides the test side of the platform. It starts each service lazily, one controller per class,
 * and keeps it for the whole test. It delivers intents the app has started to those instances and
 * maps bind intents onto their binders. waitFor alternates running started services with idling
 * the main looper, so work that posts back from background threads completes. reset must be called
 * first in every test, because the service map, the broadcast manager instance and the media info
 * provider are static and would otherwise carry over between tests. Broadcasts records local
 * broadcasts for later assertions.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: it runs the services the app starts or binds, one instance
 * per class as Android would, and waits on the main looper while background work finishes. The
 * stand-in server of stubs/ answers the app's URLs.
 */
final class Host {

    static final String BASE = "http://localhost:8765/";
    /** How long every track lasts in Robolectric's MediaPlayer. */
    static final int TRACK_MILLIS = 3000;

    /**
     * Keyed by class name, so service, destroy and runStartedServices all share the single
     * instance of a class.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every delivered start command, giving each startCommand a new id as Android
     * does.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Call before each test: Robolectric gives each test a new application, but the support
     * library's LocalBroadcastManager would keep the receivers of the tests before.
     */
    static void reset() throws Exception {
        StubServer.start(StubServer.PORT);
        services.clear();
        // The field is cleared by reflection so the next getInstance builds a manager for the new
        // application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Every data source reports a 3000 ms duration, which is the basis for the timing in the
        // playback tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (String file : Arrays.asList("audio_cache.dat", "Podcast6037_cache.dat", "Radio84264_cache.dat")) {
            // Each cache file name the tests use is given null before the test, so no cache
            // carries entries between tests.
            AudioCacheService.putCache(file, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // The first call creates the service and runs onCreate. Later calls return that same
        // instance until destroy removes it.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Destroys the running instance of type, as Android does when it stops a service. */
    static void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Lets bindService with an intent of this action reach the running instance of type. */
    static <T extends Service> T bindable(Class<T> type, String action) {
        T service = service(type);
        ShadowApplication shadow = shadowOf(app());
        ComponentName name = new ComponentName(app(), type);
        // The binder comes from onBind(null) on the running instance, so a screen binding with
        // this intent talks to the object the test holds.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app(), type), name, service.onBind(null));
        return service;
    }

    /**
     * Lets the screens bind the audio and cache services; an audio bind by a PLAY intent reaches
     * the audio service too.
     */
    static AudioService bindServices() {
        bindable(AudioCacheService.class, "com.dorvarel.quranahmedalajmi.AudioCache.action.START");
        AudioService audio = bindable(AudioService.class, "com.dorvarel.quranahmedalajmi.audio.action.START");
        // This mapping is by component alone, so a bind whose intent carries a different action,
        // such as PLAY, also reaches the audio service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class), audio.onBind(null));
        return audio;
    }

    /** Hands every intent the app has started to its service. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(app());
        // The loop drains the queue, including services started by earlier commands in the same
        // pass.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // This makes sure the instance exists, and is created if needed, before its controller
            // is fetched.
            service(type);
            ServiceController<? extends Service> controller = services.get(type.getName());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs services and the main looper until condition holds; fails after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition already true never
        // fails, even on a slow run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep gives background threads time to run between passes.
            Thread.sleep(5);
        }
    }

    /** Collects the app's local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // The DEFAULT category is added to the filter alongside the actions the caller gives.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Exact match on the action, keeping arrival order, so callers can index the result, for
         * example get(1) for the second one.
         */
        List<Intent> of(String action) {
            List<Intent> found = new ArrayList<>();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found.add(intent);
                }
            }
            return found;
        }

        boolean has(String action) {
            return !of(action).isEmpty();
        }
    }
}
