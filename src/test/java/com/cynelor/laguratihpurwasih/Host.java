package com.cynelor.laguratihpurwasih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's part under Robolectric: each service intent the app starts goes to the real
 * service class it names (one living instance per plain service, a fresh one per IntentService),
 * and a bind to AudioService is answered by the same instance that plays.
 */
final class Host {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        forgetLocalBroadcasts();
        // The device knows each track's length: the arrays' tones are one second long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        String folder = "Audio568329/playlist_1008278_636870_568329/";
        for (String file : app.getResources().getStringArray(R.array.Audio568329_track_files)) {
            ShadowMediaPlayer.addMediaInfo(file.contains("://") ? DataSource.toDataSource(file) : asset(folder + file),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The data source of an asset, as a file descriptor into the apk.
     */
    static DataSource asset(String path) {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new process has no local receivers, but the support library's instance outlives a test:
     * it is dropped, so screens of former tests hear nothing.
     */
    private static void forgetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The living instance of a plain service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs the main looper and delivers started services until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        }
        throw new AssertionError("services kept starting each other");
    }
}
