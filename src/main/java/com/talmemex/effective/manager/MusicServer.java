/*
 * Plays one looping background track through a single static MediaPlayer shared by all callers.
 * playBgm first stops and releases any current player. pauseBgm keeps the player for restartBgm to
 * resume, and stop releases it so the next restart builds a new one.
 */
package com.talmemex.effective.manager;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicServer {
    private static MusicServer mInstance;
    public static MusicServer getmInstance(){
        if(mInstance == null){
            mInstance = new MusicServer();
        }
        return mInstance;
    }

    private static MediaPlayer mp;

    public void playBgm(Context context,int musicId){
        stop();
        mp = MediaPlayer.create(context,musicId);
        mp.setLooping(true);
        mp.start();
    }

    /**
     * musicId is used only when no player exists; a paused player resumes its own track whatever
     * id is passed.
     */
    public void restartBgm(Context context,int musicId){
        if(mp != null){
            mp.setLooping(true);
            mp.start();
        }else{
            playBgm(context,musicId);
        }
    }

    public void pauseBgm(){
        if(mp != null){
            mp.pause();
        }
    }
    public void stop(){
        if(mp != null){
            mp.stop();
            mp.release();
            mp = null;
        }
    }
}
