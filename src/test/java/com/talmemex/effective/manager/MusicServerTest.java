/*
 * Robolectric test of MusicServer's background music: one looping MediaPlayer that can be paused,
 * resumed, replaced and released. ShadowMediaPlayer needs media info registered for the raw
 * resource's uri before a player can prepare it. A create listener collects every player made, so
 * the test can check which one is playing.
 */
package com.talmemex.effective.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import com.talmemex.effective.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServerTest {

    @Test
    public void bgmPlaysLoopingPausesRestartsAndIsReplaced() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.bgm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MusicServer music = MusicServer.getmInstance();

        music.playBgm(context, R.raw.bgm);
        MediaPlayer first = players.get(0);
        assertTrue(first.isPlaying());
        assertTrue(first.isLooping());
        music.pauseBgm();
        assertFalse(first.isPlaying());
        // Resuming after a pause reuses the same player; the count staying at 1 shows no new one
        // was made, even though 0 is passed.
        music.restartBgm(context, 0);
        assertEquals(1, players.size());
        assertTrue(first.isPlaying());

        music.playBgm(context, R.raw.bgm);
        // Playing again ends the old player before starting a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(players.get(1).isPlaying());

        music.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        // A second stop, with no player left, must not throw.
        music.stop();
        // After stop there is no paused player to resume, so restart has to create a third one
        // from the given resource.
        music.restartBgm(context, R.raw.bgm);
        assertTrue(players.get(2).isPlaying());
        music.stop();
    }
}
