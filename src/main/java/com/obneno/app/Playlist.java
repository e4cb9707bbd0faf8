package com.obneno.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. PlaylistLoader keeps it in an app file,
 * PlaylistExpander builds one with tracks from parallel arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String created;
    public String version;
    public String artist;
    public String composer;
    public String genre;
    public String album;
    public String creator;
    public String location;
    public String annotation;
    public String image;
    public String category;
    public String artwork;

    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    /**
     * Copies the metadata, not id, name or tracks.
     */
    private static void copyMetadata(Playlist from, Playlist to) {
        to.title = from.title;
        to.author = from.author;
        to.description = from.description;
        to.created = from.created;
        to.version = from.version;
        to.artist = from.artist;
        to.composer = from.composer;
        to.genre = from.genre;
        to.album = from.album;
        to.creator = from.creator;
        to.location = from.location;
        to.annotation = from.annotation;
        to.image = from.image;
        to.category = from.category;
        to.artwork = from.artwork;
    }

    /**
     * Reads (PlaylistLoader()) or writes (PlaylistLoader(playlist)) a playlist file in the app's
     * files directory. The file holds one JSON object a line: the playlist's fields, then one
     * line a track. state may be set to CANCELLED from another thread; a running read or write
     * then stops at its next line.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        volatile State state = State.PENDING;
        /** When the opened file was last written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasError() {
            return state == State.ERROR;
        }

        /**
         * Opens and reads the file. A file that is not a playlist sets the ERROR state.
         * @throws FileNotFoundException if there is no such file.
         */
        void open(Context context, String filename) throws IOException {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (state == State.PENDING)
                    state = State.RUNNING;
                Playlist read = null;
                String line;
                while (!isCancelled() && (line = in.readLine()) != null) {
                    JSONObject json = new JSONObject(line);
                    if (read == null) {
                        read = new Playlist(json.optString("id", null), json.optString("name", null));
                        read.title = json.optString("title", null);
                        read.author = json.optString("author", null);
                        read.description = json.optString("description", null);
                        read.created = json.optString("created", null);
                        read.version = json.optString("version", null);
                        read.artist = json.optString("artist", null);
                        read.composer = json.optString("composer", null);
                        read.genre = json.optString("genre", null);
                        read.album = json.optString("album", null);
                        read.creator = json.optString("creator", null);
                        read.location = json.optString("location", null);
                        read.annotation = json.optString("annotation", null);
                        read.image = json.optString("image", null);
                        read.category = json.optString("category", null);
                        read.artwork = json.optString("artwork", null);
                    } else {
                        Track track = new Track();
                        track.file = json.optString("file", null);
                        track.title = json.optString("title", null);
                        track.description = json.optString("description", null);
                        track.trackType = json.optString("trackType", null);
                        read.tracks.add(track);
                    }
                }
                if (!isCancelled()) {
                    playlist = read;
                    state = read != null ? State.DONE : State.ERROR;
                }
            } catch (JSONException e) {
                state = State.ERROR;
            }
        }

        /**
         * @return the playlist that open read, or null if it read none.
         */
        Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file, replacing it. A cancel before the write ends leaves the
         * file as it was and throws InterruptedIOException.
         */
        void write(Context context, String filename) throws IOException {
            if (state == State.PENDING)
                state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                text.append(new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("created", playlist.created)
                        .put("version", playlist.version)
                        .put("artist", playlist.artist)
                        .put("composer", playlist.composer)
                        .put("genre", playlist.genre)
                        .put("album", playlist.album)
                        .put("creator", playlist.creator)
                        .put("location", playlist.location)
                        .put("annotation", playlist.annotation)
                        .put("image", playlist.image)
                        .put("category", playlist.category)
                        .put("artwork", playlist.artwork)).append('\n');
                for (Track track : playlist.tracks) {
                    if (isCancelled())
                        break;
                    text.append(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType)).append('\n');
                }
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
            if (isCancelled())
                throw new InterruptedIOException("cancelled");
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a new playlist with the given id, name and metadata, and a track for each file.
     */
    static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index;
         * stops when cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.State.PENDING)
                state = PlaylistLoader.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];
                tracks.add(track);
            }
            if (state == PlaylistLoader.State.RUNNING)
                state = PlaylistLoader.State.DONE;
            return this;
        }

        /**
         * @return a new playlist with this one's id, name, metadata and tracks.
         */
        Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, name);
            copyMetadata(this, playlist);
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
