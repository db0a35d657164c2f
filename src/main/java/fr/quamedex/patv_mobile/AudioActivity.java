/*
 * Records a short microphone message to one file in internal storage, lets the user play it back,
 * and then uploads it or discards it. A string field `state` (INIT, REC, STOP, PLAY, PAUSE)
 * decides what the single round button does on each tap. The recording, playback and reset methods
 * set that field, and the click handler, the stop runnable and the completion listener read it to
 * pick icons and texts. Recording ends only through `mTimeoutRunnable`, which runs either 15
 * seconds after the start or at once when the user taps during REC. `onPause` releases the
 * recorder and player and puts the screen back to INIT.
 */
package fr.quamedex.patv_mobile;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import fr.quamedex.patv_mobile.http_requests.MultipartRequest;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends BaseActivity{

    private final static String LOG_TAG = "AudioRecordTest";
    /**
     * Path set in `onCreate` and shared by the recorder, the player and the upload, so each step
     * works on the same file.
     */
    private static String mFileName = null;

    /**
     * Created anew by each `startRecording` and released by `stopRecording` or `onPause`.
     */
    private MediaRecorder mRecorder = null;

    /**
     * Created anew by each `startPlaying` and released by `stopPlaying` or `onPause`.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Holds the send and delete choices; made visible only when a recording ends in STOP, and
     * hidden again by `deleteAudioFile`.
     */
    private LinearLayout mChoiceLayout;
    private LinearLayout mSendLayout;
    private LinearLayout mDeleteLayout;

    private ImageView buttonLogo;
    private ImageView buttonBackground;
    private ImageView trait;

    /**
     * Animated only while recording: started after a successful start and stopped by the stop
     * runnable or `onPause`.
     */
    private CustomRipple rippleBackground;

    /**
     * Its maximum is the playback duration in milliseconds, so progress and time use the same
     * unit.
     */
    private ProgressBar mProgress;

    /**
     * One of INIT, REC, STOP, PLAY or PAUSE; every transition goes through this string, compared
     * with `equals`.
     */
    private String state;

    private TextView mInfoTextView;

    private Context mContext;

    /**
     * Non-null only while recording; the stop runnable and `onPause` cancel it and set it back to
     * null.
     */
    private CountDownTimer mCountDown;

    /**
     * Moves the progress bar from 0 to the duration; it is paused, resumed and ended together with
     * the player.
     */
    private ObjectAnimator progressAnimation;

    /**
     * The runnable is the single place where recording stops; it is posted with a 15-second delay
     * by `startRecording`, or posted immediately on a tap during REC.
     */
    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;

    /**
     * Stays "" when no cared person is selected, and that empty value is sent as cared_id.
     */
    private String idAide;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_audio);

        mContext = this;
        state = "INIT";
        // Record to the app's internal files directory
        mFileName = getFilesDir() + "/audiorecord.m4a";

        //ripple background
        rippleBackground = (CustomRipple) findViewById(R.id.content);

        //Button
        buttonBackground = (ImageView) findViewById(R.id.floatingActionButtonBackground);
        buttonLogo = (ImageView) findViewById(R.id.floatingActionButtonLogo);
        buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.record_button_image));

        // Dispatches on state: INIT checks the permission and records, REC stops now, STOP plays
        // from the start, PLAY pauses, and PAUSE resumes.
        buttonBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state.equals("INIT")){
                    // Permissions
                    Dexter.checkPermissions(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // Recording starts only when the microphone permission is granted;
                            // otherwise the tap has no effect.
                            if(report.areAllPermissionsGranted()){
                                onRecord(true);
                                // The recorder could not be prepared: the screen stays as it was
                                if(!state.equals("REC")) return;
                                rippleBackground.startRippleAnimation();
                                buttonBackground.setBackground(ContextCompat.getDrawable(mContext, R.drawable.stop_record_button_background_selector));
                                buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.stop_recording_button));
                                mInfoTextView.setText("");
                            }

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                            // The explanation dialog appears only on API 17 and above. OK
                            // continues the permission request, while Cancel or dismissing the
                            // dialog cancels it.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                                new AlertDialog.Builder(mThisActivity).setMessage(getResources().getString(R.string.androidMicrophonePermissionInfo)+" "+getResources().getString(R.string.androidMicrophonePermission))
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                token.cancelPermissionRequest();
                                            }
                                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        token.continuePermissionRequest();
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        token.cancelPermissionRequest();
                                    }
                                }).show();
                            }

                        }

                    }, Manifest.permission.RECORD_AUDIO);

                }else if(state.equals("REC")){
                    // The delayed post is removed first so the stop runs only once; without this,
                    // it would run again 15 seconds after the start against a recorder that was
                    // already released.
                    mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                    mTimeoutHandler.post(mTimeoutRunnable);
                }else if(state.equals("STOP")){
                    // Each playback from STOP creates a new player and starts the file from the
                    // beginning.
                    onPlay(true);
                    buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.pause_record));
                    mInfoTextView.setText("");

                }else if(state.equals("PLAY")){
                    buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_record));
                    pausePlaying();
                }else if(state.equals("PAUSE")){
                    buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.pause_record));
                    resumePlaying();
                }

            }
        });

        mChoiceLayout = (LinearLayout) findViewById(R.id.choiceLayout);
        mSendLayout =  (LinearLayout) findViewById(R.id.sendLayout);
        mDeleteLayout =  (LinearLayout) findViewById(R.id.deleteLayout);

        mSendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAudioFile();
            }
        });

        mDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAudioFile();
            }
        });

        mInfoTextView = (TextView) findViewById(R.id.infoTextview);
        mInfoTextView.setText(mContext.getString(R.string.pressToStartRecording));

        // The handler is built on the UI thread in `onCreate`, so the runnable can change views
        // directly.
        mTimeoutHandler = new Handler();
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // `onRecord(false)` leaves state at STOP on success, or at INIT if
                // `MediaRecorder.stop` failed; the branch below shows either the play screen or
                // the record screen to match.
                onRecord(false);
                buttonBackground.setBackground(ContextCompat.getDrawable(mContext, R.drawable.record_button_background_selector));
                rippleBackground.stopRippleAnimation();
                // This is safe to call because the runnable is only posted while recording, and
                // `startRecording` sets `mCountDown` before it posts.
                mCountDown.cancel();
                mCountDown = null;
                if(state.equals("STOP")){
                    buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_record));
                    mInfoTextView.setText(mContext.getString(R.string.pressToListenToYourRecording));
                    mChoiceLayout.setVisibility(View.VISIBLE);
                }else{
                    buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.record_button_image));
                    mInfoTextView.setText(mContext.getString(R.string.pressToStartRecording));
                }

            }
        };

        mProgress = (ProgressBar) findViewById(R.id.progress);

        idAide = "";

        if(CaredDashboardActivity.mAide!=null){
            // `optString` gives "" when the "id" key is absent, which keeps `idAide` non-null.
            idAide = CaredDashboardActivity.mAide.optString("id");
        }


        trait = (ImageView) findViewById(R.id.trait);
        Drawable drawable = trait.getDrawable();
        // `mutate` makes the tint apply only to this view and not to other views that share the
        // same drawable resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Resets the screen to INIT without deleting the file on disk; the next recording writes to
     * the same path. `state` is set after `onPlay(false)` because that call sets it to STOP.
     */
    private void deleteAudioFile(){
        mChoiceLayout.setVisibility(View.INVISIBLE);
        onPlay(false);
        buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.record_button_image));
        mInfoTextView.setText(mContext.getString(R.string.pressToStartRecording));
        state = "INIT";
    }

    /**
     * Uploads the recording as a multipart request built by `WebConstants` with code 14. On
     * success, a confirmation popup closes the activity when it runs its runnable; on failure, an
     * error popup appears and the screen stays as it is.
     */
    private void sendAudioFile(){
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));
        MultipartRequest request = WebConstants.createMultiPartRequest(mThisActivity, 14, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.recordingSent), new Runnable() {
                    @Override
                    public void run() {
                      finish();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        // Uses the token saved in preferences, or "" if none was ever stored, as the raw
        // Authorization header value.
        String token = getSharedPreferences("PATV_Mobile_prefs", Activity.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);
        // The "audio/mp4" type matches the MPEG_4 container chosen in `startRecording`.
        request.setFile("audio", mFileName, "audio/mp4");


        JSONObject json = new JSONObject();
        try{
            json.put("cared_id", idAide);
        }catch (JSONException e){

        }

        request.addParams(json);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Leaving the screen abandons any recording or playback in progress. The pending stop is
     * removed, so `stop()` is never called here, and everything is reset to INIT.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRecorder != null) {
            mRecorder.release();
        }

        if (mPlayer != null) {
            mPlayer.release();
        }
        rippleBackground.stopRippleAnimation();

        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

        if(mCountDown!=null){
            mCountDown.cancel();
            mCountDown = null;
        }

        state = "INIT";
        buttonBackground.setBackground(ContextCompat.getDrawable(mContext, R.drawable.record_button_background_selector));
        buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.record_button_image));
        mInfoTextView.setText(mContext.getString(R.string.pressToStartRecording));

    }

    /**
     * Sends true to `startRecording` and false to `stopRecording`; callers check `state`
     * afterwards to see whether the action worked.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * prepare() is synchronous, which is fine for a local file, and getDuration() is valid right
     * after it. On IOException, playback is stopped again, so state goes back to STOP.
     */
    private void startPlaying() {
        state = "PLAY";
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();

            mProgress.setMax(mPlayer.getDuration());
            mProgress.setProgress(0);
            mProgress.setVisibility(View.VISIBLE);


            mPlayer.start();

            // The animation runs on its own clock alongside the player. For a 12000 ms file, the
            // progress moves linearly from 0 to 12000 over 12 seconds.
            progressAnimation = ObjectAnimator.ofInt(mProgress, "progress", 0, mPlayer.getDuration());
            progressAnimation.setDuration(mPlayer.getDuration());
            progressAnimation.setInterpolator(new LinearInterpolator());
            progressAnimation.start();

            // When playback finishes, `onPlay(false)` sets STOP, so the next tap plays the file
            // again from the start.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlay(false);
                    buttonLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_record));
                    mInfoTextView.setText(mContext.getString(R.string.pressToListenToYourRecording));
                }
            });


        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            stopPlaying();
        }
    }

    /**
     * Sets STOP, hides the bar, and uses `end()` to jump the animation to its final value before
     * the player is released.
     */
    private void stopPlaying() {
        state = "STOP";
        mProgress.setVisibility(View.INVISIBLE);
        if(progressAnimation!=null){
            progressAnimation.end();
        }

        if(mPlayer!=null)
            mPlayer.release();
    }

    /**
     * Reached only from PLAY, so `mPlayer` and `progressAnimation` were already set by
     * `startPlaying`.
     */
    private void pausePlaying(){
        state = "PAUSE";
        mPlayer.pause();
        progressAnimation.pause();
    }

    private void resumePlaying(){
        state = "PLAY";
        mPlayer.start();
        progressAnimation.resume();
    }

    /**
     * The order of the `MediaRecorder` calls matters: the audio source comes before the output
     * format, and the format comes before the output file and the encoder. AMR_NB audio is written
     * into an MPEG_4 container.
     */
    private void startRecording() {
        state = "REC";
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            // Nothing can be recorded: state goes back to INIT and nothing is started.
            mRecorder.release();
            state = "INIT";
            return;
        }

        mRecorder.start();

        // A 16-second timer ticks once per second, and integer division shows whole seconds left,
        // e.g. 14600 ms shows 14. `onFinish` does nothing because the 15-second stop cancels the
        // timer first.
        mCountDown = new CountDownTimer(16000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mInfoTextView.setText(String.format(getString(R.string.countdown), millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {

            }
        };
        mCountDown.start();

        // Stops recording automatically after 15 seconds.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, 15000);

    }

    /**
     * `MediaRecorder.stop` throws a RuntimeException when no valid audio was captured, for example
     * when a recording is stopped very quickly. State then goes to INIT so that no empty file is
     * offered for playback; the recorder is released in both cases.
     */
    private void stopRecording() {
        try{
            mRecorder.stop();
            state = "STOP";

        }catch(RuntimeException e){
            state = "INIT";
        }

        mRecorder.release();

    }
}
