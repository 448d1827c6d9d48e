package com.evrazo.babk.music;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app's services under Robolectric, which records startService
 * and bindService but runs no service: it creates each service once, hands it every started
 * intent, registers the binders the app binds to, waits for the services' and AsyncTasks' worker
 * threads, destroys an IntentService that stopped itself, and idles the main looper.
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    private int startId;

    public AppHost() {
        // a new process: the app's process-wide state starts empty
        Audio617636_PlaylistManager.setCurrentPlaylist(null);
        // A static field outlives the previous test's application, so it is cleared here.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // AsyncTasks wait in this executor until settle runs them, so their work happens on the
        // test thread.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Every media source reports 5000 ms of audio and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AudioService is bound with several actions, so its binder is the default one.
        Intent bindAudio = new Intent(app, AudioService.class);
        // onBind is called on the service, so both services are created here, before any start.
        // Registered for the component alone, so every AudioService bind gets this binder whatever
        // its action.
        shadowOf(app).setComponentNameAndServiceForBindService(bindAudio.getComponent(),
                service(AudioService.class).onBind(bindAudio));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // Cache binds are matched by the intent as well as the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                service(AudioCacheService.class).onBind(bindCache));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // Created once and reused for every later start, as the system keeps one instance;
            // removed only when an IntentService stops itself.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    public ActivityController<Audio617636> launch(Intent intent) {
        ActivityController<Audio617636> controller = Robolectric.buildActivity(Audio617636.class, intent).setup();
        settle();
        return controller;
    }

    /** Repeats until no intent, worker task or main-looper message is left. */
    public void settle() {
        // The cap turns work that never runs out into an exception instead of a hang.
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBindIntent(intent)) {
                    continue;
                }
                try {
                    // Start ids count up from 1 across all services, so stopSelf(startId) can tell
                    // the latest start.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            // A copy, as stopped services are removed inside the loop.
            for (String name : new ArrayList<>(services.keySet())) {
                Service service = services.get(name);
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, held in
                    // mServiceLooper; idling it runs them here.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        // Destroyed and forgotten, so a later start creates a fresh instance.
                        service.onDestroy();
                        services.remove(name);
                        busy = true;
                    }
                }
            }
            // Finished tasks post their results to the main looper, which the next step runs in
            // the same round.
            busy |= asyncTasks.runAll() > 0;
            if (!shadowMainLooper().isIdle()) {
                shadowMainLooper().idle();
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Settles, moves the main clock on by the given time, and settles again. */
    public void advance(long millis) {
        settle();
        // Runs the main-looper messages falling due within that time, such as delayed posts.
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Robolectric lists bound intents with the started ones; the system would not start them. */
    private boolean isBindIntent(Intent intent) {
        // filterEquals compares action, data, type, component and categories, not extras.
        return intent.filterEquals(new Intent(app, AudioCacheService.class))
                || intent.filterEquals(new Intent("com.example.babk.music.audio.action.START", null, app, AudioService.class));
    }
}
