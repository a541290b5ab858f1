/*
 * Shows a full-screen splash with an optional loading animation, copies assets when needed, then
 * opens the gallery screen and finishes. A copy runs when the stored version name differs from the
 * installed one or the previous copy failed. The copy's outcome is stored, and the app moves on
 * even after a failure, showing only a toast, so the next launch retries.
 */
package puzzles.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.fentefen.games.puzzles.offline.R;
import com.zentenia.util.CopyAssetsAsyncTask;
import com.zentenia.util.SettingsHelper;
import com.zentenia.util.opencv.OpenCVLoader;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.MarketingHelper;

public class SplashActivity extends Activity {
	static {
		// Same native setup as in GamePuzzleActivity, done once when this class loads.
		OpenCVLoader.initDebug();
		try {
			System.loadLibrary("processing");
		} catch (Error e) {
			e.printStackTrace();
			new ExceptionHandler(e,"LoadLibrary" );
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature and fullscreen flags are set before setContentView; Android requires
		// window features to be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		// getIdentifier returns 0 when no progress_anim resource exists, so the animation is
		// optional.
		int res = getResources().getIdentifier("progress_anim", "anim",
				getPackageName());
		if (res != 0) {
			Animation animation = AnimationUtils.loadAnimation(this, res);
			animation.setDuration(1000);
			ImageView imageView = (ImageView) findViewById(R.id.splash_loading);
			imageView.startAnimation(animation);
		}
		getApplicationContext().getExternalFilesDir(null);
		// isNewVersion is always evaluated first and stores the new version as a side effect; when
		// it returns true, the stored copy result is not read.
		if (isNewVersion() || !getCopyFilesResult()) {
			CopyAssetsAsyncTask copyAssetsAsyncTask = new CopyAssetsAsyncTask(
					getApplicationContext()) {
				@Override
				protected void onPostExecute(Boolean aBoolean) {
					super.onPostExecute(aBoolean);
					Log.d("AssetsUtils", "postexecute result = " + aBoolean);
					setCopyFilesResult(aBoolean);
					// Both outcomes open the main screen; a false result is stored so the next
					// launch copies again.
					if (aBoolean) {
						startMainActivity();
						finish();
					} else {
						Toast.makeText(getApplicationContext(),
								"free disk space, please!", Toast.LENGTH_LONG)
								.show();
						startMainActivity();
						finish();
					}
				}
			};
			copyAssetsAsyncTask.execute();
		} else {
			startMainActivity();
			finish();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        MarketingHelper.reportRetantion(this, null);
    }

    @Override
	public void onStop() {
		super.onStop();
	}

	private void startMainActivity() {
		Intent intent = new Intent(this,
				SplashActivity.getHomeScreenClass(getApplicationContext()));
		startActivity(intent);
	}

	/**
	 * Returns GalleryActivity whatever context is passed.
	 */
	public static Class getHomeScreenClass(Context ctx) {
		return GalleryActivity.class;
	}

	/**
	 * Returns true on the first run, because the stored default is an empty string, and after an
	 * update; it stores the current version so the next launch returns false. A lookup failure
	 * counts as new but stores nothing.
	 */
	public boolean isNewVersion() {
		String versionName;
		boolean isNew;
		try {
			String oldVersion = SettingsHelper.getString(this, "last_version",
					"");
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
			isNew = !oldVersion.equals(versionName);
			if (isNew) {
				SettingsHelper.setString(this, "last_version", versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			isNew = true;
		}
		return isNew;
	}

	public boolean getCopyFilesResult() {
		SharedPreferences sharedPreferences = SplashActivity.this
				.getSharedPreferences("copy_files", Activity.MODE_PRIVATE);
		// Defaults to true, so with no stored result the version check alone decides whether to
		// copy.
		return sharedPreferences.getBoolean("copy_files_result", true);
	}

	public void setCopyFilesResult(boolean result) {
		SharedPreferences sharedPreferences = SplashActivity.this
				.getSharedPreferences("copy_files", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("copy_files_result", result);
		// commit writes the value synchronously before returning.
		editor.commit();
	}

	public int getLayoutResource() {
		return R.layout.splash_screen;
	}

}
