/*
 * Drives Main_Activity under Robolectric through launch, the permission answers, the choice of
 * input and output, the audio loop, settings, invites, the rating prompt and teardown. Outcomes
 * are read through shadows of the audio manager, power manager, toasts, dialogs and started
 * intents, and through the log lines that the stub SDK classes write, which logged() searches by
 * tag. Most tests call launch(), which grants the microphone first and keeps the controller in a
 * field so that stopTheLoop() can stop a loop that a test leaves running. Play and stop tap the
 * play button and then poll with await(), because the loop's own thread moves the AudioTrack
 * outside the main looper.
 */
package com.example.umer.speak;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.share.widget.AppInviteDialog;
import com.synapse.megafone.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Main_ActivityTest {

    /**
     * assertEquals on these relies on PorterDuffColorFilter comparing by color and mode, so a
     * fresh filter with the same pair matches the one that the activity set.
     */
    private static final PorterDuffColorFilter RED = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    private static final PorterDuffColorFilter WHITE = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

    private ActivityController<Main_Activity> controller;

    @After
    public void stopTheLoop() throws InterruptedException {
        // Only a running loop is stopped, since stop() taps play and would otherwise start one.
        if (controller != null && controller.get().isRecording) {
            stop(controller.get());
        }
    }

    @Test
    public void launchShowsTheMixerAndSendsTheScreenHit() {
        Main_Activity activity = launch();
        for (int id : new int[] {R.id.cd_imageview, R.id.native_imageview, R.id.adView, R.id.seekBar_volume,
                R.id.playstop_button, R.id.settingButton, R.id.button_share, R.id.input_PhoneMic,
                R.id.input_HeadphoneMic, R.id.input_bluetooth, R.id.output_PhoneSpeaker,
                R.id.output_Headphone, R.id.output_Bluetooth}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(logged("AdView", "Banner ad requested"));
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.volumeSeekbar.getMax());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // WakeLock has no getter for its level, so the private flags field is read directly.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(logged("Tracker", "Image~Mixer Screen"));
    }

    @Test
    public void appLinkLaunchLogsItsTargetUrl() {
        Bundle appLinkData = new Bundle();
        // The App Link extra is a Bundle under al_applink_data whose target_url the activity logs.
        appLinkData.putString("target_url", "https://example.com/megafone");
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);
        // The microphone is granted up front so that launch raises no permission request.
        grantMicrophone();
        controller = Robolectric.buildActivity(Main_Activity.class, intent).setup();
        assertTrue(logged("Activity", "App Link Target URL: https://example.com/megafone"));
    }

    @Test
    public void microphonePermissionIsAskedForAndADenialWarns() {
        controller = Robolectric.buildActivity(Main_Activity.class).setup();
        Main_Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 has to match the code that answerPermission() dispatches with.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An interrupted request comes back with empty arrays.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1), ClassParameter.from(Intent.class, null));
        // A result with empty arrays counts as neither a grant nor a denial, so no warning is
        // shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle());
        // The warning can't be dismissed, so the user has to choose one of its buttons.
        assertFalse(shadowOf(warning).isCancelable());
    }

    @Test
    public void seekbarSetsTheMusicVolume() {
        Main_Activity activity = launch();
        activity.volumeSeekbar.setProgress(3);
        // The seekbar's maximum is the stream's maximum volume, so progress 3 maps directly to
        // volume 3.
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void inputIsChosenOnlyWhenItsDeviceIsThere() {
        Main_Activity activity = launch();
        activity.inputPhone.performClick();
        assertTrue(activity.isInputSelected);
        assertTrue(activity.inputPhone.isSelected());
        assertEquals(RED, tint(activity.inputPhone));

        // No wired headset is reported yet, so the tap is refused with a toast and the earlier
        // choice stays.
        activity.inputHeadphoneMic.performClick();
        assertEquals("Please connect the Headset first", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.inputPhone.isSelected());

        // The shadow AudioManager then reports a wired headset, which the next tap accepts.
        audio().setWiredHeadsetOn(true);
        activity.inputHeadphoneMic.performClick();
        assertTrue(activity.inputHeadphoneMic.isSelected());
        assertFalse(activity.inputPhone.isSelected());
        // Choosing another input puts the previous button back to the white tint.
        assertEquals(WHITE, tint(activity.inputPhone));
    }

    @Test
    public void outputIsChosenOnlyWhenItsDeviceIsThere() {
        Main_Activity activity = launch();
        activity.outputBluetooth.performClick();
        assertEquals("Please connect the Bluetooth Device first", ShadowToast.getTextOfLatestToast());
        // A refused output leaves nothing chosen.
        assertFalse(activity.isOutputSelected);

        activity.outputPhone.performClick();
        assertTrue(activity.isOutputSelected);
        assertTrue(activity.outputPhone.isSelected());
        assertEquals(RED, tint(activity.outputPhone));
    }

    @Test
    public void playLoopsTheMicrophoneToTheOutput() throws InterruptedException {
        Main_Activity activity = launch();
        byte[] voice = {1, 2, 3, 4, 5, 6, 7, 8};
        // The source hands out the 8 bytes on the first read and 0 on every later read, so only
        // these bytes can reach the track.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private boolean fed;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (fed) {
                    return 0;
                }
                fed = true;
                System.arraycopy(voice, 0, data, offset, voice.length);
                return voice.length;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer written to any AudioTrack is appended here, possibly from the loop's
        // thread.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));

        activity.inputPhone.performClick();
        activity.outputPhone.performClick();
        play(activity);

        await(() -> played.size() >= voice.length);
        // Only the first 8 bytes are compared, because later writes could add bytes beyond them.
        assertArrayEquals(voice, Arrays.copyOf(played.toByteArray(), voice.length));
        // A phone mic paired with the phone speaker runs in communication mode with the
        // speakerphone on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertTrue(audio().isSpeakerphoneOn());
        // Starting the loop also sends an analytics event whose fields include action=Share.
        assertTrue(logged("Tracker", "action=Share"));
    }

    @Test
    public void secondTapStopsTheLoopAndClearsTheChoice() throws InterruptedException {
        Main_Activity activity = launch();
        audio().setWiredHeadsetOn(true);
        activity.inputHeadphoneMic.performClick();
        activity.outputHeadphone.performClick();
        play(activity);
        // The headset pair puts the audio manager in call mode instead.
        assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());

        stop(activity);
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertFalse(activity.isInputSelected);
        assertFalse(activity.isOutputSelected);
        assertFalse(activity.inputHeadphoneMic.isSelected());
        assertFalse(activity.outputHeadphone.isSelected());
        // The recorder and the track are released by the loop's thread, so the test polls until
        // both report uninitialized.
        await(() -> activity.arec.getState() == AudioRecord.STATE_UNINITIALIZED
                && activity.atrack.getState() == AudioTrack.STATE_UNINITIALIZED);

        // A Bluetooth input is accepted only while A2DP is reported on, and choosing it turns SCO
        // on.
        audio().setBluetoothA2dpOn(true);
        activity.inputBluetooth.performClick();
        assertTrue(audio().isBluetoothScoOn());
        activity.outputPhone.performClick();
        play(activity);
        stop(activity);
        // Stopping turns SCO off again.
        assertFalse(audio().isBluetoothScoOn());
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        Main_Activity activity = launch();
        activity.inputPhone.performClick();
        activity.outputPhone.performClick();
        activity.settingBtn.performClick();
        // Opening settings drops both choices.
        assertFalse(activity.isInputSelected || activity.isOutputSelected);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Setting_Activity.class.getName(), started.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(Setting_Activity.class, started).setup().get();
        ViewGroup content = settings.findViewById(android.R.id.content);
        // The settings layout's first child is its title.
        assertEquals("Settings", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void inviteResultReachesItsCallback() {
        Main_Activity activity = launch();
        activity.share.performClick();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        // The share button starts the invite with the share app link, through the stub dialog's
        // startActivityForResult.
        assertEquals("https://fb.me/SHARE_APP_LINK_ID", invite.intent.getStringExtra(AppInviteDialog.EXTRA_APPLINK_URL));

        // Any RESULT_OK reaches onSuccess; the extra only gives the result some data.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, new Intent().putExtra("request", "42"));
        assertEquals("Invitation sent Successfully", ShadowToast.getTextOfLatestToast());

        // Calling openDialogInvite directly uses the invite link instead of the share link.
        activity.openDialogInvite(activity);
        invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("https://fb.me/INVITE_APP_LINK_ID", invite.intent.getStringExtra(AppInviteDialog.EXTRA_APPLINK_URL));
    }

    @Test
    public void fifthLaunchAsksForARating() {
        // With 3 stored, this launch raises the count to 4 and shows no prompt; the next launch
        // makes 5 and does.
        storeLaunchCount(3);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, prefs().getInt("idName", 0));

        Main_Activity activity = launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        click(rate, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.synapse.megafone"), market.getData());
    }

    @Test
    public void leavingLogsDeactivationAndReleasesTheWakeLock() {
        launch();
        controller.pause();
        assertTrue(logged("AppEventsLogger", "App deactivated"));
        // Call mode and SCO are set by hand here so that the reset done on destroy can be seen.
        audio().setMode(AudioManager.MODE_IN_CALL);
        audio().setBluetoothScoOn(true);
        controller.stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertFalse(audio().isBluetoothScoOn());
    }

    @Test
    public void playNeedsAnAllowedPair() {
        Main_Activity activity = launch();
        activity.playButton.performClick();
        // With nothing chosen, play only shows a toast.
        assertEquals("You must select any one INPUT and OUPUT Stream in order to Play", ShadowToast.getTextOfLatestToast());

        audio().setWiredHeadsetOn(true);
        audio().setBluetoothA2dpOn(true);
        activity.inputHeadphoneMic.performClick();
        // Both devices are reported present, so each tap is accepted and the refusal only comes at
        // play.
        activity.outputBluetooth.performClick();
        activity.playButton.performClick();
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(sorry).getMessage().toString().startsWith("Oh Sorry!"));
        // Dismissing the apology clears both choices, so the next tap on play falls back to the
        // toast.
        click(sorry, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.inputHeadphoneMic.isSelected());
        assertFalse(activity.outputBluetooth.isSelected());
        activity.playButton.performClick();
        assertEquals("You must select any one INPUT and OUPUT Stream in order to Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesAreRefusedWhilePlaying() throws InterruptedException {
        Main_Activity activity = launch();
        activity.inputPhone.performClick();
        activity.outputPhone.performClick();
        play(activity);
        String[][] refusals = {
                {"input", "You must Stop the Player in order to change the Input stream"},
                {"output", "You must Stop the Player in order to change the Output stream"},
                {"settings", "You must Stop the Player first"},
                {"share", "You must Stop the Player first"}};
        // The buttons line up with the rows of refusals, and each row's first entry names the
        // button in a failed assertion.
        Button[] buttons = {activity.inputPhone, activity.outputPhone, activity.settingBtn, activity.share};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            assertEquals(refusals[i][0], refusals[i][1], ShadowToast.getTextOfLatestToast());
        }
        // While playing, neither settings nor the invite started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void declinedRatingRestartsTheCount() {
        storeLaunchCount(4);
        launch();
        // Declining the prompt shown at count 5 leaves 1 stored.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, prefs().getInt("idName", 0));
    }

    @Test
    public void ratingFallsBackToTheWebPageWithoutAStore() {
        storeLaunchCount(4);
        Main_Activity activity = launch();
        // With activity checks on, starting an intent that nothing resolves throws, so the store
        // intent fails and the activity falls back to the web page registered next.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.synapse.megafone"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void warningDialogGrantAsksAgainAndQuitFinishes() {
        controller = Robolectric.buildActivity(Main_Activity.class).setup();
        Main_Activity activity = controller.get();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // The positive button checks the permission again, which logs the revoked message a second
        // time.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(logged(activity.TAG, "Permission is revoked", 2));

        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // The neutral button quits the app by finishing the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledInviteSaysItFailed() {
        Main_Activity activity = launch();
        activity.share.performClick();
        Intent invite = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The stub dialog turns RESULT_CANCELED into onCancel, which the activity reports as a
        // failed invite.
        shadowOf(activity).receiveResult(invite, Activity.RESULT_CANCELED, null);
        assertEquals("Invitation sent failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discMovesOnlyOnA720pHighScreen() {
        // Qualifiers set here apply to activities built afterwards, so each launch sees its own
        // screen height.
        RuntimeEnvironment.setQualifiers("h750dp");
        View disc = launch().findViewById(R.id.cd_imageview);
        // At 750dp the disc is moved to a left margin of 700; at 800dp it keeps a margin of 0.
        assertEquals(700, ((ViewGroup.MarginLayoutParams) disc.getLayoutParams()).leftMargin);

        RuntimeEnvironment.setQualifiers("h800dp");
        disc = launch().findViewById(R.id.cd_imageview);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) disc.getLayoutParams()).leftMargin);
    }

    // ---- helpers ----

    private Main_Activity launch() {
        // The permission is granted before setup, so onCreate finds it already held.
        grantMicrophone();
        controller = Robolectric.buildActivity(Main_Activity.class).setup();
        return controller.get();
    }

    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static android.content.SharedPreferences prefs() {
        // The launch count lives in this private preferences file under the key idName.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.synapse.megafone", Context.MODE_PRIVATE);
    }

    private static void storeLaunchCount(int count) {
        // commit() writes synchronously, so the next launch reads the new count.
        prefs().edit().putInt("idName", count).commit();
    }

    /** Ends the pending permission request with the user's answer, as the system does. */
    private static void answerPermission(Main_Activity activity, int result) {
        // The grant is recorded before the result is dispatched, so a later permission check
        // agrees with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grantMicrophone();
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Activity's dispatchRequestPermissionsResult reads these two extras and passes them on to
        // onRequestPermissionsResult, as after a real dialog.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1), ClassParameter.from(Intent.class, answer));
    }

    /** The tint that the code set on a button's default background. */
    private static ColorFilter tint(Button button) {
        // The tinted layer is layer 0 of the button's LayerDrawable background.
        return ((LayerDrawable) button.getBackground()).getDrawable(0).getColorFilter();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button's handler posted, such as starting an
        // activity or dismissing the dialog.
        shadowOf(getMainLooper()).idle();
    }

    /** Taps play and waits until the background loop plays its track. */
    private static void play(Main_Activity activity) throws InterruptedException {
        activity.playButton.performClick();
        // atrack stays null until the loop's thread creates it, hence the null check.
        await(() -> activity.atrack != null && activity.atrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    /** Taps play again and waits until the background loop has stopped its track. */
    private static void stop(Main_Activity activity) throws InterruptedException {
        activity.playButton.performClick();
        await(() -> activity.atrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about 5 seconds, and stops early once the condition
        // holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // A condition that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String tag, String text) {
        return logged(tag, text, 1);
    }

    private static boolean logged(String tag, String text, int times) {
        // Counts the entries under the tag whose message contains the text; more than the asked
        // number still passes.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count() >= times;
    }
}
