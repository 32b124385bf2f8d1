/*
 * Checks Playlist's movement rules on plain asset playlists: next and previous at the ends under
 * each repeat mode, the shuffled play order, and isSame. next returns whether it moved on to a
 * track to play, and its AdvanceReason decides how ONE_TRACK acts.
 */
package com.telsara.music.davido;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules that playing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks are named track0.ogg upward, with the file name filling three columns. All are of
     * type ASSET, and the id is used as the name too.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, files, types).build();
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(2);
        // Under the mode as built, the last track ending gives false and the index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track that ended, but refuses a manual next from the last track.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysOrWrapsRound() {
        Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(0);
        // Previous at the first track stays there; under ALL_TRACKS it wraps round to the last
        // index, 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrdersEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("p", 20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // There are 20 distinct indices, so every track appears exactly once, and the current
        // track 7 leads.
        assertEquals(20, new HashSet<>(playlist.playOrder).size());
        assertEquals(7, (int) playlist.playOrder.get(0));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals((int) playlist.playOrder.get(1), playlist.getCurrentIndex());
        assertTrue(!playlist.playOrder.equals(Arrays.asList(7, 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14,
                15, 16, 17, 18, 19)));
    }

    @Test
    public void copiesOfOnePlaylistAreTheSame() {
        // Sameness follows the id and name given to the builder, not the tracks, and null is not
        // the same.
        assertTrue(playlist("p", 2).isSame(playlist("p", 3)));
        assertFalse(playlist("p", 2).isSame(playlist("q", 2)));
        assertFalse(playlist("p", 2).isSame(null));
    }
}
