/*
 * Models an immutable playlist and two ways to build one: PlaylistFile reads and writes a private
 * binary file, and PlaylistExpander assembles tracks from parallel string arrays. Both builders
 * carry a volatile state that another thread may set to CANCELLED, and they check it between
 * tracks, so a cancel stops work early without interrupting a read. A finished builder passes its
 * values to the private constructor, which copies the track list.
 */
package com.obderio.chansons2019;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, extra data, where it came from, and its tracks.
 */
public class Playlist {

    /**
     * Immutable track; any of its strings may be null, and the file format keeps that null.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String playlistId;
    public final String extra;
    public final String sourceId;
    public final String sourceUrl;
    public final String sourceName;
    public final String sourceKey;
    public final List<Track> tracks;

    private Playlist(String playlistId, String extra, String sourceId, String sourceUrl,
                     String sourceName, String sourceKey, List<Track> tracks) {
        this.playlistId = playlistId;
        this.extra = extra;
        this.sourceId = sourceId;
        this.sourceUrl = sourceUrl;
        this.sourceName = sourceName;
        this.sourceKey = sourceKey;
        // The copy is wrapped read-only, so later additions to the builder's list, as repeated
        // addTracks calls make, never change a built playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Takes the data that the file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist is set only by a completed load or by the PlaylistFile(Playlist)
        // constructor; otherwise it is null and this throws NullPointerException.
        this(file.playlist.playlistId, file.playlist.extra, file.playlist.sourceId
                , file.playlist.sourceUrl, file.playlist.sourceName, file.playlist.sourceKey
                , file.playlist.tracks);
    }

    /**
     * A playlist stored in one of the app's private files. Strings are written with a leading
     * flag, so a null stays null.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * the worker.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** The modification time of the file that load read. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. A cancelled load stops between tracks and
         * keeps no playlist.
         */
        public void load(Context context, String name) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(name)))) {
                // Read only after the open succeeds, so a missing file throws before lastModified
                // changes.
                lastModified = context.getFileStreamPath(name).lastModified();
                String playlistId = readString(in);
                String extra = readString(in);
                String sourceId = readString(in);
                String sourceUrl = readString(in);
                String sourceName = readString(in);
                String sourceKey = readString(in);
                int count = in.readInt();
                List<Track> tracks = new ArrayList<>();
                // The cancel test runs before each track; Java evaluates the four readString
                // arguments left to right, matching write's file, title, description, type order.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                // A cancelled load leaves state CANCELLED and playlist unset, and returns normally
                // instead of throwing.
                if (!isCancelled()) {
                    playlist = new Playlist(playlistId, extra, sourceId, sourceUrl, sourceName
                            , sourceKey, tracks);
                    state = PlaylistFileState.COMPLETED;
                }
            } catch (IOException e) {
                // This also catches FileNotFoundException, so a missing file ends FAILED before
                // the exception reaches the caller.
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes what load reads.
         */
        public void write(DataOutputStream out) throws IOException {
            // playlist must already be set, by the constructor or a completed load; the stream is
            // neither flushed nor closed here.
            writeString(out, playlist.playlistId);
            writeString(out, playlist.extra);
            writeString(out, playlist.sourceId);
            writeString(out, playlist.sourceUrl);
            writeString(out, playlist.sourceName);
            writeString(out, playlist.sourceKey);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Encoding: null is one false byte; "ab" is a true byte, a two-byte length of 2 and
            // then two bytes, five bytes in all.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Builds a playlist with the given id and extra data from arrays of track values.
     */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState { PENDING, RUNNING, COMPLETED, CANCELLED }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public String sourceId;
        public String sourceUrl;
        public String sourceName;
        public String sourceKey;
        private final String playlistId;
        private final String extra;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String playlistId, String extra) {
            this.playlistId = playlistId;
            this.extra = extra;
        }

        /**
         * Synchronized like build and addTracks's state change, so a cancel cannot slip between
         * build's check and its COMPLETED write.
         */
        public synchronized void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * Adds one track for each file; the other arrays give its values at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions
                , String[] trackTypes) {
            synchronized (this) {
                // Only PENDING moves to RUNNING, so a cancel made before this call stays CANCELLED
                // and no track is added.
                if (state == PlaylistExpanderState.PENDING) {
                    state = PlaylistExpanderState.RUNNING;
                }
            }
            // The arrays are indexed by files, so a shorter titles, descriptions or trackTypes
            // array throws ArrayIndexOutOfBoundsException; calls can be chained and their tracks
            // accumulate.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns a playlist even when cancelled, holding whatever tracks were added, so callers
         * must check isCancelled before using it.
         */
        public synchronized Playlist build() {
            if (!isCancelled()) {
                state = PlaylistExpanderState.COMPLETED;
            }
            return new Playlist(playlistId, extra, sourceId, sourceUrl, sourceName, sourceKey, tracks);
        }
    }
}
