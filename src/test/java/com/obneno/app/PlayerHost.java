/*
 * Launches the player screen under Robolectric the way a device would reach it: it starts
 * AudioCacheService and runs it, binds to the running instance, then sets up AudioplayerActivity
 * and prints the title of each track row once rows appear.
 */
package com.obneno.app;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric: launches AudioplayerActivity with the sample
 * playlist, runs the services it starts as the system would, and prints the track titles the screen
 * shows. Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {
    @Test
    public void start() {
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.obneno.app.AudioCache.action.START", null, app, AudioCacheService.class));
        TestSupport.runServices();
        // bindTo hands out the binder of the instance that runServices just created, so it has to
        // come after that call; with no instance running, service() returns null and onBind fails.
        TestSupport.bindTo(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Rows appear only once the playlist data has reached the adapter, so await keeps running
        // services and idling the main looper until at least one child exists.
        TestSupport.await(() -> tracks.getChildCount() > 0);
        for (int i = 0; i < tracks.getChildCount(); i++)
            System.out.println(((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText());
    }
}
