/*
 * Checks that choosing a sound item in the activity's context menu makes a track the default
 * ringtone, notification or alarm sound, and that each refusal or permission step behaves as the
 * device would. The setup method mounts shared storage, grants storage access, builds the activity
 * and records every local RINGTONE_SET or ERROR broadcast in broadcasts. Each test drives the
 * screen through choose and click, each followed by host.settle. It then checks the broadcast
 * list, toasts, dialogs, started activities and the media store entry behind the default sound
 * URI. Group ids 1, 2 and 3 pick ringtone, notification and alarm, and the item id picks the
 * track.
 */
package com.cynelor.laguratihpurwasih;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes of the received broadcasts in arrival order, compared whole with lists such
     * as RINGTONE_SET then ERROR.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio568329 activity;

    @Before
    public void openScreen() {
        // A mounted state lets choices get past the storage check; the refusal test switches it to
        // removed to get the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One shared storage, as on a device: the public folders lie where the media store puts files.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // With the permission granted up front, choices go straight through; the permission test
        // denies it again to see the request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host = new Host();
        activity = Robolectric.buildActivity(Audio568329.class).setup().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only if all its categories are in the filter, so adding DEFAULT lets
        // broadcasts carrying that category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the service prefix, so the RINGTONE_SET action is
                // stored as "RINGTONE_SET".
                broadcasts.add(intent.getAction().replace("com.cynelor.laguratihpurwasih.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /**
     * Builds a context menu item whose item id is the track and whose group id is the sound type,
     * so choose(3, 2) asks for track 2 as the alarm sound; the activity must report it handled.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        host.settle();
    }

    /**
     * Presses a button of the most recent dialog, which must be an AlertDialog or the cast fails.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * Sets the write-settings app op for this app's uid and package, so the activity sees that
     * access as allowed or refused.
     */
    private static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The default sound of the type is a media store entry marked as that kind, whose file in the
     * type's shared folder holds the track's audio.
     */
    private void assertDefaultSound(int type, byte[] audio) throws Exception {
        // Maps the type constant to an array index: ringtone 1 gives 0, notification 2 gives 1,
        // alarm 4 gives 2.
        int kind = type == RingtoneManager.TYPE_ALARM ? 2 : type - 1;
        String flag = new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}[kind];
        String folder = new String[]{Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS}[kind];
        // Looks up the entry the default URI points to, asking only for the kind flag and the file
        // path.
        try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{flag, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The kind flag must be 1, i.e. the entry is marked as this type of sound.
            assertEquals(1, cursor.getInt(0));
            File file = new File(cursor.getString(1));
            // The file must sit directly in the type's public folder, for example the alarms
            // folder for an alarm.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Answers the system's permission request as the device does, through the activity's result.
     */
    private void answerPermissionRequest(int requestCode, int result) {
        // The permission request shows up as an activity started for result; its request code must
        // be the one expected.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The extras carry the asked permission and its grant result in the same order, one entry
        // each.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        host.settle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open("Audio568329/playlist_1008278_636870_568329/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachSoundItemMakesTheAssetTrackTheDefaultSoundOfItsType() throws Exception {
        // Settles before any choice; choosing earlier gets the "No playlist" toast, as the refusal
        // test shows.
        host.settle();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g uses types[g - 1], and track 1 of the asset playlist is tone_e.wav.
        for (int group = 1; group <= 3; group++) {
            choose(group, 1);
            assertDefaultSound(types[group - 1], asset("tone_e.wav"));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aRemoteFileIsFetchedAndAFailedFetchIsAnError() throws Exception {
        host.settle();
        // Port 0 lets the system pick a free port; one listener at most is allowed.
        StandInServer server = new StandInServer(0, 1);
        try {
            // Playlist item 2 is the remote track; its path is pointed at the local server.
            AudioItem remote = ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                    .getAdapter()).playlist.getItem(2);
            remote.path = "http://127.0.0.1:" + server.getPort() + "/tone.wav";
            choose(3, 2);
            // The server answers any .wav path with wav(8000, 440), so the saved file must hold
            // exactly those bytes.
            assertDefaultSound(RingtoneManager.TYPE_ALARM, StandInServer.wav(8000, 440));
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            // A path ending in neither .wav nor .html gets a 404, so this fetch fails.
            remote.path = "http://127.0.0.1:" + server.getPort() + "/gone.mp3";
            choose(3, 2);
            // The failed fetch must leave the alarm default where the first success put it.
            assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null)) {
                // Only the entry from the successful fetch exists; the failed one added none.
                assertEquals(1, entries.getCount());
            }
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion.
            server.stop();
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), broadcasts);
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Chosen before settling, when no playlist is loaded yet.
        choose(1, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.settle();
        // Track 3 is the live stream, which cannot become a notification sound.
        choose(2, 3);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Item id 9 names no track the activity can get.
        choose(2, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // With no phone type the ringtone is refused, but the notification choice that follows
        // still succeeds and sends the only RINGTONE_SET.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
        choose(2, 0);
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        // With storage removed the alarm is refused and no broadcast is added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void writeSettingsAccessIsAskedForAndTheAnswerResumesTheRequest() throws Exception {
        host.settle();
        // Starts without write-settings access, so choosing a ringtone first shows the explanation
        // dialog.
        allowWriteSettings(false);
        ShadowActivity shadow = shadowOf(activity);
        // The first pass cancels the settings screen and must set nothing; the second grants
        // access and must resume the same request.
        for (boolean granted : new boolean[]{false, true}) {
            choose(1, 0);
            click(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            // The positive button opens the system screen for changing system settings, aimed at
            // this app's package.
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
            assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
            // The op is changed before the result arrives, because the resumed request checks
            // access again.
            allowWriteSettings(granted);
            shadow.receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            host.settle();
            assertEquals(granted ? 1 : 0, broadcasts.size());
        }
        // Track 0 of the asset playlist is tone_a.wav.
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, asset("tone_a.wav"));
    }

    @Test
    public void storagePermissionIsAskedForWithTheSoundTypeAsRequestCode() throws Exception {
        host.settle();
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(2, 0);
        // The request code is the group id, 2 here; a denial must set nothing.
        answerPermissionRequest(2, PackageManager.PERMISSION_DENIED);

        // With a rationale due, the activity shows its explanation dialog before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(1, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button ends the request without asking the system.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        choose(3, 1);
        assertEquals("Storage access is needed to save the sound.",
                ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.message).getText().toString());
        // The positive button starts the system request, but nothing is set until it is answered.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(broadcasts.isEmpty());
        // Granted before answering, so the resumed request can write to storage.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(3, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, asset("tone_e.wav"));
    }
}
