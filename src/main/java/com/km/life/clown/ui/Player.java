/*
 * Runs an animated clown screen that reacts to speech, touch and shaking. A background loader
 * decodes the frame bitmaps and then starts a microphone loop. That loop records speech to a cache
 * file while the level stays above the noise floor, then hands the take to a player that plays it
 * back at twice the sample rate. Timer tasks, audio tasks, touch and sensor callbacks set shared
 * flags and a shared frame index, then post empty messages to one UI handler that picks the image
 * by flag priority. onStart builds all of this and onStop tears it down.
 */
package com.km.life.clown.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.km.common.AudioClip;
import com.km.life.clown.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives accelerometer events itself, so shake detection runs in onSensorChanged while the
 * listener is registered between onStart and onStop.
 */
public class Player extends Activity implements SensorEventListener {
	private final int DATA_X = 0;

	private final int DATA_Y = 1;

	private final int DATA_Z = 2;

	private float last_x;

	private float last_y;

	private float last_z;

	private float current_x;

	private float current_y;

	private float current_z;

	private float currentForce;

	/**
	 * Minimum scaled force that starts a dance; onSensorChanged shows how the force is scaled.
	 */
	private static final int FORCE_THRESHOLD = 900;

	private static final String TAG = "KM";

	/**
	 * These static flags are written by the timer tasks, audio tasks, touch and sensor callbacks
	 * and read by the handler; talkingDone tells TalkingThread that a playback has just finished.
	 */
	public static boolean talkingActive = false;

	public static boolean talkingDone = false;

	public static boolean hurtActive = false;

	public static boolean danceActive = false;

	public static boolean boredActive = false;

	/**
	 * Time the dance music last stopped; the recorder leaves the mic alone for 1 s after it.
	 */
	public static long lastDancePlay = System.currentTimeMillis();

	public static boolean danceMusicEnding = false;

	int frequency = 11025;

	/**
	 * Playback rate is twice the capture rate, so a take recorded at 11025 Hz plays in half the
	 * time at a higher pitch.
	 */
	int outfrequency = frequency * 2;

	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	boolean running = false;

	boolean firstMiss = false;

	boolean firstRecord = false;

	File recordingFile;

	Bitmap[] talkingBMP;

	Bitmap[] hurtBMP;

	Bitmap[] danceBMP;

	Bitmap normal;

	Bitmap loadingImg;

	Bitmap listeningBMP;

	ImageView bottomImgView;

	/**
	 * Frame resource lists; index 3 of the talking set doubles as the resting image.
	 */
	int[] talkingAnimation = { R.drawable.clowntalk1, R.drawable.clowntalk2,
			R.drawable.clowntalk3, R.drawable.clowntalk4, R.drawable.clowntalk5 };

	int[] hurtAnimation = { R.drawable.clownlaugh1, R.drawable.clownlaugh2,
			R.drawable.clownlaugh3, R.drawable.clownlaugh4 };

	int[] danceAnimation = { R.drawable.clowndance1, R.drawable.clowndance2,
			R.drawable.clowndance3, R.drawable.clowndance4 };

	/**
	 * Noise floor in dB relative to full scale. It starts at 0, the top of what soundLevel gives
	 * for real samples, and only moves down to the quietest level read.
	 */
	int minimumSound = 0;

	int boredCurrent = 0;

	AudioClip dance;

	AudioClip ouch;

	boolean loading = true;

	private SensorManager sensorManager;

	private Sensor sensor;

	/**
	 * Frame index shared by the talking, laugh and dance animations; each start sets it to 0 so it
	 * stays inside the array the handler picks.
	 */
	int currentBottom = 0;

	int danceTimes = 0;

	private WakeLock mWakeLock;

	boolean recording = false;

	/**
	 * Asks the handler to show the resting image when no other state applies; the handler clears
	 * it after drawing.
	 */
	boolean reset = false;

	private long lastActive = System.currentTimeMillis();
	
	/**
	 * Set when a playback ends; the recorder waits 1 s past it.
	 */
	private long lastSoundPlay = System.currentTimeMillis();

	Handler handler = null;
	
	/**
	 * Starting at -1 makes the first interval huge, so the first reading gives a near-zero force
	 * and only primes last_x, last_y and last_z.
	 */
	private long lastUpdate = -1;

	private long currentTime = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		bottomImgView = findViewById(R.id.bottomRightView);
		try {
			// FileOutputStream truncates this file for every take, and RecordPlayer reads it back.
			recordingFile = File.createTempFile("recording", ".pcm",
					getCacheDir());
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
		// Created on the main thread, so handleMessage runs on the UI thread; every other
		// component posts empty messages here and the flags decide what is drawn.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// firstTime is set in onStart; the first message after it makes the view visible
				// again after onStop hid it and shows the resting image.
				if (firstTime) {
					if (bottomImgView.getVisibility() != View.VISIBLE) {
						bottomImgView.setVisibility(View.VISIBLE);
					}
					bottomImgView.setImageBitmap(normal);
					bottomImgView.invalidate();
					firstTime = false;
				}
				// While bitmaps load, the arrays may be null or partly filled, so only the
				// first-time branch runs. The order of the chain is the priority: talking,
				// listening, laugh, dance, then reset.
				if (!loading) {
					Log.i(TAG, "currentBottom =" + currentBottom
							+ ", talkingActive=" + talkingActive
							+ ", hurtActive=" + hurtActive + ", danceActive= "
							+ danceActive + " ,boredActive=" + boredActive
							+ ", reset=" + reset);
					try {
						if (talkingActive) {
							bottomImgView
									.setImageBitmap(talkingBMP[currentBottom]);
							bottomImgView.invalidate();
						} else if (recording) {
							bottomImgView.setImageBitmap(listeningBMP);
							bottomImgView.invalidate();
						} else if (hurtActive) {
							bottomImgView.setImageBitmap(hurtBMP[currentBottom]);
							bottomImgView.invalidate();
						} else if (danceActive) {
							bottomImgView
									.setImageBitmap(danceBMP[currentBottom]);
							bottomImgView.invalidate();
						} else if (reset) {
							bottomImgView.setImageBitmap(normal);
							bottomImgView.invalidate();
							reset = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// A press starts the laugh only when the clown is loaded and idle; returning true consumes
		// the gesture.
		bottomImgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& !talkingActive && !danceActive && !recording
						&& !hurtActive && !loading) {
					boredActive = false;
					hurtActive = true;
					currentBottom = 0;
					Log.i(TAG, "Height =" + bottomImgView.getHeight() + " Y="
							+ event.getY());
					// A fresh Timer fires HurtThread at once and then every 350 ms; the task
					// cancels itself when the frames run out.
					new Timer().schedule(new HurtThread(), new Date(), 350);
					try {
						ouch.play();
					} catch (Exception e) {
					}

					return true;
				}
				return false;
			}
		});
		try {
			dance = getAudioClip(R.raw.dance);
		} catch (Throwable e) {
			Log.i(TAG, "Error Creating Sounds", e);
		}
		try {
			ouch = getAudioClip(R.raw.laugh);
		} catch (Throwable e) {
			Log.i(TAG, "Error Creating Sounds", e);
		}
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, sensor stays null and onStart skips registering, so shaking
		// does nothing.
		if (sensors.size() > 0) {
			sensor = sensors.get(0);
		}
		PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
		// Acquired in onStart and released in onStop, so the screen stays on, dimmed, while the
		// activity is visible.
		mWakeLock = powermanager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "Clown Life");
		Toast.makeText(
				this,
				"You can start talking or shake phone for Clown to dance. You can touch the Clown too.",
				Toast.LENGTH_LONG).show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// Back opens AppsScreen and finishes this activity instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, AppsScreen.class));
			finish();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	public void moreApps(View view) {
		Log.v(TAG, "Select More Apps");
		startActivity(new Intent(this, MoreApps.class));
	}

	protected AudioClip getAudioClip(int resource_id) {
		return new AudioClip(this, resource_id);
	}

	boolean firstTime = false;

	boolean on = true;

	public void onStart() {
		super.onStart();
		firstTime = true;
		loading = true;
		on = true;
		// A new Timer is needed on each start because onStop cancels the old one and a cancelled
		// Timer cannot schedule again; both tasks tick every 250 ms.
		talkingTiming = new Timer();
		talkingTiming.schedule(new TalkingThread(), new Date(), 250);
		talkingTiming.schedule(new DanceThread(), new Date(), 250);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		currentBottom = 0;
		// Until the loader sets loading to false, the handler draws nothing but the first-time
		// image and touches are ignored.
		new ImageLoaderTask().execute();
	}

	public void onStop() {
		super.onStop();
		// Clearing on and running ends the playback loop and the recorder loop, which stop and
		// release their audio objects on the way out.
		on = false;
		running = false;
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		try {
			talkingTiming.cancel();
		} catch (Throwable t) {
		}
		try {
			soundPoller.cancel();
		} catch (Throwable t) {
		}
		try {
			sensorManager.unregisterListener(this);
		} catch (Throwable t) {
		}
		try {
			dance.pause();
		} catch (Throwable t) {
		}
		try {
			dance.stop();
		} catch (Throwable t) {
		}
		try {
			bottomImgView.setVisibility(View.GONE);
		} catch (Throwable t) {
		}
		normal = null;
		try {
			for (int i = 0; i < talkingBMP.length; i++) {
				talkingBMP[i].recycle();
				talkingBMP[i] = null;
			}
		} catch (Throwable e1) {
		}
		// The second half of hurtBMP holds the same objects as the first, so only the first half
		// is recycled; every slot is cleared.
		try {
			for (int i = 0; i < hurtBMP.length; i++) {
				if (i < hurtBMP.length / 2) {
					hurtBMP[i].recycle();
				}
				hurtBMP[i] = null;
			}
		} catch (Throwable e1) {
		}
		try {
			for (int i = 0; i < danceBMP.length; i++) {
				danceBMP[i].recycle();
				danceBMP[i] = null;
			}
		} catch (Throwable e1) {
		}
		try {
			listeningBMP.recycle();
			listeningBMP = null;
		} catch (Exception e2) {
		}
	}

	// Load all the images asynchronously
	private class ImageLoaderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Talking frames load first so the resting image can appear before the other sets
			// decode.
			talkingBMP = new Bitmap[talkingAnimation.length];
			for (int i = 0; i < talkingAnimation.length; i++) {
				talkingBMP[i] = BitmapFactory.decodeResource(getResources(),
						talkingAnimation[i]);
			}
			normal = talkingBMP[3];
			Log.i(TAG, "Loaded Normal");
			// This message lets the handler show the resting image while the remaining sets are
			// still decoding.
			handler.sendMessage(handler.obtainMessage());
			Log.i(TAG, "Loaded Talking");
			danceBMP = new Bitmap[danceAnimation.length];
			for (int i = 0; i < danceAnimation.length; i++) {
				danceBMP[i] = BitmapFactory.decodeResource(getResources(),
						danceAnimation[i]);
			}
			Log.i(TAG, "Loaded dance");
			// Eight slots: the four laugh frames, then the same four again, so one touch plays the
			// laugh twice.
			hurtBMP = new Bitmap[hurtAnimation.length * 2];
			for (int i = 0; i < hurtAnimation.length; i++) {
				hurtBMP[i] = BitmapFactory.decodeResource(getResources(),
						hurtAnimation[i]);
			}
			for (int i = 0; i < hurtAnimation.length; i++) {
				hurtBMP[hurtAnimation.length + i] = hurtBMP[i];
			}
			Log.i(TAG, "Loaded Hurt");
			listeningBMP = BitmapFactory.decodeResource(getResources(),
					R.drawable.clownlisten);
			// running must be true before Recorder starts in onPostExecute, or its loop exits at
			// once; clearing loading last unlocks the handler and touches.
			running = true;
			firstMiss = false;
			firstRecord = false;
			lastActive = System.currentTimeMillis();
			loading = false;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Uses the thread pool because the recorder loops for the whole visible lifetime; on
			// the default serial executor it would block RecordPlayer, which is started with
			// execute().
			new Recorder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class RecordPlayer extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The size is in bytes; bufferSize / 4 shorts fills half of it per write, for example
			// 4096 bytes gives 1024 shorts.
			int bufferSize = AudioTrack.getMinBufferSize(outfrequency,
					channelConfiguration, audioEncoding);

			short[] audiodata = new short[bufferSize / 4];
			AudioTrack audioTrack = null;
			try {

				DataInputStream dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								recordingFile)));

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						outfrequency, channelConfiguration, audioEncoding,
						bufferSize, AudioTrack.MODE_STREAM);

				audioTrack.play();
				// Reads the take in chunks until the file is drained or onStop clears on; the last
				// chunk may be short, so only i samples are written.
				while (dis.available() > 0) {
					if (!on) {
						break;
					}
					int i = 0;
					while (dis.available() > 0 && i < audiodata.length) {
						audiodata[i] = dis.readShort();
						i++;
					}

					audioTrack.write(audiodata, 0, i);
					currentTime = System.currentTimeMillis();
				}
				try {
					dis.close();
				} catch (Exception e) {

				}
				// The stamp keeps the recorder off the mic for 1 s, and the 200 ms sleep holds the
				// talking animation a little past the last write.
				lastSoundPlay = System.currentTimeMillis();
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
				talkingActive = false;
				reset = true;
				talkingDone = true;
			} catch (Throwable t) {
				Log.e(TAG, "Playback Failed");
				talkingActive = false;
				talkingDone = true;
				return null;
			}
			try {
				audioTrack.stop();
				audioTrack.release();
			} catch (Throwable e) {
			}
			return null;
		}
	}

	private class Recorder extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... params) {
			try {
				DataOutputStream dos = null;
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);
				AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);
				short[] buffer = new short[bufferSize];
				audioRecord.startRecording();
				// Each pass reads one buffer, compares its level with the noise floor and moves
				// between idle, recording and playback; more than 10 dB over the floor counts as
				// sound, less than 10 as quiet.
				while (running) {
					// The mic is not read during an animation or while the dance music ends, nor
					// within 1 s of a playback or dance ending; this is rechecked once a second,
					// so the app's own sound does not start a take.
					if (talkingActive || hurtActive || danceActive
							|| danceMusicEnding
							|| (System.currentTimeMillis() - lastSoundPlay < 1000)
							|| (System.currentTimeMillis() - lastDancePlay < 1000)) {
						try {
							Thread.sleep(1000);
						} catch (Throwable t) {
						}
						continue;
					}
					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);
					// Example: with a floor of -50, a buffer at -35 gives diff 15, which starts or
					// continues a take.
					int amplVal = soundLevel(buffer, bufferReadResult);
					// An all-zero buffer has no level (Integer.MIN_VALUE); it counts as the floor, so
					// it is quiet and never lowers the floor.
					if (amplVal == Integer.MIN_VALUE) {
						amplVal = minimumSound;
					}
					if (minimumSound > amplVal) {
						minimumSound = amplVal;
					}
					int diff = Math.abs(amplVal - minimumSound);
					boolean startedNow = false;
					// A shake can start a dance between the pause check and here; such buffers
					// only update the floor.
					if (danceActive) {
						continue;
					}
					// Start of a take: the file is truncated, and this first loud buffer is
					// written below.
					if (!recording && diff > 10) {
						recording = true;
						firstMiss = false;
						firstRecord = true;
						startedNow = true;
						try {
							dos = new DataOutputStream(new BufferedOutputStream(
									new FileOutputStream(recordingFile)));
						} catch (Exception e) {

						}
					}
					// firstRecord is still set only when the buffer right after the first loud one
					// is quiet; that one-buffer blip is dropped without playback and the resting
					// image is restored.
					if (firstRecord && diff < 10) {
						recording = false;
						firstRecord = false;
						try {
							dos.close();
						} catch (Exception e) {
						}
						reset = true;
						handler.sendMessage(handler.obtainMessage());
						continue;
					}
					// On the starting pass firstRecord stays set, so the next pass can still
					// detect a blip.
					if (recording && diff > 10) {
						if (!startedNow) {
							firstRecord = false;
						}
						for (int j = 0; j < bufferReadResult; j++) {
							try {
								dos.writeShort(buffer[j]);
							} catch (Exception e) {
							}
						}
					}
					// The first quiet buffer only sets firstMiss and is not written. firstMiss is
					// cleared only when a take starts, so the next quiet buffer, even after more
					// loud ones, closes the file and starts playback.
					if (firstMiss && recording && diff < 10) {
						recording = false;
						try {
							dos.close();
						} catch (Exception e) {
						}
						talkingActive = true;
						new RecordPlayer().execute();
					} else if (recording && diff < 10) {
						firstMiss = true;
					}
					currentTime = System.currentTimeMillis();
				}
				audioRecord.stop();
				audioRecord.release();
			} catch (Throwable t) {
				Log.e(TAG, "Recording Failed:", t);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Every 250 ms while dancing it steps through the four dance frames; after 9 full cycles, 36
	 * ticks or about 9 s, it stops the music and asks for the resting image.
	 */
	private class DanceThread extends TimerTask {
		public void run() {
			if (danceActive) {
				lastActive = System.currentTimeMillis();
				currentBottom++;
				if (currentBottom == danceAnimation.length) {
					currentBottom = 0;
					danceTimes++;
				}
				if (danceTimes >= 9) {
					danceActive = false;
					danceTimes = 0;
					// Keeps the recorder paused while the music stops, then for 1 s from
					// lastDancePlay.
					danceMusicEnding = true;
					try {
						dance.pause();
					} catch (Throwable t) {
					}
					try {
						dance.stop();
					} catch (Throwable t) {
					}
					lastDancePlay = System.currentTimeMillis();
					danceMusicEnding = false;
					reset = true;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

	/**
	 * Every 250 ms it either finishes a playback flagged by talkingDone, parks an idle clown on
	 * frame 0, repaints the listening image while recording, or steps the talking frames.
	 */
	private class TalkingThread extends TimerTask {
		public void run() {
			if (talkingDone) {
				talkingDone = false;
				reset = true;
				handler.sendMessage(handler.obtainMessage());
			} else if (!talkingActive) {
				if (hurtActive || danceActive || recording || boredActive
						|| currentBottom == 0) {

				} else {
					Log.e(TAG, "reset in talking=");
					currentBottom = 0;
					handler.sendMessage(handler.obtainMessage());
				}
				if (recording) {
					handler.sendMessage(handler.obtainMessage());
				}
			} else {
				lastActive = System.currentTimeMillis();
				currentBottom++;
				// Five frames at 250 ms each, so the mouth cycle repeats every 1.25 s.
				if (currentBottom == talkingAnimation.length) {
					currentBottom = 0;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

	/**
	 * The first tick runs at once and moves to frame 1; at index 8, past the doubled array, it
	 * cancels and sets reset, so frames 1 to 7 show over about 2.5 s.
	 */
	private class HurtThread extends TimerTask {
		public void run() {
			if (hurtActive && hurtBMP != null) {
				currentBottom++;
				lastActive = System.currentTimeMillis();
				Log.v(TAG, "Hurt:" + hurtBMP);
				if (hurtActive && currentBottom >= hurtBMP.length) {
					cancel();
					hurtActive = false;
					reset = true;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		if (event.values.length < 3) {
			return;
		}
		// Shake detection runs only while nothing else is animating or recording.
		if (talkingActive || hurtActive || recording || danceActive) {

		} else {
			currentTime = System.currentTimeMillis();
			// Readings are taken at most every 100 ms; the force is the change in the axis sum per
			// ms, times 10000. Example: a change of 10 over 110 ms gives about 909, above 900, so
			// the dance starts.
			if ((currentTime - lastUpdate) > 100) {
				long diffTime = (currentTime - lastUpdate);
				lastUpdate = currentTime;
				current_x = event.values[DATA_X];
				current_y = event.values[DATA_Y];
				current_z = event.values[DATA_Z];
				currentForce = Math.abs(current_x + current_y + current_z
						- last_x - last_y - last_z)
						/ diffTime * 10000;
				if (currentForce > FORCE_THRESHOLD) {
					boredActive = false;
					currentBottom = 0;
					danceActive = true;
					// The clip loops until DanceThread stops it after 9 cycles.
					dance.loop();
				}
				last_x = current_x;
				last_y = current_y;
				last_z = current_z;
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// accuracy changes are ignored
	}

	Timer talkingTiming;
	Timer soundPoller;

	/**
	 * Returns the mean absolute sample in dB below full scale; for example a mean of 3277 gives 20
	 * * log10(0.1) = -20. An all-zero buffer gives log10(0), negative infinity, which casts to
	 * Integer.MIN_VALUE; buflen 0 gives 0/0, NaN, which casts to 0.
	 */
	int soundLevel(short[] buffer, int buflen) {
		double sum = 0;
		for (int i = 0; i < buflen; i++) {
			double samp = Math.abs(buffer[i]);
			sum += samp;
		}
		return (int) (20 * Math.log10(sum / buflen / 32767.0));
	}
}
