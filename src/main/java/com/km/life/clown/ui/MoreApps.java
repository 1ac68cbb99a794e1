package com.km.life.clown.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Shows the user the maker's other apps in the app store, then closes. */
public class MoreApps extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pub:KM")));
		// Finishing at once keeps this empty screen off the back stack when the user leaves the
		// store.
		finish();
	}
}
