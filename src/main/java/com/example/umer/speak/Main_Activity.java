/*
 * Runs a live audio relay: the user picks one input (phone mic, wired headset mic or bluetooth)
 * and one output (phone speaker, headset or bluetooth), and the play button copies microphone
 * samples to an audio track in a loop until stopped. onClick is the hub. Each input or output pick
 * deselects the others in its group and sets isInputSelected or isOutputSelected, and play
 * requires both before it queues Sound. Sound's worker calls callSound, which runs Record's loop
 * on that same worker. The volatile isRecording flag is shared by the loop and the UI: it blocks
 * selection changes while audio runs, and clearing it ends the loop. Around this, onCreate wires
 * views, ads, analytics, a screen wake lock, a volume bar, a launch counter for a rating prompt
 * and the microphone permission request.
 */
package com.example.umer.speak;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothHeadset;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.synapse.megafone.R;

public class Main_Activity extends Activity implements View.OnClickListener {

    static final int FORCE_NONE = 0;
    static final int FORCE_SPEAKER = 1;
    static final int FOR_MEDIA = 1;
    /**
     * Replaced by each invite dialog method, so onActivityResult forwards results to the manager
     * of the dialog opened last.
     */
    public CallbackManager sCallbackManager;
    private InterstitialAd mInterstitialAd;
    private Tracker mTracker;
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Name of the private preferences file. Its "idName" key holds the launch count that
     * onCreateCode reads and writes.
     */
    String MY_PREFS_NAME = "com.synapse.megafone";
    public Button inputBluetooth,inputHeadphoneMic,inputPhone,outputHeadphone,outputBluetooth,outputPhone,settingBtn,share;
    public String TAG = Main_Activity.class.getSimpleName();
    public ImageView backgroundImage,cd,headphoneImageView;
    public int feedbackCounter;
    public ImageView getHeadphoneImageViewConnected;
    public SeekBar volumeSeekbar;
    /**
     * Set true by Record.run on the worker thread and cleared by the stop tap, by the end of the
     * loop or by onDestroy; volatile so the loop sees the UI thread's write. While true, every
     * button other than play/stop refuses changes.
     */
    volatile boolean isRecording;
    public Button playButton;
    /**
     * Created anew on each start by callSound.
     */
    public Record record;
    /**
     * isInputSelected and isOutputSelected record that a choice was made in each group, and play
     * needs both. isHeadToHead and isHeadphoneToBluetooth are one-shot flags that the record loop
     * reads and clears.
     */
    public Boolean isInputSelected = false,isOutputSelected = false,isHeadToHead = false,isHeadphoneToBluetooth = false;
    public AudioManager audioManager;
    /**
     * am is fetched again from the system service in many click branches and left null after a
     * stop that leaves call mode; audioManager serves only the volume bar.
     */
    public AudioManager am;
    /**
     * Set in onCreateCode for screens 701 to 799 pixels tall.
     */
    Boolean is720p = false;
    Boolean PhonetoHeadphoneinNexus = false;
    /**
     * One-shot flag. It is set on API 21+ when bluetooth is both input and output, and Record.run
     * reads it to choose the voice-call track and then clears it.
     */
    Boolean lollipop = false;
    public boolean isFeedbackShowed = false;
    public BluetoothHeadset bluetoothHeadset;
    public int idName;
    AudioSystem audioSystem = new AudioSystem();
    /**
     * Created and released inside Record.run for each session.
     */
    public AudioRecord arec;
    public AudioTrack atrack;
    @Override
    protected void onResume() {
        super.onResume();
        String name = "Mixer Screen";
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName("Image~" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        this.mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* Logs 'app deactivate' App Event. */
        AppEventsLogger.deactivateApp(this);
        this.mWakeLock.release();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secondary_activity);

        //this method contains all the code which is related to screen ..
        onCreateCode();


        Boolean ifGranted =  isMicrophonePermissionGranted();
        if(!ifGranted){
        Log.d(TAG, "Is permission Dialog shown = YES");
           }
    }
    /**
     * Non-cancelable explanation shown after a denial. Grant asks again through
     * isMicrophonePermissionGranted, and Quit finishes the activity, so the user must answer
     * before going on.
     */
    public void showDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("Megafone Application uses \u2018Microphone Permission\u2019, In order to use Megafone Application, You need to  grant \u2018Microphone Permission\u2019. If you have mistakenly checked the 'Never ask again' checkbox in the Permission Dialog, then you can manually grant \u2018Microphone Permission\u2019 by navigating to Device\u2019s Settings > Apps > Megafone > Permissions > Check the Microphone. Enjoy using Megaphone Application.")
                .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isMicrophonePermissionGranted();
                    }
                })
                .setNeutralButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.attention_icon)
                .show();
    }


    /**
     * Does all screen setup in a fixed order: layout tweak, SDK init, analytics tracker, ad load,
     * wake lock, background image, then init and controlVolume, and last the launch count.
     * mTracker must be set here before onResume uses it. init must run before the rating dialog's
     * No button calls unselectAllButtons.
     */
    private  void onCreateCode(){
        //calculate height and width of screen
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        d.getWidth();
        // The height in pixels alone decides the layout tweak below.
        int height = d.getHeight();

        //if height is less than 800 and greater than 700 than its screen is 720
        cd = findViewById(R.id.cd_imageview);
        boolean smallHeight = height <800;
        boolean moderateHeight = height >700;
        // Both bounds are exclusive: a height of 768 sets is720p, but 700 or 800 does not.
        if(smallHeight&moderateHeight)
        {
            is720p = true;
        }

        //for 720*1280 devices if statement
        if (is720p){
            // The copy keeps the view's size and places it with fixed pixel margins, 700 from the
            // left and 160 from the top.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( cd.getLayoutParams());
            lp.setMargins(700, 160, 0, 0);
            cd.setLayoutParams(lp);
        }

        //FACEBOOK
        FacebookSdk.sdkInitialize(getApplicationContext());
        Intent intent = getIntent();
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(this, intent);
        // The app link target is only logged when the activity was opened from one; nothing else
        // reads it.
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }



        //ANALYTICS
        AnalyticsApplication application = (AnalyticsApplication) getApplicationContext();
        // The application object must be an AnalyticsApplication or this cast throws. The tracker
        // is used later by onResume and by the play button.
        mTracker = application.getDefaultTracker();

        // prepare an adView for the add
        AdView mAdView = findViewById(R.id.adView);

        // setup a adRequest and send
        AdRequest adRequest = new AdRequest.Builder().build();
        // start loadin ad in the background
        mAdView.loadAd(adRequest);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen is held on, dimmed, while the activity is in the foreground. onPause releases
        // the lock and onResume takes it again; it is not counted, so one release frees it.
        this.mWakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        this.mWakeLock.setReferenceCounted(false);
        this.mWakeLock.acquire();

        backgroundImage = findViewById(R.id.native_imageview);
        // Picasso decodes the drawable in the background and sets it on the view when it is ready.
        Picasso.with(this) //
                .load(R.drawable.background_new) //
                .into(backgroundImage);

        // init finds the buttons and makes this activity their click listener; all later code that
        // touches a button depends on it.
        init();

        controlVolume();


        //save frequency of app open
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // With n stored, the field becomes n+1, n+1 is written, and the post-increment leaves the
        // field at n+2. The check below is therefore true only when n is 4. A first launch reads
        // 0, writes 1 and ends at 2; the fifth launch reads 4, writes 5 and ends at 6, so the
        // prompt shows.
        feedbackCounter = prefs.getInt("idName", 0);
        Log.d("feedback Counter", "" +feedbackCounter);

        //save frequency of app open
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        feedbackCounter++;
        editor.putInt("idName", feedbackCounter++ );
        // apply writes asynchronously, so the new count is in memory at once and on disk soon
        // after.
        editor.apply();

        //show feedback dialog once the counter reaches 6
        if (feedbackCounter == 6){
        //Show feedback dialog
            AlertDialog.Builder builderFeedback=new AlertDialog.Builder(this);
            // The dialog can't be dismissed without a choice. Yes opens the store page and leaves
            // the stored count alone, so it keeps rising past 4 and the prompt does not return. No
            // resets the count.
            builderFeedback.setMessage("Would you like to rate this App on Play Store? :)");
            builderFeedback.setCancelable(false);

            builderFeedback.
                    setPositiveButton(
                            "Yes, Sure!",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            feedback();

                        }
                    }
                    );

            builderFeedback.
                    setNegativeButton(
                            "No, Thanks!",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    unselectAllButtons();
                                    // Writes 1, the same value a first launch writes. The fourth
                                    // launch after this reads 4 and shows the prompt again.
                                    SharedPreferences.Editor editor=getSharedPreferences(MY_PREFS_NAME,MODE_PRIVATE).edit();
                                    feedbackCounter = 0;
                                    feedbackCounter++;
                                    editor.putInt("idName", feedbackCounter++);
                                    editor.apply();

                                }
                            }
                    );

            AlertDialog alert11=builderFeedback.create();
            alert11.show();

        }

    }


    /**
     * Same invite flow as openDialogInvitee, but for a given activity and with callbacks that only
     * log. If canShow is false, nothing is shown and nothing is logged.
     */
    public void openDialogInvite(Activity activity ) {
        String appLinkUrl = "https://fb.me/INVITE_APP_LINK_ID";
        String previewImageUrl = "http://cdn.dizzion.com/wp-content/uploads/orange-megaphone-icon.png";


        /**create callback in main activity*/
        sCallbackManager = CallbackManager.Factory.create();

        if(AppInviteDialog.canShow())
        {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
            appInviteDialog.registerCallback(sCallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.d("Invitation","Invitation Sent Successfully");
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.d("Invitation","Error Occured");
                        }
                    });

            appInviteDialog.show(content);

        }
    }
    /**
     * Opens the app's store page through the market scheme. If no app handles that scheme, the
     * catch opens the same listing as a web page instead.
     */
    private void feedback () {
        Uri uri = Uri.parse("market://details?id=com.synapse.megafone");
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.synapse.megafone")));
        }
    }
    /**
     * Binds the seek bar to the music stream. Its range is 0 to the stream's maximum, and it
     * starts at the current level. Each move sets the stream volume with flags 0, so no system
     * volume panel appears. If setup throws, the trace is printed and the screen goes on without a
     * working bar.
     */
    private void controlVolume() {
        try{
            volumeSeekbar = findViewById(R.id.seekBar_volume);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }



    }
    /**
     * Starts an endless spin of one turn per 700 ms about the view's center, then clears it unless
     * audio is running or an input is chosen. Play calls this before the record loop has set
     * isRecording, so it is isInputSelected, true at that point, that keeps the spin. Stop calls
     * it after clearing both flags, so the spin is removed.
     */
    private void cdAnimation(){

        RotateAnimation anim = new RotateAnimation(0.0f, 359.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(700);
        cd.startAnimation(anim);
        if(!isRecording&&!isInputSelected) {
            cd.setAnimation(null);
        }

    }
    /**
     * Looks up every control and makes this activity their click listener, so all taps go through
     * onClick. am is fetched here so it is set before any click.
     */
    private void init(){
        playButton = findViewById(R.id.playstop_button);
        playButton.setOnClickListener(this);
        settingBtn = findViewById(R.id.settingButton);
        settingBtn.setOnClickListener(this);

        inputHeadphoneMic = findViewById(R.id.input_HeadphoneMic);
        inputHeadphoneMic.setOnClickListener(this);
        inputBluetooth = findViewById(R.id.input_bluetooth);
        inputBluetooth.setOnClickListener(this);
        inputPhone = findViewById(R.id.input_PhoneMic);
        inputPhone.setOnClickListener(this);

        outputBluetooth = findViewById(R.id.output_Bluetooth);
        outputBluetooth.setOnClickListener(this);
        outputHeadphone = findViewById(R.id.output_Headphone);
        outputHeadphone.setOnClickListener(this);
        outputPhone = findViewById(R.id.output_PhoneSpeaker);
        outputPhone.setOnClickListener(this);

        am = (AudioManager) getSystemService(AUDIO_SERVICE);


        share = findViewById(R.id.button_share);
        share.setOnClickListener(this);
    }
    /**
     * Hands each result to the callback manager made by the last invite dialog; that is how the
     * registered callback learns whether the invite went through.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sCallbackManager.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Invite flow used by the share button. It builds the content, registers callbacks that toast
     * on success or cancel and log on error, and shows the dialog. When canShow is false, nothing
     * is shown and no toast appears.
     */
    public void openDialogInvitee ()
    {
        String appLinkUrl = "https://fb.me/SHARE_APP_LINK_ID";

        String previewImageUrl = "http://cdn.dizzion.com/wp-content/uploads/orange-megaphone-icon.png";

        /**create callback in main activity*/
        sCallbackManager = CallbackManager.Factory.create();

        if(AppInviteDialog.canShow())
        {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(sCallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.d("Invitation", result.getData().toString());
                            Toast toast2 = Toast.makeText(getApplicationContext(), "Invitation sent Successfully", Toast.LENGTH_SHORT);
                            toast2.setGravity(Gravity.CENTER, 0, 0);
                            toast2.show();

                        }

                        @Override
                        public void onCancel() {
                            Toast toast2 = Toast.makeText(getApplicationContext(), "Invitation sent failed", Toast.LENGTH_SHORT);
                            toast2.setGravity(Gravity.CENTER, 0, 0);
                            toast2.show();

                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.d("Invitation","Error Occured");
                        }
                    });

            appInviteDialog.show(content);
        }
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.settingButton:
                // Settings opens only while stopped and clears the current choice first, so after
                // coming back the user must pick an input and an output again.
                if(!isRecording) {
                    unselectAllButtons();
                    Intent goToSetting = new Intent(Main_Activity.this, Setting_Activity.class);
                    startActivity(goToSetting);
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player first", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            case R.id.input_bluetooth:

                //to check if bluetooth headset is connected
                am = (AudioManager)getSystemService(AUDIO_SERVICE);
                // A2DP being on is taken to mean the bluetooth device is present; without it, the
                // button only shows a toast.
                boolean isA2dpConnected = am.isBluetoothA2dpOn();
                if (isA2dpConnected){

                    if(!isRecording) {


                            new ColorStateList(new int[][]{new int[0]}, new int[]{0xFFFFCC00});
                            // A red tint marks the pick. The other two inputs are deselected and
                            // tinted white, so at most one input is selected at a time.
                            inputBluetooth.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                            inputBluetooth.setSelected(true);

                        inputPhone.setSelected(false);
                        inputPhone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                        inputHeadphoneMic.setSelected(false);
                        inputHeadphoneMic.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            am = null;
                            am =(AudioManager) getSystemService(AUDIO_SERVICE);
                            // Unlike the other inputs, bluetooth acts on the audio route at
                            // selection time: it starts the SCO voice link and turns the
                            // speakerphone off before play is pressed.
                            am.startBluetoothSco();
                            am.setBluetoothScoOn(true);
                            am.setSpeakerphoneOn(false);
                            isInputSelected = true;

                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player in order to change the Input stream", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                }
                else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Please connect the Bluetooth Device first", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.input_PhoneMic:

                    // Needs no connection check and only updates the selection; the route is left
                    // to the play branch.
                    if(!isRecording) {

                        inputPhone.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        inputPhone.setSelected(true);

                        inputBluetooth.setSelected(false);
                        inputBluetooth.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                        inputHeadphoneMic.setSelected(false);
                        inputHeadphoneMic.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        am = null;
                        am =(AudioManager) getSystemService(AUDIO_SERVICE);


                        isInputSelected = true;

                }else{
                        Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player in order to change the Input stream", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                break;
            case R.id.input_HeadphoneMic:
                am = (AudioManager)getSystemService(AUDIO_SERVICE);
                // A plugged-in wired headset is required, the same check the headset output uses.
                boolean isheadsetisconnected = am.isWiredHeadsetOn();
                if (isheadsetisconnected){
                    if(!isRecording) {

                        inputHeadphoneMic.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        inputHeadphoneMic.setSelected(true);

                        inputBluetooth.setSelected(false);
                        inputBluetooth.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                            inputPhone.setSelected(false);
                            inputPhone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            am = null;
                            am =(AudioManager) getSystemService(AUDIO_SERVICE);
                            isInputSelected = true;


                    }  else{
                        Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player in order to change the Input stream", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                }
                else{
                Toast toast = Toast.makeText(getApplicationContext(), "Please connect the Headset first", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                }

                break;
            case R.id.playstop_button:
                // Start path. Nothing starts unless both groups have a selection. The headset mic
                // with bluetooth output only shows an explanation dialog and clears the choice.
                if(!isRecording) {

                    if (isRecording) {
                        isRecording = false;

                    }

                    if(isInputSelected&&isOutputSelected){
                        // am is fetched again here because an earlier stop may have left it null.
                        // Every step below and the record loop use it.
                        am = (AudioManager)getSystemService(AUDIO_SERVICE);
                        if(inputHeadphoneMic.isSelected()&&outputBluetooth.isSelected()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Oh Sorry! We are currently working on it. Please select different output Streams")
                                    .setCancelable(false)
                                    .setPositiveButton("Got it! :)", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            unselectAllButtons();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }else {
                            // For bluetooth to bluetooth on API 21+, the route is set and lollipop
                            // is raised before the task is queued, so the worker sees the flag and
                            // builds the voice-call track.
                            if (inputBluetooth.isSelected() && outputBluetooth.isSelected()) {
                                Toast.makeText(this,"input bluetooth, output bluetooth",Toast.LENGTH_SHORT).show();


                                if (Build.VERSION.SDK_INT >= 21) {
                                    lollipop = true;
                                    am.setMode(AudioManager.MODE_NORMAL);
                                    am.setSpeakerphoneOn(false);
                                    am.setBluetoothScoOn(true);

                                    try{
                                        am.startBluetoothSco();

                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    am.setBluetoothA2dpOn(true);

                                }
                            }

                            // execute queues the loop on a worker and returns at once, so the
                            // route settings below run on the UI thread after that. AsyncTask runs
                            // execute tasks one at a time on API 11+, so a second Sound would wait
                            // for this loop to end.
                            new Sound().execute();
                            cdAnimation();
                            playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stop_white_36dp));
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Share")
                                    .build());


                        }

                        // Each check below matches one input and output pair and sets the mode and
                        // speaker route for it. Only one input and one output can be selected, so
                        // one pair matches; bluetooth to bluetooth also repeats the steps done
                        // above.
                        if(inputPhone.isSelected()&&outputPhone.isSelected()){
                            Toast.makeText(this,"input phone, output phone",Toast.LENGTH_SHORT).show();

                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            am.setSpeakerphoneOn(true);

                        }
                        if(inputPhone.isSelected()&&outputHeadphone.isSelected()){
                            Toast.makeText(this,"input phone, output headphone",Toast.LENGTH_SHORT).show();
                            if (Build.VERSION.SDK_INT >= 21) {
                                am.setSpeakerphoneOn(true);
                            }else {
                                am.setSpeakerphoneOn(true);
                            }
                            // Logs whether the speakerphone request actually took effect on this
                            // device.
                            boolean checkspeaker = am.isSpeakerphoneOn();
                            Log.d("is speaker on?",""+checkspeaker);
                        }
                        if(inputPhone.isSelected()&&outputBluetooth.isSelected()){
                            Toast.makeText(this,"input phone, output bluetooth",Toast.LENGTH_SHORT).show();
                            // For phone to bluetooth, call mode and the speakerphone are set only
                            // when a wired headset is also plugged in; otherwise no route change
                            // is made here.
                            boolean headsetConnected = am.isWiredHeadsetOn();
                            Log.d("SPEAKERPHONE", "Is headphone on? : " + am.isWiredHeadsetOn());
                            if (headsetConnected) {

                                am.setMode(AudioManager.MODE_IN_CALL);
                                am.setSpeakerphoneOn(true);
                                am.setSpeakerphoneOn(true);

                            }
                        }
                        if(inputHeadphoneMic.isSelected()&&outputPhone.isSelected()){
                            Toast.makeText(this,"input headphone, output phone",Toast.LENGTH_SHORT).show();
                        }
                        if(inputHeadphoneMic.isSelected()&&outputHeadphone.isSelected()){
                            Toast.makeText(this,"input headphone, output headphone",Toast.LENGTH_SHORT).show();

                            // Headset to headset raises isHeadToHead, which the record loop clears
                            // on its first pass, and uses call mode with the mic unmuted and the
                            // speaker off.
                            isHeadToHead = true;
                            am.setMode(AudioManager.MODE_IN_CALL);
                            am.setMicrophoneMute(false);
                            am.setSpeakerphoneOn(false);


                        }
                        if(inputHeadphoneMic.isSelected()&&outputBluetooth.isSelected()){

                        }
                        if(inputBluetooth.isSelected()&&outputPhone.isSelected()){
                            Toast.makeText(this,"input bluetooth, output phone",Toast.LENGTH_SHORT).show();

                            // SCO was already started when the bluetooth input was picked; it is
                            // started again here before call mode and the speakerphone are set.
                            am.startBluetoothSco();

                            am.setBluetoothScoOn(true);
                            am.setMode(AudioManager.MODE_IN_CALL);
                            am.setSpeakerphoneOn(true);

                        }
                        if(inputBluetooth.isSelected()&&outputHeadphone.isSelected()){
                            Toast.makeText(this,"input bluetooth, output headphone",Toast.LENGTH_SHORT).show();


                            am.startBluetoothSco();
                            am.setBluetoothScoOn(true);

                            am.setSpeakerphoneOn(false);

                        }
                        if(inputBluetooth.isSelected()&&outputBluetooth.isSelected()){
                            Toast.makeText(this,"input bluetooth, output bluetooth",Toast.LENGTH_SHORT).show();


                            // On API 21+ this sets normal mode and the SCO link as the earlier
                            // block did; older versions only start SCO.
                            if (Build.VERSION.SDK_INT >= 21) {
                                am.setMode(AudioManager.MODE_NORMAL);
                                am.setSpeakerphoneOn(false);
                                am.setBluetoothScoOn(true);
                                am.startBluetoothSco();

                            }else {
                                am.startBluetoothSco();
                                am.setBluetoothScoOn(true);

                            }
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), "You must select any one INPUT and OUPUT Stream in order to Play", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }


                }
                else{

                    // Stop path. Clearing isRecording makes the record loop exit after its current
                    // pass and release the recorder and track on the worker. The selection flags
                    // are cleared so the next play needs a fresh choice.
                    playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_play_circle_outline_white_36dp));
                    isRecording = false;
                    isInputSelected = false;
                    isOutputSelected = false;
                    // The bluetooth voice link that a bluetooth input started ends with the session.
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                    // Only MODE_IN_CALL is put back to normal here. MODE_IN_COMMUNICATION, set for
                    // phone in and phone out, is left as it is until onDestroy.
                    if(am.getMode()==AudioManager.MODE_IN_CALL){
                        Log.d("AUDIO Manager","Is Mode_in_Call on? : "+ am.getMode());
                        am.setMode(AudioManager.MODE_NORMAL); // Normal mode
                        // am is left null after leaving call mode; the start path fetches it again
                        // before use.
                        am = null;
                    }
                    cdAnimation();
                    unselectAllButtons();
                }



                break;

            // No connection check; selecting it only updates the output group.
            case R.id.output_PhoneSpeaker:
                if(!isRecording) {

                    outputPhone.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                    outputPhone.setSelected(true);

                    outputHeadphone.setSelected(false);
                    outputHeadphone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                    outputBluetooth.setSelected(false);
                    outputBluetooth.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                    isOutputSelected = true;
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player in order to change the Output stream", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }



                break;
            case R.id.output_Headphone:
                am =(AudioManager)getSystemService(AUDIO_SERVICE);
                // The wired headset must be plugged in before it can be picked as output.
                if (am.isWiredHeadsetOn()){

                    if(!isRecording) {

                        outputHeadphone.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        outputHeadphone.setSelected(true);
                        outputBluetooth.setSelected(false);
                        outputBluetooth.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                        outputPhone.setSelected(false);
                        outputPhone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                        am = null;
                        am =(AudioManager) getSystemService(AUDIO_SERVICE);
                       isOutputSelected = true;
                    }
                    else{
                        Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player in order to change the Output stream", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }


                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please connect the Headset first", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.output_Bluetooth:

                am = (AudioManager)getSystemService(AUDIO_SERVICE);
                // A2DP must be on before bluetooth can be picked as output, the same check the
                // bluetooth input uses.
                if (am.isBluetoothA2dpOn()){

                    if(!isRecording) {

                        outputBluetooth.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        outputBluetooth.setSelected(true);

                        outputHeadphone.setSelected(false);
                        outputHeadphone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                            outputPhone.setSelected(false);
                            outputPhone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                           isOutputSelected = true;

                    }  else{
                        Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player in order to change the Output stream", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                }
                else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Please connect the Bluetooth Device first", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            case R.id.button_share:
                if(!isRecording) {
                    // Sharing opens only while stopped.
                    openDialogInvitee();
                }
                else{
                    Toast toast = Toast.makeText(getApplicationContext(), "You must Stop the Player first", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
        }

    }

    /**
     * Listens for SCO state broadcasts and toasts once the link reports connected, then
     * unregisters itself. Any other state is only logged, including the error default used when
     * the extra is missing.
     */
    private void verifyBluetoothSupport()
    {
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                Log.d(TAG, "Audio SCO state: " + state);

                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    Toast.makeText(Main_Activity.this,"Bluetooth Connected",Toast.LENGTH_SHORT).show();
                    unregisterReceiver(this);
                }
            }
        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }
    /**
     * This resets the buttons' selected state and tint and clears isInputSelected and
     * isOutputSelected, so play needs a new choice.
     */
    private void unselectAllButtons()
    {
        isInputSelected = false;
        isOutputSelected = false;
        inputPhone.setSelected(false);
        inputHeadphoneMic.setSelected(false);
        inputBluetooth.setSelected(false);
        outputPhone.setSelected(false);
        outputBluetooth.setSelected(false);
        outputHeadphone.setSelected(false);

        inputPhone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        inputHeadphoneMic.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        inputBluetooth.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        outputPhone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        outputBluetooth.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        outputHeadphone.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

    }
    /**
     * Calls run directly rather than start, so the record loop runs on the calling thread, the
     * AsyncTask worker, and this call returns only when the loop ends.
     */
    private void callSound(){
        record = new Record();
        record.run();

    }


    /**
     * This releases the wake lock taken in onCreate and puts the audio mode back to normal and
     * ends the bluetooth voice link, whatever the session left.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mWakeLock.release();
        am = null;
        am =(AudioManager) getSystemService(AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL); // Normal mode
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        // Clearing isRecording here ends a loop that is still running after the activity goes
        // away.
        isRecording = false;
    }

    /**
     * Returns true when audio recording is allowed; from API 23 this is decided by
     * checkSelfPermission. A false result means the system request with code 1 has already been
     * sent, and its answer comes to onRequestPermissionsResult. The Grant button reuses this
     * method to ask again.
     */
    public  boolean isMicrophonePermissionGranted() {

        boolean status = true;

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                status = false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
        }
        return status;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only RECORD_AUDIO is requested, with code 1, so index 0 is its result. An interrupted
        // request delivers empty arrays and is ignored. Denial shows the non-cancelable dialog
        // again. If "Never ask again" is checked, each Grant returns a denial at once and this
        // loops until Quit.
        if(grantResults.length == 0){
            return;
        }
        // Granted: the call below only confirms and logs, since the check now passes.
        if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
            isMicrophonePermissionGranted();
        }else{
            Log.v(TAG,"Permission: "+permissions[0]+ "was not"+grantResults[0]);


            showDialog();


        }
    }
    /**
     * Relay loop from microphone to speaker. run sets isRecording, sets up a mono 16-bit recorder
     * and track that share one minimum buffer size, copies buffer after buffer until isRecording
     * turns false, then stops and releases both.
     */
    public class Record extends Thread {

        final static int bufferSize = 200000;
        final short[] buffer = new short[bufferSize]; // short 16 bit...
        short[] readBuffer = new short[bufferSize];

        public void run() {

            // Set here on the worker, not when play is tapped, so isRecording is still false for a
            // short time after play.
            isRecording = true;

            // ------ set priority ------
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); // -19

            // ------ apply low level parameters ------
            int rate = 11025;
            // Minimum buffer in bytes for 11025 Hz mono 16-bit audio, which is 22050 bytes per
            // second. The same size serves the recorder, the track and the copy buffer, so each
            // pass holds buffersize / 22050 seconds of sound; for example, 1764 bytes is 0.08 s.
            int buffersize  = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // ------ init stream for recording ------
            arec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,buffersize);
            // The music stream at 11025 Hz is the default. When lollipop is set, a voice-call
            // track at 8000 Hz is built instead and the flag is cleared for the next session.
            if(!lollipop) {
                 atrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersize, AudioTrack.MODE_STREAM);
            }else{

                atrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersize, AudioTrack.MODE_STREAM);
                lollipop = false;
            }

            am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, 3);
            int routing =am.getRouting(AudioManager.MODE_RINGTONE);
            Log.d("ROUTING", "getRouting = " +routing);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                Log.d("SPEAKERPHONE", "Is speakerphone on? : " + am.isSpeakerphoneOn());
            Log.d("SPEAKERPHONE", "Is speakerphone on? : " + am.isSpeakerphoneOn());

            // Sets the playback rate to 11025 Hz on either track, including the one built at 8000
            // Hz.
            atrack.setPlaybackRate(rate);//sample rate

            byte[] buffer = new byte[buffersize];

            arec.startRecording();
            atrack.play();

            // ------ loop ------
            while(isRecording) {

                // read data into buffer
                arec.read(buffer, 0, buffersize);
                    if (isHeadToHead){
                        isHeadToHead = false;
                    }

                    // When isHeadphoneToBluetooth is set, the route change is applied once inside
                    // the loop and the flag is cleared.
                    if (isHeadphoneToBluetooth){
                        am.setWiredHeadsetOn(true);
                        am.setSpeakerphoneOn(false);
                        am.setBluetoothA2dpOn(true);
                        am.setBluetoothScoOn(true);
                        isHeadphoneToBluetooth = false;
                    }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }});


                // write data from buffer to stream
                atrack.write(buffer, 0, buffer.length);
            }
            // Stopping and then releasing frees both native audio objects. isRecording is cleared
            // again here.
            arec.stop();
            atrack.stop();
            arec.release();
            atrack.release();
            isRecording = false;
        }
    }
    /**
     * Wraps callSound in doInBackground so the blocking loop stays off the UI thread. It returns
     * no result and has no post-execute step.
     */
    private class Sound extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            callSound();
            return null;
        }
    }
}
