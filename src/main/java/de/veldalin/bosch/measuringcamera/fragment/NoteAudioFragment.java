package de.veldalin.bosch.measuringcamera.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.PinAudio;

/**
 * Fragment for showing details of audio notes and control audio playing.
 * 
 */
public class NoteAudioFragment extends SherlockFragment implements
		OnPreparedListener, OnCompletionListener, OnErrorListener {

	private static final String LOG_TAG = NoteAudioFragment.class
			.getSimpleName();
	private PinAudio pin;

	private ImageButton closeButton;
	private ImageButton deleteButton;
	private ImageButton audioButton;
	private TextView counter;

	/**
	 * Elapsed playback seconds, advanced by the timer; set to -1 before start so the first
	 * immediate tick shows 00:00.
	 */
	private int seconds;

	/**
	 * Total length, formatted once per initPlayer from the player's duration.
	 */
	private String mCurrentRecordDurationText;

	private MediaPlayer mediaPlayer;

	private CountDownTimer timer;

	private NoteListener listener;

	public void setPin(PinAudio pin) {
		this.pin = pin;
	}

	public void setListener(NoteListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_details_note_audio, container,
				false);
		// make sure clicks on any other view than the button doesn't trigger
		// anything
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		closeButton = (ImageButton) v
				.findViewById(R.id.image_details_note_audio_close);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		deleteButton = (ImageButton) v
				.findViewById(R.id.image_details_note_audio_delete);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNoteDelete(pin);
				}
				getFragmentManager().popBackStack();
			}
		});
		audioButton = (ImageButton) v
				.findViewById(R.id.image_details_note_audio);
		audioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stopping releases the player and builds a fresh one through initPlayer, because
				// a stopped MediaPlayer cannot be started again without preparing it.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						stopPlayback();
					} else {
						audioButton
								.setImageResource(R.drawable.ic_action_stop);
						// CountDownTimer ticks once at start, which brings this to 0.
						seconds = -1;
						timer.start();
						try {
							mediaPlayer.start();
						} catch (IllegalStateException ex) {
							ex.printStackTrace();
						}
						
					}
				}
			}
		});
		counter = (TextView) v.findViewById(R.id.image_details_note_audio_counter);
		
		return v;

	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer is null if onActivityCreated never got a player.
		if (timer != null) {
			timer.cancel();
		}
		seconds = 0;
		counter.setText(parseTimeText(seconds) + " / "
				+ mCurrentRecordDurationText);
		// A playing player is stopped as the stop button does, so it can play once the screen
		// resumes.
		if (mediaPlayer != null && mediaPlayer.isPlaying()){
			stopPlayback();
		}
	}

	private void stopPlayback() {
		audioButton
				.setImageResource(R.drawable.ic_action_play);
		timer.cancel();
		seconds = 0;
		counter.setText(parseTimeText(seconds) + " / "
				+ mCurrentRecordDurationText);
		mediaPlayer.stop();
		mediaPlayer.release();
		initPlayer();
	}

	@Override
	public void onDestroy() {
		// The player is released when the note closes, whether or not it was playing.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

    private CharSequence getTimeString(int s) {
    	int hours = s / 3600;
		s %= 3600;
		int mins = s / 60;
		s %= 60;
 
		return (hours == 0) ? String.format("%02d", mins) + ":" + String.format("%02d", s) :
			hours + ":" + String.format("%02d", mins) + ":" + String.format("%02d", s);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initPlayer();

		// create() returned null or there is no pin or URI, so the fragment removes itself.
		if (mediaPlayer == null) {
			getFragmentManager().popBackStack();
		} else {

			long duration = mediaPlayer.getDuration();
			// If the duration is unknown, the counter runs for at most 300000 ms (5 minutes).
			if (duration == -1) {
				duration = 300000;
			}

			seconds = 0;
			counter.setText(parseTimeText(seconds) + " / "
					+ mCurrentRecordDurationText);
			// The counter is driven by this timer, not by the player position, so it can drift
			// from actual playback.
			timer = new CountDownTimer(duration, 1000) {

				public void onTick(long millisUntilFinished) {
					seconds++;
					counter.setText(parseTimeText(seconds) + " / "
							+ mCurrentRecordDurationText);
					Log.v(LOG_TAG, "tick");
				}

				public void onFinish() {					
					seconds = 0;
					counter.setText(parseTimeText(seconds) + " / "
							+ mCurrentRecordDurationText);
					cancel();
				}
			};

		}
	}

	/**
	 * Initializes MediaPlayer and prepares the application with a correct
	 * audio.
	 */
	private void initPlayer() {
		// Without a pin (a fragment the system re-created) or with an empty URI the player stays
		// as it was; on the first call that means null.
		if (pin != null && !TextUtils.isEmpty(pin.getUri())) {
			Uri myUri = Uri.parse(pin.getUri());
			mediaPlayer = MediaPlayer.create(getActivity(), myUri);
			// Computed before the null check, so a failed create() yields "00:00".
			mCurrentRecordDurationText = parseTimeText(getMediaFileLength() / 1000);
			// create() returns null if the audio can't be opened
			if (mediaPlayer == null) {
				return;
			}
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			
		}
	}

	/**
	 * Returns the length of the media file - duration of recording -
	 * 
	 * @return Duration of the audio note in milliseconds.
	 */
	private int getMediaFileLength() {
		int length = 0;
		if (mediaPlayer != null) {
			length = mediaPlayer.getDuration();
		}
		return length;
	}

	/**
	 * @param seconds
	 *            Seconds to parse as text.
	 * @return Valid text inside TextView for minutes and seconds.
	 */
	private String parseTimeText(int seconds) {
		// Minutes are not capped at 60; 3725 s gives "62:05".
		int aSeconds = seconds % 60;
		int aMinutes = (seconds - aSeconds) / 60;
		String sSeconds = "";
		String sMinutes = "";

		// prepare TextView string for second portion of time
		if (aSeconds < 10) {
			sSeconds = "0" + aSeconds;
		} else {
			sSeconds = String.valueOf(aSeconds);
		}
		// prepare TextView string for minute portion of time
		if (aMinutes < 10) {
			sMinutes = "0" + aMinutes;
		} else {
			sMinutes = String.valueOf(aMinutes);
		}
		return sMinutes + ":" + sSeconds;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// Stop followed by prepare returns the player to the prepared state so the play button
			// can start it again.
			mp.stop();
			// reset the counter on these Samsung models
			if (Build.MANUFACTURER.toLowerCase().contains("samsung")
					&& Build.MODEL.contains("GT-I9100")
					|| Build.MANUFACTURER.toLowerCase().contains("samsung")
					&& Build.MODEL.contains("I9000")) {

				timer.cancel();
				seconds = 0;
				counter.setText(parseTimeText(seconds) + " / "
						+ mCurrentRecordDurationText);
			}
			mp.prepare();
		} catch (Exception e) {
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		audioButton.setImageResource(R.drawable.ic_action_play);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer also call onCompletion after an error.
		return false;
	}

}
