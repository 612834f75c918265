/*
 * Starts the cache service through host and binds it with the same intent, then loads the playlist
 * named by the system property and prints whichever of the three load outcomes arrives first.
 */
package com.obderio.chansons2019;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, standing in for Android: the audio cache is started and bound,
 * the playlist manager loads the playlist named by -Dplaylist, and their answers are printed.
 * Run it with: mvn -q test -Dtest=StartExample -Dplaylist=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.obderio.chansons2019.Audio519298.PlaylistManager.broadcast.";
        // Only the three load outcomes are watched, because this run never expands or saves.
        Host host = new Host(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");

        Intent cache = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
        AudioCacheService service = host.start(cache);
        // onBind is called directly on the instance that host returns, and the result is cast to
        // reach the bound service.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(cache);
        System.out.println("AudioCacheService started and bound: " + binder.getService());

        // If the property is absent, the name is empty, which PlaylistManagerTest shows ends in an
        // ERROR broadcast.
        host.start(PlaylistManager.createLoadIntent(app, System.getProperty("playlist", "")));
        Intent answer = host.await(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");
        System.out.println(answer.getAction() + " " + answer.getExtras());
        host.stop();
    }
}
