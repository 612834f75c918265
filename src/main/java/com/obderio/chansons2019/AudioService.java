/*
 * Holds the latest playlist from PlaylistManager in a volatile static field, replaced whole on
 * each load or expansion.
 */
package com.obderio.chansons2019;

/**
 * Keeps the playlist that audio plays, as the playlist manager hands it on.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
