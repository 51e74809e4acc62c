/*
 * Keeps a static SoundPool and a map from the app's sound indexes 1 and 2 to the pool's sound ids.
 * initSounds must run before loadSounds, and loadSounds before playSound. An index that was never
 * loaded makes sounds.get return null, and unboxing it throws a NullPointerException.
 */
package com.welbevan.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welbevan.taxiyaDriver.R;

import java.util.HashMap;

/**
 * Sounds of the app: 1 is a new service (or chat line), 2 a new service with a tip.
 */
public class SoundManager {

    private static SoundManager instance = null;
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> sounds;
    private static Context context;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public static void initSounds(Context ctx) {
        context = ctx.getApplicationContext();
        // Up to 4 sounds can play at once, on the notification stream, whose volume the user sets
        // apart from media.
        soundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
        sounds = new HashMap<Integer, Integer>();
    }

    public static void loadSounds() {
        // SoundPool loads asynchronously, so a play made right after loading may be silent.
        sounds.put(1, soundPool.load(context, R.raw.new_service, 1));
        sounds.put(2, soundPool.load(context, R.raw.new_service_tip, 1));
    }

    public static void playSound(int index, float rate) {
        // Full left and right volume, priority 1, no loop. The rate is the playback speed, which
        // SoundPool clamps to 0.5 to 2.0.
        soundPool.play(sounds.get(index), 1, 1, 1, 0, rate);
    }
}
