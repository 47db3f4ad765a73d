/*
 * Plays one prayer's audio file at a time through a single MediaPlayer owned by a bound service. A
 * client binds, takes the service from LocalBinder and calls play with a MiniPrayer whose file
 * name is resolved under getFilesDir(). Preparation runs asynchronously, and onPrepared marks the
 * player prepared and starts it. mMiniPrayer and mPrepared track the player: play and onCompletion
 * reset it, and resume either restarts a prepared player or calls play again. The player is
 * created in onCreate and released in onDestroy, so every other method relies on onCreate having
 * run first.
 */
package com.ralrilia.ralrilia.us.data.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.io.File;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**********************************************************************************************/
    /************************************* INTERFACES AND CLASSES *********************************/
    /**********************************************************************************************/
    public class LocalBinder extends Binder {
        /**
         * Returns the service instance itself, so a client in the same process calls its methods
         * directly.
         */
        public MusicService getService() {
            return MusicService.this;
        }
    }


    /**********************************************************************************************/
    /*********************************************** ATTRIBUTES ***********************************/
    /**********************************************************************************************/

    // Media player
    private MediaPlayer mPlayer;
    /**
     * Prayer last passed to play; null when none was chosen or after playback completes.
     */
    private MiniPrayer mMiniPrayer;
    /**
     * True only from onPrepared until the next reset; resume uses it to decide whether start may
     * be called.
     */
    private boolean mPrepared;

    // Binder
    private final IBinder mBinder = new LocalBinder();

    /**********************************************************************************************/
    /********************************************* GETTERS ****************************************/
    /**********************************************************************************************/
    public MiniPrayer getCurrent() { return mMiniPrayer; }

    /**********************************************************************************************/
    /********************************************* METHODS ****************************************/
    /**********************************************************************************************/

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void pause() {
        mPlayer.pause();
    }

    /**
     * Passing null stops and clears the current prayer without starting another.
     */
    public void play(MiniPrayer mp) {
        // Stop music if some prayer is playing
        if (mMiniPrayer != null) {
            // stop then reset returns the player to idle. setDataSource can only be called from
            // that state. A player left idle (file missing, data source failed) cannot be stopped.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPrepared = false;
        }

        mMiniPrayer = mp;

        // Play music if it is passed
        if (mMiniPrayer != null && !TextUtils.isEmpty(mMiniPrayer.getFileName())) {
            // A missing file leaves the player idle with mMiniPrayer still set, so getCurrent
            // returns it and resume retries it.
            File f = new File(getFilesDir(), mMiniPrayer.getFileName());
            if (f.exists()) {
                try {
                    mPlayer.setDataSource(f.getPath());
                    // prepareAsync returns at once; playback begins only in onPrepared, and
                    // mPrepared stays false until then.
                    mPlayer.prepareAsync();
                } catch (Exception e) {
                    // A failed setDataSource or prepareAsync leaves the player unprepared; the
                    // exception only goes to Utils.handleException.
                    Utils.handleException(e);
                }
            }
        }
    }

    public void resume() {
        // A player left idle (file missing, data source failed) cannot start: the prayer is
        // played again from its file instead.
        if (mPrepared) {
            mPlayer.start();
        } else {
            // While preparation is still pending, resume calls play again, which resets the player
            // and prepares the same file from scratch.
            play(mMiniPrayer);
        }
    }

    /**********************************************************************************************/
    /****************************** MEDIA PLAYER AND SERVICE CALLBACKS ****************************/
    /**********************************************************************************************/

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion mMiniPrayer is null, so a later resume calls play(null) and plays
        // nothing.
        mPlayer.stop();
        mPlayer.reset();
        mPrepared = false;
        mMiniPrayer = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Media player
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The service itself receives the prepared and completion callbacks.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Setting mPrepared lets resume call start directly after a pause.
        mPrepared = true;
        mPlayer.start();
    }
}
