/*
 * Robolectric tests that drive the Audio470281 screen through its context menu and options menu to
 * set sounds as ringtone, notification or alarm, and to share them. Each test first calls launch,
 * which builds a ServiceHost, can save a three-row playlist, starts the screen and registers a
 * local receiver that collects the service's RINGTONE_SET and ERROR broadcasts into broadcasts.
 * select sends a menu item to the screen. host.run then delivers the queued SetRingtoneService
 * starts, so MediaStore rows, default sounds and broadcasts appear only after it. The storage
 * permission, its rationale and the write-settings app op are set through shadows before each
 * selection.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import host.WebStreamHost;

/** Set a sound as ringtone, notification or alarm, and share it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * The trailing dot lets "RINGTONE_SET" or "ERROR" be appended to form the full broadcast
     * actions.
     */
    private static final String SERVICE = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Group ids that select puts on the menu item: the group picks the action and the item id
     * picks the row.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled in arrival order by the receiver in launch, so tests read results by index.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceHost host;
    private Audio470281 activity;
    private WebStreamHost web;

    @After
    public void stopWeb() {
        // web exists only after launch(true), so tests that launched without the custom playlist
        // have nothing to stop.
        if (web != null) {
            web.stop();
        }
    }

    /**
     * With custom true the saved playlist holds Chime, a missing asset and a live stream. Opened as
     * from the notification, so nothing autoplays; storage is mounted.
     */
    private void launch(boolean custom) throws Exception {
        host = new ServiceHost();
        // Mounted storage lets the storage check pass; the refusal test switches to read-only and
        // back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (custom) {
            web = new WebStreamHost(folder.getRoot());
            web.start();
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.id = "Audio470281/playlist_0";
            // Rows become 0 Chime (asset), 1 Missing (an asset that does not exist) and 2 Live
            // (the stream), with an empty description array.
            builder.setTracks(new String[]{"chime.wav", "missing.wav", web.getBaseUrl() + "/stream"},
                    new String[]{"Chime", "Missing", "Live"}, new String[0],
                    new String[]{"ASSET", "ASSET", "LIVE_STREAM"});
            new Playlist.Storage(builder.build()).save(host.app, "Audio470281_playlist.json");
        }
        activity = host.launch(new Intent(host.app, Audio470281.class).putExtra("fromNotification", true)).get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An IntentFilter matches only intents whose categories it all contains, so broadcasts
        // tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void select(int group, int position) {
        // The item id is the row position; idling afterwards lets posted dialogs, toasts and
        // service starts happen before the test checks them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rationale(boolean shown) {
        // When true, the screen shows its explanation dialog instead of requesting storage at
        // once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, shown);
    }

    private void canWrite(boolean allowed) {
        // The write-settings check reads this app op for the app's uid and package; MODE_ERRORED
        // makes it report no permission.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * A result with the setting now granted must not go on to a storage request, which shows that
     * no pending set is kept; canWrite is reset to false for the caller.
     */
    private void assertNothingResumes(int requestCode) {
        canWrite(true);
        activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        canWrite(false);
    }

    /** Checks the latest dialog's message and presses one of its buttons. */
    private void answer(int messageId, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message view is compared with the string resource, so the right prompt is confirmed
        // before its button is pressed.
        assertEquals(activity.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the plain-text ACTION_SEND that the screen started. */
    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String optionsShare() {
        shadowOf(activity).clickMenuItem(R.id.share);
        return shared();
    }

    private String toast() {
        // The toast is posted, so the looper must idle before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void setAsPassesBothPromptsThenCopiesRegistersAndMakesDefault() throws Exception {
        launch(false);
        // Both the write setting and storage start out missing, so the first set meets both
        // prompts in turn.
        canWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        rationale(true);
        // Row 1 of the default playlist is Bell, as the share test confirms.
        select(NOTIFICATION, 1);
        // The write-settings prompt comes first; storage is asked only after the settings page
        // returns.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The settings page is opened for this app's package only.
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), page.intent.getData());

        // The app op is granted before the result comes back, so the screen sees the setting when
        // it resumes the pending set.
        canWrite(true);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Granting the storage request resumes the pending notification set.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Allowed now: the other two types go straight to the service.
        select(RINGTONE, 0);
        select(ALARM, 2);
        // All three service starts are queued until here; run delivers them in order.
        host.run();

        // Index i follows the order of the sets: notification with row 1 bell, ringtone with row 0
        // chime, alarm with row 2 beep.
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
        String[] files = {"bell.wav", "chime.wav", "beep.wav"};
        String[] folders = {"Notifications/", "Ringtones/", "Alarms/"};
        String[] flags = {AudioColumns.IS_NOTIFICATION, AudioColumns.IS_RINGTONE, AudioColumns.IS_ALARM};
        List<ShadowContentResolver.InsertStatement> rows =
                shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(3, broadcasts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(i).getAction());
            ContentValues row = rows.get(i).getContentValues();
            // Each type is copied into its own folder, e.g. the notification row goes under
            // "Notifications/".
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (String flag : flags) {
                // Only the row's own type flag is true; the flag name is the failure message.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (InputStream asset = host.app.getAssets().open("Audio470281/" + files[i]);
                 InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
                // Equal bytes prove that the default URI points at a full copy of the asset.
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void refusalsShowTheirToastsAndStartNothing() throws Exception {
        // The custom playlist is used so that row 2 is a live stream.
        launch(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Read-only storage counts as no storage, even though the permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(RINGTONE, 0);
        assertEquals("Unable to set the ringtone: no external storage", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(NOTIFICATION, 2);
        assertEquals("A live stream can't be set as notification sound", toast());
        // With no phone radio, ringtone sets are refused with the Wi-Fi message.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(RINGTONE, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        // None of the three refusals started the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Without a phone only the ringtone is refused.
        select(ALARM, 0);
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void declinedPromptsClearThePendingSetAndAMissingAssetBroadcastsError() throws Exception {
        launch(true);
        canWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        // Back from the system page without the setting, or the prompt declined: the pending set
        // is dropped, so a later result with the setting resumes nothing.
        select(ALARM, 0);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelled while the app op is still denied, so the set is dropped.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        // The settings page's request code is reused to send later, stray results.
        assertNothingResumes(page.requestCode);
        select(ALARM, 0);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // A declined prompt opens no settings page.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNothingResumes(page.requestCode);
        // From here only storage is missing, so each set goes straight to the storage step.
        canWrite(true);
        // Storage: a declined explanation asks nothing; a refused request sets nothing.
        rationale(true);
        select(ALARM, 0);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With no rationale, the screen requests storage at once, without a dialog.
        rationale(false);
        select(ALARM, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A late settings result after the refusal must not ask again: the last request stays the
        // same object.
        activity.onActivityResult(page.requestCode, Activity.RESULT_OK, null);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        host.run();
        // Nothing reached the service, so no broadcast and no default alarm.
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // A missing asset: the service reports ERROR and sets nothing.
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 1 is missing.wav, which is not in the assets.
        select(NOTIFICATION, 1);
        host.run();
        // broadcasts was empty before, so this one ERROR is the only result of the set.
        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheRowLabelOrWhatIsPlayingOrTheCurrentTrackOrTheTitle() throws Exception {
        launch(false);
        // With nothing playing and no row chosen, the share names the screen's title.
        assertEquals("Listening to Sounds", optionsShare());
        select(SHARE, 1);
        assertEquals("Listening to Bell", shared());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Clicking row 2 plays Beep; run delivers the play request so AudioService prepares it.
        recycler.getChildAt(2).performClick();
        host.run();
        assertTrue(host.get(AudioService.class).isPrepared());
        assertEquals("Listening to Beep", optionsShare());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertFalse(host.get(AudioService.class).isPrepared());
        // After stop the player is no longer prepared, yet the share still names the current
        // track.
        assertEquals("Listening to Beep", optionsShare());
    }
}
