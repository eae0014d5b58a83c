/*
 * Activity that records microphone audio into a timestamped .3gp file and returns the file path to
 * the activity that started it. onCreate fixes the output file and builds a one-second counter.
 * The record button then switches between two paths: creating, configuring and starting a
 * MediaRecorder, or stopping it, returning the path as the result and closing the screen. onClick
 * and onPause share isRecording, mediaRecorder, seconds and timer; outside onClick, mediaRecorder
 * is non-null only while a recording runs. Pausing stops a running recording but sets no result.
 */
package de.veldalin.bosch.measuringcamera.helper;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.veldalin.bosch.measuringcamera.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder extends Activity implements View.OnClickListener {
    private static final String TAG = AudioRecorder.class.getSimpleName();

    /**
     * Set only when a recording is stopped, and sent back under the result extra of the same name.
     */
    private String filepath = "";
    private MediaRecorder mediaRecorder;
    /**
     * Picks the branch the record button takes; it flips only after a recorder has been started or
     * stopped.
     */
    private boolean isRecording = false;
    private ImageButton closeButton;
    private ImageButton audioButton;
    private TextView counter;
    
    private Button startButton;
    private Button stopButton;
    private CountDownTimer timer;
    /**
     * Elapsed seconds shown in counter; the timer's ticks advance it, and it goes back to 0
     * whenever recording stops.
     */
    private int seconds;
    /**
     * Fixed once in onCreate, so every recording started from this screen instance writes to the
     * same path.
     */
    private File audioFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        closeButton = (ImageButton) findViewById(R.id.image_details_note_audio_close);
        closeButton.setOnClickListener(this);

        audioButton = (ImageButton) findViewById(R.id.image_details_note_audio);
        audioButton.setOnClickListener(this);

        counter = (TextView) findViewById(R.id.image_details_note_audio_counter);

        // The zero-padded, most-significant-first pattern with a 24-hour clock makes file names
        // sort in creation order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String time = sdf.format(new Date());
        System.out.println(time);

        File dir = new File(Environment.getExternalStorageDirectory() + "/Bosch Toolbox/audio/");
        // Creates the folder and any missing parents; if it already exists, nothing changes.
        dir.mkdirs();
        audioFile = new File(dir, time + "_recording.3gp");

        seconds = 0;
        // Shows "00:00" before the first recording.
        counter.setText(getTimeString(seconds));

        // Runs as long as any recording does, so the counter never starts over while recording.
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                seconds++;
                counter.setText(getTimeString(seconds));
            }

            @Override
            public void onFinish() {
                seconds = 0;
                counter.setText(getTimeString(seconds));
            }
        };
    }

    /**
     * Configures the freshly created mediaRecorder for AMR narrowband in a 3GP container written
     * to audioFile, then prepares it. MediaRecorder needs this order: the source before the output
     * format, the encoder after the format, and the output file before prepare.
     */
    private void resetRecorder() {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // AMR narrowband takes 8 kHz and at most 12.2 kbit/s.
        mediaRecorder.setAudioEncodingBitRate(12200);
        mediaRecorder.setAudioSamplingRate(8000);
        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
        try {
            // If prepare fails, the recorder is released and set to null, so it is not started.
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");
        switch (v.getId()) {
            case R.id.image_details_note_audio: {
                Log.v(TAG, "image_details_note_audio; isRecording: " + isRecording);
                // Second press stops the recording and hands it back; first press starts one.
                if (isRecording) {
                    audioButton.setImageResource(R.drawable.ic_action_record);
                    // Stops the counter first and resets it to "00:00" before the recorder is torn
                    // down.
                    timer.cancel();
                    seconds = 0;
                    counter.setText(getTimeString(seconds));
                    isRecording = !isRecording;
                    // stop finishes the file and release frees the recorder. Setting the field to
                    // null tells onPause that nothing is left to stop.
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    filepath = audioFile.getPath();
                    Intent data = new Intent().putExtra("filepath", filepath);
                    // The caller reads the "filepath" extra.
                    setResult(RESULT_OK, data);
                    Log.v(TAG, "setResult: ok; data: " + data);
                    // setResult has to run before finish so the caller receives the path.
                    finish();
                } else {
                    // A new recorder is made for each recording, because a released one cannot be
                    // used again.
                    mediaRecorder = new MediaRecorder();
                    resetRecorder();
                    // A recorder that could not be prepared is gone; the screen stays ready to record.
                    if (mediaRecorder == null) {
                        break;
                    }

                    audioButton.setImageResource(R.drawable.ic_action_stop);
                    // the first tick fires immediately and brings the counter to 0
                    seconds = -1;
                    timer.start();
                    isRecording = !isRecording;
                    mediaRecorder.start();
                }
                break;
            }
            // Closing sets no result; if a recording is running, onPause stops it as the screen
            // goes away.
            case R.id.image_details_note_audio_close: {
                Log.i(TAG, "image_details_note_audio_close");
                finish();
                break;
            }
            default: {
                Log.w(TAG, "Default way");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null recorder means no recording is running, so stop and release are skipped. A
        // stopped recording leaves the screen ready to record again.
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            audioButton.setImageResource(R.drawable.ic_action_record);
        }
        // Runs even when nothing was recording, so the counter always shows "00:00" after a pause.
        timer.cancel();
        seconds = 0;
        counter.setText(getTimeString(seconds));
    }

    /**
     * Formats as mm:ss below one hour and as h:mm:ss from one hour on; hours are not padded. E.g.
     * 75 gives 01:15; 3725 gives h 1 with 125 left, then m 2 and s 5, so "1:02:05".
     */
    private CharSequence getTimeString(int seconds) {
        int s = seconds;
        int h = s / 60 / 60;
        s = s % (60 * 60);
        int m = s / 60;
        s = s % 60;
        CharSequence ret = "";
        
        if (h == 0) {
            ret = String.format("%02d", m) + ":" + String.format("%02d", s);
        } else {
            ret = h + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
        }
        
        return ret;
    }

    /**
     * Public and non-final, so a subclass may return another layout as long as it has the same
     * view ids.
     */
    public int getLayoutId() {
        return R.layout.layout_audio_recorder;
    }

    /**
     * Returns the "name" char-sequence extra of the starting intent as a String.
     */
    public String getActivityTitle() {
        return getIntent().getCharSequenceExtra("name").toString();
    }
}
