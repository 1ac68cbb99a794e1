package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A sound from the app's raw resources, played once or looped. Every play or loop starts the sound
 * from its beginning, also after a stop.
 */
public class AudioClip {
	private MediaPlayer player;

	public AudioClip(Context context, int resourceId) {
		player = MediaPlayer.create(context, resourceId);
	}

	public void play() {
		start(false);
	}

	public void loop() {
		start(true);
	}

	public void pause() {
		player.pause();
	}

	// Stopping by pause and rewind keeps the player prepared, so the clip can sound again.
	public void stop() {
		player.pause();
		player.seekTo(0);
	}

	private void start(boolean looping) {
		// Set on every start, so a play after a loop sounds only once.
		player.setLooping(looping);
		// Rewinding before every start makes each play begin at the beginning, also after a pause
		// or stop.
		player.seekTo(0);
		player.start();
	}
}
