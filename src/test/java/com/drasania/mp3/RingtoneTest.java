/*
 * Tests setting a track as ringtone, notification or alarm sound from row 0's context menu, using
 * TrackInfoTest's menu and choose helpers. Launches differ by whether storage permission is
 * granted, and canWriteSettings, answer and grant play the system's side of the write-settings
 * prompt, the rationale dialog and the permission result. A success is checked through the default
 * URI RingtoneManager reports and the media store entry behind it, while refusals are checked by
 * toasts and by no service having been started. The last test starts the service directly and
 * listens for its error broadcast.
 */
package com.drasania.mp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.drasania.mp3.TrackInfoTest.choose;
import static com.drasania.mp3.TrackInfoTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Audio451257 launch(boolean permission) {
		// Storage is mounted on every launch; only the permission depends on the argument.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (permission)
			shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		return Host.launch(null).get();
	}

	private void canWriteSettings(boolean allowed) {
		// MODE_ERRORED makes the app look as if it may not write system settings, which brings up
		// the prompt.
		app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
			app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Uri awaitDefault(int type) {
		// Returns null if no default appears within the wait; callers assert on what comes back.
		Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000);
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	/** The default's media store entry: flagged, its file a copy in the public folder. */
	private void assertCopied(Uri uri, String directory, String flag) {
		// Column 0 is the file path and column 1 the type flag being checked.
		Cursor entry = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null);
		assertTrue(entry.moveToFirst());
		File file = new File(entry.getString(0));
		// The copy must sit directly in the public folder for its type under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
		assertTrue(file.length() > 0);
		assertEquals(1, entry.getInt(1));
		entry.close();
	}

	private static void answer(int which) {
		AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
		// 0 is not one of the dialog button constants, so it stands for cancelling the prompt
		// instead of pressing a button.
		if (which == 0)
			prompt.cancel();
		else
			prompt.getButton(which).performClick();
		Host.run();
	}

	/** The system's answer to the last permission request. */
	private static void grant(Audio451257 activity, int result) {
		// The result goes through the activity-result path under Robolectric's permission-request
		// key, carrying the request code of the last request.
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { WRITE_EXTERNAL_STORAGE })
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
			shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, data);
	}

	@Test
	public void ringtoneFromAssetTrack() {
		Audio451257 activity = launch(true);
		// With permission already granted, row 0's asset track is copied and becomes the default
		// ringtone.
		choose(activity, menu(activity), R.string.audio_context_menu_ringtone);
		assertCopied(awaitDefault(RingtoneManager.TYPE_RINGTONE), Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
	}

	@Test
	public void notificationAndAlarmSoundsEachTheirOwnDefault() {
		Audio451257 activity = launch(true);
		choose(activity, menu(activity), R.string.audio_context_menu_notification_sound);
		choose(activity, menu(activity), R.string.audio_context_menu_alarm_sound);
		Uri notification = awaitDefault(RingtoneManager.TYPE_NOTIFICATION);
		Uri alarm = awaitDefault(RingtoneManager.TYPE_ALARM);
		// Setting the other two types leaves the ringtone default untouched.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertCopied(notification, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);
		assertCopied(alarm, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
	}

	@Test
	public void writeSettingsPromptOpensSettingsThenAsksForStorage() {
		Audio451257 activity = launch(false);
		canWriteSettings(false);
		choose(activity, menu(activity), R.string.audio_context_menu_ringtone);
		// The positive button opens the system's write-settings screen for this package and waits
		// for its result.
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.drasania.mp3", settings.intent.getDataString());
		canWriteSettings(true);
		// Coming back from settings once writing is allowed goes on to request storage permission
		// with request code 1.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		// The other button and cancelling clear the request: a later return asks for nothing.
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, 0 }) {
			canWriteSettings(false);
			choose(activity, menu(activity), R.string.audio_context_menu_alarm_sound);
			answer(which);
			canWriteSettings(true);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
			assertSame(request, shadowOf(activity).getLastRequestedPermission());
		}
	}

	@Test
	public void storagePermissionRequestedWithRationaleThenGrantedOrDenied() {
		Audio451257 activity = launch(false);
		choose(activity, menu(activity), R.string.audio_context_menu_ringtone);
		// Without a rationale to show, the storage request goes out at once with code 1.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		grant(activity, PackageManager.PERMISSION_DENIED);
		// A denial starts no service.
		assertNull(shadowOf(app).peekNextStartedService());
		// Once a rationale should be shown, the alarm choice first opens a dialog, and its
		// positive button sends the request with code 3.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(activity, menu(activity), R.string.audio_context_menu_alarm_sound);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		grant(activity, PackageManager.PERMISSION_GRANTED);
		// Granting that request lets the alarm sound be set.
		assertNotNull(awaitDefault(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusalsToastTheirReasons() {
		Audio451257 activity = launch(true);
		// Removed storage is refused with a toast before any permission step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(activity, menu(activity), R.string.audio_context_menu_alarm_sound);
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The ringtone item is offered only with telephony; the check repeats when it is chosen.
		ContextMenuBuilder menu = menu(activity);
		// Telephony is switched off after the menu was built, so the ringtone item is still
		// offered.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(activity, menu, R.string.audio_context_menu_ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// A live stream row is refused for the notification sound.
		Audio451257 stream = TrackInfoTest.launchStream("http://127.0.0.1:1/stream", null).get();
		choose(stream, menu(stream), R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		// None of the refusals started the service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void serviceReportsItemWithoutFile() {
		Host.start();
		List<Intent> results = new ArrayList<>();
		// Both the service's error and success actions are heard, so an unexpected success shows
		// up as the wrong action.
		IntentFilter filter = new IntentFilter(SetRingtoneService.ERROR);
		filter.addAction(SetRingtoneService.RINGTONE_SET);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
		// A URL item whose file the service cannot fetch.
		item.fileName = "http://127.0.0.1:1/missing.mp3";
		item.type = AudioItem.AudioItemType.URL;
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(SetRingtoneService.AUDIO_ITEM, item.build())
			.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		Host.runUntil(() -> !results.isEmpty(), 5000);
		assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
		assertNotNull(results.get(0).getStringExtra(SetRingtoneService.MESSAGE));
		// The failure leaves no default ringtone and adds nothing to the media store.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
