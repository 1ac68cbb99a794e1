/*
 * Drives the Player activity under Robolectric with a fake microphone and speaker, and checks it
 * from the outside: screens started, wake lock, sensor listener, sounds and the clown image shown.
 * The @Before method resets the shared static counters and installs the microphone source, media
 * player hooks and an accelerometer. Tests then open the Player, steer the microphone by setting
 * loudBuffers or silentBuffers, and poll with waitFor, which runs the main looper between checks.
 * The Speaker shadow stores every written sample in played, so a test can compare it with the
 * recording file. The @After method pauses and stops any Player a test opened.
 */
package com.km.life.clown.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.km.life.clown.R;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The clown's jobs, run as the app joins them. Robolectric plays the phone: its microphone hears
 * quiet, or silence or loud for as many buffers as a test asks, in real time; its speaker keeps
 * what it is given and takes as long as that sounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClownTest.Speaker.class)
public class ClownTest {
	/**
	 * Level the fake microphone returns when neither counter is set.
	 */
	static final short QUIET = 100; // about -50 dB

	/**
	 * Stands for speech; its ratio to full scale, 3277 / 32767, is about 0.1.
	 */
	static final short LOUD = 3277; // about -20 dB

	/**
	 * Counts every fake microphone read from any thread; tests compare snapshots to tell whether
	 * listening goes on.
	 */
	static final AtomicInteger micReads = new AtomicInteger();

	/**
	 * Number of coming reads that return LOUD; each read that is not silent takes one off, never
	 * going below zero.
	 */
	static final AtomicInteger loudBuffers = new AtomicInteger();

	/**
	 * Checked before loudBuffers, so a silent read uses up one of these and leaves loudBuffers as
	 * it was.
	 */
	static final AtomicInteger silentBuffers = new AtomicInteger();

	/**
	 * Copy-on-write because the playback thread appends while the test thread reads and compares.
	 */
	static final List<Short> played = new CopyOnWriteArrayList<>();

	/**
	 * Written on the playback thread and read by the test, hence volatile.
	 */
	static volatile int playedRate;

	/**
	 * Filled by the create listener in order of creation, so mediaPlayer() can search it.
	 */
	final List<MediaPlayer> mediaPlayers = new ArrayList<>();

	ActivityController<Player> controller;

	Player player;

	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format,
				boolean blocking) {
			// Read from the real track at each write, which is how talkBack checks for 22050.
			playedRate = track.getSampleRate();
			for (int i = 0; i < size; i++) {
				played.add(data[offset + i]);
			}
			// Blocks as long as the samples would sound: 22050 samples at 22050 Hz take 1000 ms.
			sleep(size * 1000L / playedRate);
			return size;
		}
	}

	@Before
	public void phone() {
		// Static state outlives a test, so it is reset here before each one.
		micReads.set(0);
		loudBuffers.set(0);
		silentBuffers.set(0);
		played.clear();
		ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// getAndUpdate returns the old value, so a read is silent while at least one
				// silent buffer was left, and the count stops at zero.
				boolean silent = silentBuffers.getAndUpdate(n -> Math.max(n - 1, 0)) > 0;
				// loudBuffers is only used up when the read is not silent: with silentBuffers 1
				// and loudBuffers 3, reads give 0, LOUD, LOUD, LOUD, then QUIET.
				boolean loud = !silent && loudBuffers.getAndUpdate(n -> Math.max(n - 1, 0)) > 0;
				Arrays.fill(data, offset, offset + size, silent ? 0 : loud ? LOUD : QUIET);
				micReads.incrementAndGet();
				// Paces reads like a microphone at 11025 Hz: a 1102-sample buffer takes 99 ms.
				sleep(size * 1000L / 11025);
				return size;
			}
		});
		// Every media resource reports 1000 ms, so a laugh started on the main looper completes
		// once the looper is advanced past one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(mediaPlayer));
		// Gives the Player an accelerometer to register with and gives shake() a sensor to report
		// from.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void leave() {
		// Null in tests that never call openPlayer, such as
		// levelIsTheAverageInDecibelsBelowFullScale.
		if (controller != null) {
			controller.pause().stop();
		}
	}

	@Test
	public void start() throws Exception {
		// The launcher is taken from the package, so the test checks which activity the app really
		// opens first.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.km.life.clown");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		AppsScreen apps = (AppsScreen) Robolectric.buildActivity(launcher, launch).setup().get();
		Button open = (Button) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Clown Life", open.getText().toString());
		open.performClick();
		// The click only records the intent; the Player is then built from that same intent.
		Intent started = shadowOf(apps).getNextStartedActivity();
		assertEquals(Player.class.getName(), started.getComponent().getClassName());
		openPlayer(started);
	}

	@Test
	public void playerScreenHoldsThePhoneWhileShown() {
		openPlayer(new Intent());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can start talking"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(sensorManager()).hasListener(player));
		waitFor("the microphone", () -> micReads.get() > 0);

		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(sensorManager()).hasListener(player));
		assertEquals(View.GONE, player.bottomImgView.getVisibility());
		// The first wait lets a read in flight finish; during the second the count must not move.
		sleep(1200);
		int reads = micReads.get();
		sleep(1200);
		assertEquals("the microphone after onStop", reads, micReads.get());

		controller.start().resume();
		waitFor("the idle clown again", () -> !player.loading && shown() == player.normal);
		assertEquals(View.VISIBLE, player.bottomImgView.getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(sensorManager()).hasListener(player));
		waitFor("the microphone again", () -> micReads.get() > reads);
	}

	@Test
	public void talkBack() throws Exception {
		silentBuffers.set(1); // a microphone may start with a buffer of zeros
		openPlayer(new Intent());
		hearSpeech();
		// Twice the 11025 Hz at which the fake microphone is paced.
		assertEquals(22050, playedRate);
		List<Short> heard = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(player.recordingFile))) {
			while (in.available() > 0) {
				heard.add(in.readShort());
			}
		}
		// Exactly three loud buffers of 5512 samples: the leading zero buffer and the quiet around
		// the speech are expected to be left out.
		assertEquals(3 * 5512, heard.size());
		assertTrue(heard.stream().allMatch(sample -> sample == LOUD));
		assertEquals(heard.size(), played.size());
		assertTrue("played what was heard", heard.equals(played));

		// Second half: the speaker throws on play, and the Player is expected to go back to the
		// idle clown, keep reading the microphone and play nothing.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		played.clear();
		loudBuffers.set(3);
		waitFor("the listening clown", () -> shown() == player.listeningBMP);
		waitFor("the idle clown when the speaker fails", () -> !player.recording
				&& !Player.talkingActive && shown() == player.normal);
		int reads = micReads.get();
		waitFor("the microphone when the speaker fails", () -> micReads.get() > reads);
		assertTrue(played.isEmpty());
	}

	@Test
	public void aShortNoiseIsDropped() {
		openPlayer(new Intent());
		waitFor("the microphone", () -> micReads.get() > 1);
		int reads = micReads.get();
		// One loud buffer between quiet ones, with three more reads after it, must start neither
		// recording nor talking.
		loudBuffers.set(1);
		waitFor("quiet after the noise", () -> micReads.get() > reads + 3);
		assertFalse(player.recording);
		assertFalse(Player.talkingActive);
		assertTrue(played.isEmpty());
		assertEquals(player.normal, shown());
	}

	@Test
	public void levelIsTheAverageInDecibelsBelowFullScale() {
		Player level = new Player();
		short[] speech = new short[100];
		for (int i = 0; i < speech.length; i++) {
			speech[i] = (short) (i % 2 == 0 ? LOUD : -LOUD);
		}
		// 20 * log10(3277 / 32767) is -19.9992, which the int cast cuts to -19.
		assertEquals(-19, level.soundLevel(speech, speech.length));
		// An all-zero buffer is expected to give Integer.MIN_VALUE, the int that negative infinity
		// casts to.
		assertEquals(Integer.MIN_VALUE, level.soundLevel(new short[100], 100));
		assertEquals(0, level.soundLevel(speech, 0));
	}

	@Test
	public void laugh() {
		// Only created, not started or resumed; a touch on it must neither set hurtActive nor
		// start the laugh.
		Player loading = Robolectric.buildActivity(Player.class).create().get();
		touch(loading);
		assertFalse(Player.hurtActive);
		assertNotEquals(State.STARTED, shadowOf(mediaPlayer(R.raw.laugh)).getState());

		openPlayer(new Intent());
		MediaPlayer laugh = mediaPlayer(R.raw.laugh);
		for (int touches = 0; touches < 2; touches++) {
			touch(player);
			assertEquals(State.STARTED, shadowOf(laugh).getState());
			assertFalse(laugh.isLooping());
			waitFor("the laugh frames", () -> Arrays.asList(player.hurtBMP).contains(shown()));
			waitFor("the idle clown after the laugh",
					() -> !Player.hurtActive && shown() == player.normal);
			// Runs the main looper two seconds ahead, beyond the 1000 ms given in phone(), so the
			// laugh completes before the next touch.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(State.PLAYBACK_COMPLETED, shadowOf(laugh).getState());
		}
	}

	@Test
	public void danceThenListenAgain() {
		openPlayer(new Intent());
		// A shake of 1 is expected to be too small to start the dance.
		shake(1);
		assertFalse(Player.danceActive);
		MediaPlayer music = mediaPlayer(R.raw.dance);
		for (int shakes = 0; shakes < 2; shakes++) {
			shake(100);
			assertEquals(State.STARTED, shadowOf(music).getState());
			assertTrue(music.isLooping());
			waitFor("the dance frames", () -> Arrays.asList(player.danceBMP).contains(shown()));
			// A touch during the dance must end it without starting the laugh.
			touch(player);
			assertFalse(Player.hurtActive);
			waitFor("the idle clown after the dance",
					() -> !Player.danceActive && shown() == player.normal);
			assertNotEquals(State.STARTED, shadowOf(music).getState());
			// After one dance the Player must still hear and repeat speech.
			if (shakes == 0) {
				hearSpeech();
			}
		}
	}

	@Test
	public void backReturnsToTheAppsScreen() {
		openPlayer(new Intent());
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AppsScreen.class.getName(),
				shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}

	@Test
	public void moreApps() {
		openPlayer(new Intent());
		ArrayList<View> buttons = new ArrayList<>();
		player.getWindow().getDecorView().findViewsWithText(buttons, "More Apps",
				View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		Intent more = shadowOf(player).getNextStartedActivity();
		assertEquals(MoreApps.class.getName(), more.getComponent().getClassName());
		MoreApps store = Robolectric.buildActivity(MoreApps.class, more).setup().get();
		Intent search = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("market://search?q=pub:KM", search.getDataString());
		assertTrue(store.isFinishing());
	}

	/** Speech after quiet: three loud buffers, then quiet again. */
	private void hearSpeech() {
		// Waits for a quiet read first so the loud buffers follow quiet.
		int quiet = micReads.get();
		waitFor("the microphone", () -> micReads.get() > quiet);
		played.clear();
		loudBuffers.set(3);
		waitFor("the listening clown", () -> shown() == player.listeningBMP);
		waitFor("the talking clown", () -> Player.talkingActive && shown() != player.normal
				&& Arrays.asList(player.talkingBMP).contains(shown()));
		int reads = micReads.get();
		waitFor("the idle clown after talking", () -> !Player.talkingActive
				&& shown() == player.normal);
		// The count is taken once talking has begun and must be unchanged when it ends, so the
		// microphone is not read while the clown talks.
		assertEquals("the microphone while talking", reads, micReads.get());
		assertFalse(played.isEmpty());
	}

	private void openPlayer(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(Player.class, intent).setup();
		player = controller.get();
		waitFor("the idle clown", () -> !player.loading && shown() == player.normal);
	}

	private Bitmap shown() {
		Drawable image = player.bottomImgView.getDrawable();
		// Null when the view holds no bitmap.
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	private void touch(Player touched) {
		// A single down event at (10, 10); no up event follows.
		touched.bottomImgView.dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** Two accelerometer readings 150 ms apart, the second moved by the given amount. */
	private void shake(float by) {
		move(0);
		sleep(150);
		move(by);
	}

	private void move(float x) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, 0, 9.8f }).setTimestamp(0).build());
	}

	private MediaPlayer mediaPlayer(int resourceId) {
		MediaPlayer found = null;
		for (MediaPlayer mediaPlayer : mediaPlayers) {
			// No break, so the last match wins: the newest player for that resource.
			if (shadowOf(mediaPlayer).getSourceResId() == resourceId) {
				found = mediaPlayer;
			}
		}
		return found;
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
	}

	private void waitFor(String what, BooleanSupplier condition) {
		// Gives each condition 20 seconds of real time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Robolectric's main looper does not run on its own here, so pending tasks run before
			// each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("no " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so shadow methods and lambdas can call sleep without a throws
			// clause.
			throw new RuntimeException(e);
		}
	}
}
