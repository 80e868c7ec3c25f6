package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast preferences: whether an episode that is not in the cache is streamed or
 * downloaded first.
 */
public class PodcastPreferences {

    static final String KEY_PLAYBACK_MODE = "playback_mode";

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, null);
        return mode != null ? PlaybackMode.valueOf(mode) : PlaybackMode.STREAM;
    }
}
