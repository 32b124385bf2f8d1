/*
 * Drives the launched screen as a user would, through its rows, buttons, seek bar and menu, and
 * checks both what AudioService reports and what the screen shows. Before each test a new Host
 * launches the screen. Every action goes through click, menu or playFor, which end in Host.run, so
 * started intents reach their services and queued work is done before anything is asserted. Host
 * gives every data source 2000 ms of media, so playing for 2100 ms carries any track past its end.
 */
package com.telsara.music.davido;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen's controls, driven as a user would, with AudioService playing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * This is a field initialiser, and JUnit makes a new test instance for each test method, so
     * every test gets its own Host with its own services, executor and LocalBroadcastManager.
     */
    private final Host host = new Host();
    private Audio618953 activity;
    /**
     * This is the one AudioService instance Host keeps. Host answers the screen's bind with its
     * binder, so the screen drives this same object and its getters show what the screen did.
     */
    private AudioService service;

    @Before
    public void start() throws Exception {
        activity = (Audio618953) host.launch();
        service = host.service(AudioService.class);
    }

    /**
     * Lets 20 ms of main-looper time pass first so the list can lay out or rebind its rows after a
     * change. If a row has no laid-out holder, findViewHolderForAdapterPosition returns null and
     * the lookup fails with a NullPointerException.
     */
    private View row(int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * performClick runs the listener at once on the test thread. The Host.run after it delivers
     * the services the click started and drains their work, so the next assertion sees the settled
     * state.
     */
    private void click(View view) throws Exception {
        view.performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's clock by millis and runs the callbacks due in that span, such as
     * time updates and the media player reaching a track's end. It then settles any service starts
     * those callbacks caused.
     */
    private void playFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * A row counts as current only when its typeface style is exactly BOLD; a null typeface or
     * BOLD_ITALIC counts as not bold.
     */
    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private String prefs(String key) {
        return activity.getSharedPreferences("com.telsara.music.davido.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        click(row(1));

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        // Host's 2000 ms of media, written as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(bold(row(1)));
        assertFalse(bold(row(0)));
    }

    @Test
    public void pauseBlinksTheTimeThenPlayResumesAndStopEnds() throws Exception {
        click(row(0));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current time blinks on a 500 ms beat: it is hidden after the first
        // half second and shown again after the next.
        playFor(500);
        assertFalse(shown(R.id.time_current));
        playFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        // Another track tapped while paused plays instead.
        click(R.id.pause);
        click(row(1));
        assertEquals("Evening Tone", service.getCurrentItem().title);
        // Played again while the screen was away, the time shows steadily on return.
        click(R.id.pause);
        // The play intent is started on the application and delivered by Host.run, not clicked, so
        // the service changes state while the screen is stopped.
        host.controller.pause().stop();
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.run();
        host.controller.restart().resume();
        playFor(500);
        assertTrue(shown(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThePlayingTrackOrOnlyTheSelection() throws Exception {
        click(row(0));
        click(R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);

        Playlist other = new Playlist.PlaylistBuilder("other", "other").addTracks(new String[]{"a.ogg"},
                new String[]{"A"}, new String[]{""}, new String[]{"ASSET"}).build();
        // Once the service holds a one-track playlist other than the screen's, next leaves the
        // service's track unchanged. It only moves the bold selection on the screen, from row 0 to
        // row 1.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertTrue(bold(row(1)));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        click(row(0));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Touches at mid-height, three quarters of the way along the track between the paddings.
        // On a bar whose max is 2000 that is 0.75 × 2000 = 1500 ms.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.run();

        // Allows 50 ms either way. 1500 ms shows as 0:01, so the display drops the half second
        // instead of rounding it.
        assertEquals(1500, service.getCurrentPosition(), 50);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleDrawsAPlayOrderThatNextFollowsAndIsKept() throws Exception {
        click(row(0));
        // Turning shuffle on shows a toast, saves SHUFFLE under PLAYLIST_MODE and draws a play
        // order that starts at the playing index 0. Next then goes to the track at playOrder[1],
        // not to row 1.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(0, (int) playlist.playOrder.get(0));
        click(R.id.next);
        assertEquals(playlist.getItem(playlist.playOrder.get(1)), service.getCurrentItem());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatModesDecideWhatFollowsATrack() throws Exception {
        // The repeat indicator is tapped before anything plays; its first tap selects ONE_TRACK
        // and saves it at once.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        click(row(2));
        // 2100 ms passes the 2000 ms track's end. Under ONE_TRACK the row 2 track starts again and
        // keeps playing.
        playFor(2100);
        assertEquals("Davido Live", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        // Under ALL_TRACKS, the end of row 2 wraps round to row 0, so row 2 is the last row.
        playFor(2100);
        assertEquals("Morning Tone", service.getCurrentItem().title);

        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        click(row(2));
        playFor(2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void theScreenKeepsItsStateAcrossAConfigurationChange() throws Exception {
        click(row(0));
        // Both screen fields are set by hand before the recreate, and the new instance must hold
        // the same values. The title and the pause button must come back from the service, which
        // is still running.
        activity.trackTitle = "Morning Tone";
        activity.showingTrackInfo = true;
        activity = (Audio618953) host.recreate();

        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("Morning Tone", activity.trackTitle);
        assertTrue(activity.showingTrackInfo);
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingShowsANotificationThatOpensTheScreen() throws Exception {
        click(row(0));
        // Playing puts the service in the foreground with a notification. Sending that
        // notification's content intent must start Audio618953 with the fromNotification flag set.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        tap.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Audio618953.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilItComesBack() throws Exception {
        click(row(0));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        // The user's own pause holds when focus comes back.
        click(R.id.play);
        // This transient loss pauses the track the previous click resumed. The next two clicks
        // resume it and then pause it by hand before focus returns.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        click(R.id.play);
        click(R.id.pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void aTrackThatCantBePlayedIsRetriedThenReported() throws Exception {
        // Preparing from this data source throws. The assertions below expect the row 2 track to
        // hit this failure on every attempt.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8000/stream"), new IOException());
        click(row(2));

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Three attempts are made before the service gives up in Stopped and the screen shows the
        // failure in the title view. Choosing another track starts the count from 0 again.
        assertEquals(3, service.retryCount);
        assertEquals("Unable to play Davido Live", text(R.id.track_title));
        click(row(0));
        assertEquals(0, service.retryCount);
        assertNotEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
