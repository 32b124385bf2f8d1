/*
 * Checks that a track chosen from the list's context menu becomes the default ringtone,
 * notification or alarm sound, going through the settings and storage rationale dialogs and the
 * permission request. It also checks the refusals shown as toasts and the text that sharing sends.
 * Each test makes its own Host. recordResults mounts storage and records the last segment,
 * RINGTONE_SET or ERROR, of each broadcast the ringtone service sends. assertDefaultSound follows
 * the default uri of a type to a media store row and compares that row's content with the asset.
 */
package com.telsara.music.davido;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StreamServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The assets subfolder that holds the tracks. It is used both to read the expected bytes and
     * as the folder the stream server serves from.
     */
    private static final String FOLDER = "Audio618953/playlist_1065902_872899_618953/";

    private final List<String> results = new ArrayList<>();

    /** Mounted storage, and a record of the service's broadcasts. */
    private void recordResults() {
        // Storage is mounted first because the screen refuses to save a sound when it is
        // unmounted, as refusesWhatCannotBeSetWithAToast shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.telsara.music.davido.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.telsara.music.davido.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so each full action name is recorded as
                // RINGTONE_SET or ERROR.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Answers the latest dialog, a rationale with message, with OK. */
    private static void confirm(String message) {
        // The dialog is cast to the support AlertDialog. Its message must match before the
        // positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** What the MANAGE_WRITE_SETTINGS screen grants or takes back. */
    private static void writeSettings(Host host, int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED makes the
        // screen send the user to the settings screen first; MODE_ALLOWED lets it go on.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    /** The default sound of type is a media store row in the public folder directory, holding the asset. */
    private static void assertDefaultSound(Activity activity, int type, String directory, String asset, String flag)
            throws Exception {
        // The flag column, such as is_alarm, must read 1. relative_path is compared with its
        // slashes removed, so a stored "Alarms/" matches DIRECTORY_ALARMS. The row's content must
        // equal the asset byte for byte.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        Cursor row = activity.getContentResolver().query(sound, new String[]{"relative_path", flag}, null, null, null);
        row.moveToFirst();
        assertEquals(directory, row.getString(0).replace("/", ""));
        assertEquals(1, row.getInt(1));
        row.close();
        assertArrayEquals(bytes(activity.getAssets().open(FOLDER + asset)),
                bytes(activity.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        Host host = new Host();
        recordResults();
        Activity activity = host.launch();
        // Both rationales are to be shown and write settings start out denied, so setting the
        // ringtone walks the whole chain: settings rationale, settings screen, storage rationale,
        // then the permission request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        writeSettings(host, AppOpsManager.MODE_ERRORED);

        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Set as ringtone"));
        confirm("The app needs to modify system settings to set the sound.");
        host.run();
        // The settings screen is started for a result, naming this app's package by a package:
        // uri.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.telsara.music.davido", settings.intent.getDataString());
        writeSettings(host, AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result is delivered, so the screen finds the grant on
        // return and moves on to the storage rationale.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm("The app needs storage access to save the sound.");
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        // The permission is granted on the application before the callback, so a later permission
        // check agrees with the callback.
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertDefaultSound(activity, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                "morning_tone.ogg", "is_ringtone");
        assertEquals(Arrays.asList("RINGTONE_SET"), results);

        // With both grants in place, the notification and alarm sounds are set from rows 1 and 0
        // with no dialog.
        activity.onContextItemSelected(Host.contextMenuItem(activity, 1, "Set as notification sound"));
        host.run();
        assertDefaultSound(activity, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "evening_tone.ogg", "is_notification");
        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Set as alarm sound"));
        host.run();
        assertDefaultSound(activity, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                "morning_tone.ogg", "is_alarm");
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    /** A remote file is fetched by its uri; a missing one ends in ERROR and leaves the default as it was. */
    @Test
    public void setsARemoteFileAndReportsAFailedFetch() throws Exception {
        Host host = new Host();
        recordResults();
        Activity activity = host.launch();
        shadowOf(host.app).grantPermissions(STORAGE);
        // Serves the track files from the source tree's copy of the asset folder; the url is built
        // from the port the server reports.
        StreamServer server = new StreamServer(0, new File("src/main/assets/" + FOLDER), null, "", 1, 128);
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.audioFolder = "Audio618953/playlist_1065902_872899_618953";
        builder.addTracks(new String[]{url + "evening_tone.ogg", url + "missing.ogg"},
                new String[]{"Remote Tone", "Missing Tone"}, new String[]{"", ""},
                new String[]{"REMOTE_FILE", "REMOTE_FILE"});
        // The built playlist becomes the manager's current one, and the PLAYLIST_LOADED broadcast
        // is sent by hand, named as the manager's own, so the screen lists the two remote tracks.
        Audio618953_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent loaded = new Intent("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_LOADED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(loaded.addCategory(Intent.CATEGORY_DEFAULT));
        host.run();

        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Set as alarm sound"));
        host.run();
        assertDefaultSound(activity, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                "evening_tone.ogg", "is_alarm");
        // This is the alarm uri after the good fetch. The failed fetch of the file the server
        // lacks must leave it unchanged and end in one ERROR broadcast.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        activity.onContextItemSelected(Host.contextMenuItem(activity, 1, "Set as alarm sound"));
        host.run();
        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Share"));
        server.stop();
        assertShared(activity, "Listening to Remote Tone " + url + "evening_tone.ogg");
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
    }

    @Test
    public void refusesWhatCannotBeSetWithAToast() throws Exception {
        Host host = new Host();
        recordResults();
        shadowOf(host.app).grantPermissions(STORAGE);
        // A storage grant reaching a screen re-created while the system asked, its pending track gone:
        // before its playlist has loaded, and after.
        Activity activity = StartApp.launch().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Launched without Host.run, so nothing the screen started has run when the first grant
        // arrives. The Host.run between the two grants is what loads the playlist.
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, granted);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.run();
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, granted);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        // Each refusal below shows its toast at once, before any Host.run, and none reaches the
        // ringtone service, so results stays empty.
        activity.onContextItemSelected(Host.contextMenuItem(activity, 2, "Set as notification sound"));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        MenuItem ringtone = Host.contextMenuItem(activity, 0, "Set as ringtone");
        // PHONE_TYPE_NONE makes the device report no telephony.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no telephony, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Storage is unmounted only now, after recordResults had mounted it.
        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Set as alarm sound"));
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        host.run();
        assertEquals(Arrays.asList(), results);
    }

    private static void assertShared(Activity activity, String text) {
        // Takes the next started activity, so each share must be checked before another activity
        // starts. That activity must be a plain-text ACTION_SEND carrying the given text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        Host host = new Host();
        Activity activity = host.launch();
        activity.onContextItemSelected(Host.contextMenuItem(activity, 1, "Share"));
        assertShared(activity, "Listening to Evening Tone");
        // With nothing played yet, the share menu item sends a fixed text that names no track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared(activity, "Listening to Davido Music");

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared(activity, "Listening to Morning Tone");
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        // After stop, the share still names the last track played.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared(activity, "Listening to Morning Tone");
    }
}
