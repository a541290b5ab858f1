package com.fentefen.games.puzzles.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import puzzles.engine.SplashActivity;

/**
 * Entry activity that opens the splash screen and closes itself.
 */
public class StartActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intentFirst = new Intent(this, SplashActivity.class);

		startActivity(intentFirst);
		// Finishing removes this activity from the back stack, so Back from the splash does not
		// return here.
		finish();
	}
}
