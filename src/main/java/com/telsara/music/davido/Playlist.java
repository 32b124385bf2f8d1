package com.telsara.music.davido;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order, current track and repeat and shuffle modes. The
 * screen and AudioService share one instance while the service plays it.
 */
class Playlist {

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum LoadMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; TRACK_ENDED is the end of a track, which repeats it in ONE_TRACK.
     */
    enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private static Random random;

    String id;
    String name;
    String activityClassName;
    String audioFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode;
    PlaylistBuilder.Source source;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in shuffled order, followed while shuffleMode is SHUFFLE.
     */
    List<Integer> playOrder = new ArrayList<>();
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The current item's index, -1 for none, and the position in it to resume from, in ms.
     */
    int currentTrack = -1;
    int position;

    Playlist() {
    }

    /**
     * The playlist that store loaded; missing values take their defaults.
     */
    Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        activityClassName = json.optString("activityClassName", null);
        audioFolder = json.optString("audioFolder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        loadMode = json.has("loadMode") ? LoadMode.valueOf(json.optString("loadMode")) : null;
        source = json.has("source") ? PlaylistBuilder.Source.valueOf(json.optString("source")) : null;
        playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", playerState.name()));
        currentTrack = json.optInt("currentTrack", -1);
        position = json.optInt("position", 0);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.Type.valueOf(entry.optString("type")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        JSONArray order = json.optJSONArray("playOrder");
        for (int i = 0; order != null && i < order.length(); i++) {
            playOrder.add(order.optInt(i));
        }
    }

    /**
     * Makes the shared random source that shuffle() draws from.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's track types (the "<screen>_track_types" array) hold a track that is
     * not packaged with the app: such a playlist is loaded, expanded and saved in the background.
     */
    static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        if (id != 0) {
            for (String type : resources.getStringArray(id)) {
                if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) {
                    return true;
                }
            }
        }
        return false;
    }

    int getCount() {
        return items.size();
    }

    /**
     * The same playlist, perhaps another copy of it, has the same id.
     */
    boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentTrack)) {
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
        playOrder = order;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    /**
     * Selects a valid index; another track starts from its beginning.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            if (index != currentTrack) {
                position = 0;
            }
            currentTrack = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Item indexes in the order they play.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder == null || playOrder.size() != items.size()) {
                shuffle();
            }
            return playOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one; at the first it wraps round only when repeating
     * all tracks.
     */
    void previous() {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return;
        }
        int at = order.indexOf(currentTrack) - 1;
        if (at < 0) {
            at = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        setCurrentIndex(order.get(at));
    }

    /**
     * Moves to the track after the current one, or to the first when none is current. A track that
     * ended stays current in ONE_TRACK. After the last track it wraps round in ALL_TRACKS; otherwise
     * the current track stays and false tells that there is no next one.
     */
    boolean next(AdvanceReason reason) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentTrack)) {
            return true;
        }
        int at = order.indexOf(currentTrack) + 1;
        if (at >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            at = 0;
        }
        setCurrentIndex(order.get(at));
        return true;
    }

    /**
     * Builds a playlist from track arrays, in the background where it is expanded.
     */
    static class PlaylistBuilder {

        enum Source {
            RESOURCE_ARRAYS
        }

        enum BuilderSource {
            PENDING,
            RUNNING,
            CANCELLED,
            BUILT
        }

        final String id;
        final String name;
        String audioFolder;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        Source source;
        volatile BuilderSource state = BuilderSource.PENDING;
        int currentTrack = -1;
        int position;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A screen's playlist has the screen's class name as its id.
         */
        PlaylistBuilder(Context context) {
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with its title, description and AudioItem.Type name; stops
         * early once cancelled.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderSource.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.audioFolder = audioFolder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.items = new ArrayList<>(items);
            playlist.setCurrentIndex(currentTrack);
            playlist.position = position;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                state = BuilderSource.BUILT;
            }
            return playlist;
        }

        void cancel() {
            state = BuilderSource.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuilderSource.CANCELLED;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's files, with the time it was saved.
     */
    static class PlaylistStore {

        enum SaveState {
            PENDING,
            RUNNING,
            CANCELLED,
            INVALID
        }

        volatile SaveState state = SaveState.PENDING;
        long savedTime;
        JSONObject json;
        private final Playlist playlist;

        PlaylistStore() {
            this(null);
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == SaveState.CANCELLED;
        }

        /**
         * Reads the file unless cancelled on the way; a file that is no saved playlist leaves the
         * state INVALID.
         */
        void load(Context context, String filename) throws IOException {
            state = SaveState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedTime = json.getLong("savedTime");
                new Playlist(this, context);
            } catch (JSONException | RuntimeException e) {
                state = SaveState.INVALID;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = SaveState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                savedTime = System.currentTimeMillis();
                json.put("savedTime", savedTime);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("activityClassName", playlist.activityClassName);
                json.put("audioFolder", playlist.audioFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("playerState", playlist.playerState.name());
                json.put("currentTrack", playlist.currentTrack);
                json.put("position", playlist.position);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", items);
                json.put("playOrder", new JSONArray(playlist.playOrder));
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
