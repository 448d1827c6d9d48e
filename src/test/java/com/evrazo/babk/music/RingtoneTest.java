/*
 * Tests setting a playlist track as the ringtone, notification or alarm sound from the screen's
 * context menu. It checks the copy in public external storage, the media store insert, the new
 * default sound, and the broadcasts and toasts for success, for the permission flows and for
 * refusals. setUp mounts storage, makes the media provider only record inserts, and collects the
 * service's broadcasts. It also saves a three-track list, so every launch shows the same rows.
 * Permissions and the write-settings app op are changed through shadows of the application and
 * AppOpsManager.
 */
package com.evrazo.babk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcast actions.
     */
    private static final String SERVICE = "com.example.babk.music.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Filled in arrival order by the receiver registered in setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Storage starts mounted so the storage check passes; the refusal test sets it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app targets API 28, whose media store takes _data rows; Robolectric's fake media
        // provider refuses them as scoped storage does, so inserts are only recorded
        ShadowContentResolver.registerProviderInternal("media", null);
        // Listens for both the success and the error broadcast, so a test can check which one came
        // last.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // track 0 an asset, 1 a live stream, 2 an asset that is not there
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio617636/playlist_0", null);
        expander.setTracks(new String[] {"tone_a.wav", "tone_c.wav", "missing.wav"},
                new String[] {"Tone A", "Live", "Missing"}, new String[] {"", "", ""},
                new String[] {"audio", "live_stream", "audio"});
        new Playlist.PlaylistFile(expander.build()).save(app, "Audio617636_playlist.json");
    }

    // context menu group 1 ringtone, 2 notification, 3 alarm, for the track at index
    private void choose(Audio617636 activity, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /**
     * MODE_ERRORED denies the app permission to write system settings for this app, and
     * MODE_ALLOWED grants it.
     */
    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private String lastBroadcast() {
        // Returns null when nothing has been broadcast, so the no-broadcast tests can use it too.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void choosingASoundCopiesRegistersAndMakesTheTrackTheDefault() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Audio617636 activity = host.launch(null).get();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // For an asset stream, available gives the bytes left, which here is the whole file size
        // the copy must match.
        int size = app.getAssets().open("tone_a.wav").available();

        // Pass i uses context group i + 1 on track 0. It must add exactly one insert, whose only
        // true flag is the one for type i, and raise the broadcast count by one.
        for (int i = 0; i < 3; i++) {
            choose(activity, i + 1, 0);

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav");
            // The copy goes into the public folder for the sound type and keeps the asset's name.
            assertEquals(size, copy.length());
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            assertEquals(i + 1, inserts.size());
            ContentValues values = inserts.get(i).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone A", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < 3; f++)
                assertEquals(flags[f], f == i, values.getAsBoolean(flags[f]));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(i + 1, broadcasts.size());
            assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
            assertEquals(activity.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutWriteSettingsTheSoundIsSetOnceAllowedAndDroppedWhenRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio617636 activity = host.launch(null).get();

        // refused: back from the settings screen without the permission drops the request
        choose(activity, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The first result comes while the permission is still denied and drops the pending
        // request. The second result, though the permission is allowed by then, has nothing left
        // to set.
        activity.onActivityResult(50, 0, null);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        host.settle();
        assertTrue(broadcasts.isEmpty());

        // allowed: the pending alarm sound is set on return
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(activity, 3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code -1 is RESULT_OK; with the permission now allowed, the pending alarm sound is
        // set.
        activity.onActivityResult(50, -1, null);
        host.settle();
        assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutStoragePermissionItIsAskedForAndTheSoundSetWhenGranted() {
        Audio617636 activity = host.launch(null).get();

        choose(activity, 2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 2 is used for the storage permission asked for on behalf of the
        // notification sound.
        assertEquals(2, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertTrue(broadcasts.isEmpty());

        shadowOf(app).grantPermissions(STORAGE);
        // Granting storage and passing the result back sets the sound chosen before the request.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void refusalsAreWordedAndNothingIsSet() {
        shadowOf(app).grantPermissions(STORAGE);
        // An activity that is set up but never settled has no playlist loaded, so the choice is
        // refused with error_no_playlist.
        Audio617636 early = Robolectric.buildActivity(Audio617636.class).setup().get();
        choose(early, 2, 0);
        assertEquals(early.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        Audio617636 activity = host.launch(null).get();
        // Track 1 is a live stream, which cannot be copied; the message names the alarm sound.
        choose(activity, 3, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone radio, only the ringtone is refused, with the Wi-Fi message.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Removing storage refuses the notification sound too, and no refusal in this test
        // broadcasts anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aFailingCopyBroadcastsAndShowsTheError() {
        shadowOf(app).grantPermissions(STORAGE);
        Audio617636 activity = host.launch(null).get();

        // Track 2, missing.wav, is not among the assets, so the copy fails.
        choose(activity, 2, 2);

        assertEquals(SERVICE + "ERROR", lastBroadcast());
        // The first broadcast is the only one, and its message text is also shown in the toast.
        String message = broadcasts.get(0).getStringExtra("com.example.babk.music.extra.ERROR_MESSAGE");
        assertNotNull(message);
        assertEquals(activity.getString(R.string.unable_to_set_sound, message), ShadowToast.getTextOfLatestToast());
        // No default notification sound may be set after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
