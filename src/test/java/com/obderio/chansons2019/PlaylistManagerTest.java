/*
 * Robolectric tests that drive PlaylistManager only through intents and check its answers. setUp
 * builds a one-track playlist with PlaylistExpander and clears the static current playlist, so no
 * test inherits another's playlist. Each test may write that playlist into app file storage, then
 * starts a load, expand, save or cancel request through host and awaits the matching broadcast. It
 * then checks the broadcast extras, the current playlist, AudioService.playlist and the status
 * that readStatus returns.
 */
package com.obderio.chansons2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built on PREFIX, extra keys on EXTRA, and the assertions
     * compare against these literal strings.
     */
    private static final String PREFIX = "com.obderio.chansons2019.Audio519298.PlaylistManager.";
    private static final String EXTRA = "com.obderio.chansons2019.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Playlist playlist;

    @Before
    public void setUp() {
        // host is given the five broadcast actions that the tests later await.
        host = new Host(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", null);
        expander.sourceId = "source-1";
        expander.sourceUrl = "https://example.org/list";
        expander.sourceName = "Songs";
        expander.sourceKey = "key";
        // The four parallel arrays give one track's file, title, description and type; the
        // round-trip test expects "a.mp3 A first audio" back.
        playlist = expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}
                , new String[] {"audio"}).build();
        // The current playlist is static, so it is cleared here; expandWithoutAPlaylistIsAnError
        // relies on starting with none.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private void writePlaylist(String name) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE; the file goes into the same app storage that a load by
        // bare name reads from.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    /**
     * The maximum age is in milliseconds; for example, 1000 allows a file at most one second old.
     */
    private Intent load(String name, long maxAgeMillis) {
        return PlaylistManager.createLoadIntent(app, name)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    private Intent intent(String action) {
        // Builds an explicit intent for PlaylistManager, so "EXPAND" becomes PREFIX +
        // "action.EXPAND".
        return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loadMakesThePlaylistCurrent() throws IOException {
        writePlaylist("p1");
        host.start(PlaylistManager.createLoadIntent(app, "p1"));

        assertEquals("list-1", host.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("A", current.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsEmptyMissingStaleAndFutureFiles() throws IOException {
        // An empty name is reported as an ERROR_LOADING error, not as NOT_FOUND.
        host.start(load("", 0));
        assertEquals("ERROR_LOADING", status(host.await(ERROR)));

        host.start(load("missing", 0));
        assertEquals("NOT_FOUND", status(host.await(NOT_LOADED)));

        writePlaylist("old");
        // A file 60 s old against a 1000 ms limit must come back STALE.
        app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 60000);
        host.start(load("old", 1000));
        assertEquals("STALE", status(host.await(NOT_LOADED)));

        writePlaylist("future");
        // A modification time 60 s in the future is also STALE, even with a one-day limit, so
        // future timestamps are rejected and not only old ones.
        app.getFileStreamPath("future").setLastModified(System.currentTimeMillis() + 60000);
        host.start(load("future", 86400000L));
        assertEquals("STALE", status(host.await(NOT_LOADED)));
        // None of the failed loads may replace the cleared current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandUsesTheArraysAndSavesWhenAsked() {
        PlaylistManager.setCurrentPlaylist(playlist);
        // The expected second track, "track2.mp3" / "Track 2", comes from these resource arrays,
        // while the source fields must survive from the original playlist.
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // A copy is started, so adding the save extras to expand later leaves this first request
        // unchanged.
        host.start(new Intent(expand));
        assertEquals("list-1", host.await(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("source-1", expanded.sourceId);
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(app));
        // Without SAVE_AFTER_EXPANDING, expanding must not write the file.
        assertFalse(app.getFileStreamPath("expanded").exists());

        host.start(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded"));
        // The expansion result is awaited before the save result that follows it.
        host.await(EXPANDED);
        assertEquals("expanded", host.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        host.start(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", status(host.await(ERROR)));
    }

    @Test
    public void savedPlaylistLoadsBackEqual() {
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        host.await(SAVED);

        host.start(PlaylistManager.createLoadIntent(app, "saved"));
        host.await(LOADED);
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.playlistId, loaded.playlistId);
        // The playlist was built with a null second expander argument, and extra must still be
        // null after the file round trip.
        assertNull(loaded.extra);
        // The four source fields are joined so that one assertion compares them all.
        assertEquals(playlist.sourceId + playlist.sourceUrl + playlist.sourceName + playlist.sourceKey
                , loaded.sourceId + loaded.sourceUrl + loaded.sourceName + loaded.sourceKey);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(1, loaded.tracks.size());
        assertEquals("a.mp3 A first audio", track.file + " " + track.title + " " + track.description + " " + track.type);
    }

    @Test
    public void saveWithoutANameIsAnError() {
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", status(host.await(ERROR)));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws IOException {
        writePlaylist("p4");
        PlaylistManager.setCurrentPlaylist(playlist);
        // CANCEL is sent before any work starts; the load and the expand that follow must both
        // report cancellation.
        host.start(intent("CANCEL"));
        host.start(PlaylistManager.createLoadIntent(app, "p4"));
        assertEquals("CANCELLED_LOADING", status(host.await(ERROR)));
        host.start(intent("EXPAND"));
        assertEquals("CANCELLED_EXPANDING", status(host.await(ERROR)));
    }

    @Test
    public void statusOutlivesTheServiceInstance() {
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "p5"));
        host.await(SAVED);

        // A separate service instance reads the status, which shows that the status is kept
        // outside the instance that saved.
        PlaylistManager other = Robolectric.buildService(PlaylistManager.class).create().get();
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(other));
        // After a completed save, none of the saving, loading or expanding checks may still report
        // true.
        assertFalse(PlaylistManager.isSavingOrExpanding(other));
        assertFalse(PlaylistManager.isLoadingOrExpanding(other));
        assertFalse(PlaylistManager.isExpanding(other));
    }
}
