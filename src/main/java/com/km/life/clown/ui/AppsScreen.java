package com.km.life.clown.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.km.life.clown.R;

/**
 * The apps screen: where the app starts and where the Player's Back key returns to. Its one button
 * opens the Player.
 */
public class AppsScreen extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Player listens through the microphone, which the user grants at run time.
		requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
		Button player = new Button(this);
		player.setText(R.string.app_name);
		player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(AppsScreen.this, Player.class));
			}
		});
		// The button alone is the content view, so it is the first child of android.R.id.content.
		setContentView(player);
	}
}
