/*
 * Stores and reads which playback mode the podcast screens use. onCreate inflates the preference
 * items from podcast_preferences. The static getPlaybackMode reads the chosen mode back from the
 * default shared preferences, so other classes can use it without opening this screen.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast preferences screen: whether an episode that is not in the cache is streamed or
 * downloaded first.
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * getPlaybackMode reads the screen's stored value under this key in the default shared
     * preferences.
     */
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, null);
        // With nothing stored, the mode is STREAM. A stored string must be the exact name of a
        // PlaybackMode constant, since valueOf throws IllegalArgumentException for any other text.
        return mode != null ? PlaybackMode.valueOf(mode) : PlaybackMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
