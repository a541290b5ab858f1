/*
 * Screen where the player picks a square grid size for a puzzle chosen earlier; the puzzle arrives
 * as the intent extras puzzleNumber and optional puzzleFilePath. Each button passes a side length
 * from 2 to 10 to startNextActivity. That method resolves the picture file and picks one of two
 * cut templates at random. It slices the image through ImageProcessing.sliceImages into files
 * under the app's external files directory, then starts GamePuzzleActivity with the returned
 * offsets and finishes this screen. A banner ad loads unless ads are hidden, and the static active
 * flag is true only while this screen is resumed.
 */
package puzzles.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fentefen.games.puzzles.offline.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zentenia.core.ImageProcessing;

import java.io.File;
import java.util.Random;

import puzzles.engine.utils.MarketingHelper;
import puzzles.engine.utils.Settings;

public class ChoosePuzzleCountActivity extends AppCompatActivity {

	private View btnChoosePieces4;
	private View btnChoosePieces9;
	private View btnChoosePieces16;
	private View btnChoosePieces25;
	private View btnChoosePieces36;
	private View btnChoosePieces64;
	private View btnChoosePieces81;
	private View btnChoosePieces100;
	private View btnBack;
	private AdView adView;
	private FrameLayout adContainerView;

	private boolean started = false;
	/**
	 * Falls back to 1 when the launching intent carries no puzzleNumber.
	 */
	private int puzzleNumber = 1;
	/**
	 * Null means the bundled picture numbered puzzleNumber is used.
	 */
	private String puzzleFilePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_choose_puzzle_count);

		btnChoosePieces4 = findViewById(R.id.btnChoosePieces4);
		btnChoosePieces9 = findViewById(R.id.btnChoosePieces9);
		btnChoosePieces16 = findViewById(R.id.btnChoosePieces16);
		btnChoosePieces25 = findViewById(R.id.btnChoosePieces25);
		btnChoosePieces36 = findViewById(R.id.btnChoosePieces36);
		btnChoosePieces64 = findViewById(R.id.btnChoosePieces64);
		btnChoosePieces81 = findViewById(R.id.btnChoosePieces81);
		btnChoosePieces100 = findViewById(R.id.btnChoosePieces100);
		adContainerView = findViewById(R.id.adViewContainer);
		// The AdView is always added to the container, even when no ad will be loaded, and it is
		// destroyed in onDestroy.
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.adUnitId));
		adContainerView.addView(adView);
		if (!PuzzleActivity.isAdsHidden(this)) loadBanner();

		btnBack = findViewById(R.id.btnBack);

		puzzleNumber = getIntent().getIntExtra("puzzleNumber", 1);
		puzzleFilePath = getIntent().getStringExtra("puzzleFilePath");

		// Buttons pass the side length, not the piece count: this one passes 2 for a 2x2 grid of 4
		// pieces.
		btnChoosePieces4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 2);
			}
		});

		btnChoosePieces9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 3);
			}
		});

		btnChoosePieces16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 4);
			}
		});

		btnChoosePieces25.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 5);
			}
		});

		btnChoosePieces36.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 6);
			}
		});

		btnChoosePieces64.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 64-piece button passes 8; there is no 7x7 choice.
				startNextActivity(puzzleNumber, puzzleFilePath, 8);
			}
		});

		btnChoosePieces81.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 9);
			}
		});

		btnChoosePieces100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 10);
			}
		});

		View lockImageWrapOn9x9 = findViewById(R.id.ivChoosePieces81Dark);
		View lockImageWrapOff9x9 = findViewById(R.id.ivChoosePieces81Lock);

		View lockImageWrapOn10x10 = findViewById(R.id.ivChoosePieces100Dark);
		View lockImageWrapOff10x10 = findViewById(R.id.ivChoosePieces100Lock);

		// Both lock overlays for the 81 and 100 piece sizes are hidden, so those sizes look and
		// behave like the others.
		lockImageWrapOn9x9.setVisibility(View.GONE);
		lockImageWrapOff9x9.setVisibility(View.GONE);

		lockImageWrapOn10x10.setVisibility(View.GONE);
		lockImageWrapOff10x10.setVisibility(View.GONE);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set before leaving so the screen returned to can read it. onResume
				// here clears it, so it does not linger if this screen shows again.
				Settings.setBoolean(ChoosePuzzleCountActivity.this, "show_interstitial_on_back", true);
				onBackPressed();
			}
		});
	}

	private void loadBanner() {
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Get the adaptive ad size.
		AdSize adSize = getAdSize();
		// Set the adaptive ad size to the ad view.
		adView.setAdSize(adSize);
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}
	/**
	 * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
	 * density 2.75 gives (int)392.7 = 392 dp.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;

		float adWidthPixels = outMetrics.widthPixels;

		int adWidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Returns true only when the package name contains "full".
	 */
	private boolean isFullVersion() {
		String pckgName = getPackageName();
		if(pckgName.contains("full")) {
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		MarketingHelper.reportRetantion(this, null);
	}

	@Override
	public void onResume() {
		// active is set before super.onResume and cleared in onPause, so it is true only while
		// this screen is in the foreground.
		ChoosePuzzleCountActivity.active = true;
		if(Settings.getBoolean(ChoosePuzzleCountActivity.this, "show_interstitial_on_back", false)) {
			Settings.setBoolean(ChoosePuzzleCountActivity.this, "show_interstitial_on_back", false);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		ChoosePuzzleCountActivity.active = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
	
	private static final int REQUEST_CODE_PUZZLE = 100;

	
	/**
	 * Resolves the picture first. A given puzzleFilePath overrides the bundled .jpg, and if the
	 * chosen file does not exist the bundled .png of the same number is used. For example,
	 * puzzleNumber 7 with no custom path tries pictures/7.jpg, then pictures/7.png. A missing
	 * custom file also falls back to 7.png.
	 */
	private void startNextActivity(int puzzleNumber, String puzzleFilePath, int cardsNumber) {

		String picturePath = 
				getExternalFilesDir(null).toString() + "/assets/sd/pictures/"+ puzzleNumber +".jpg";

		if(puzzleFilePath != null) {
			picturePath = puzzleFilePath;
		}

		File imageFile = new File(picturePath);

		if(!imageFile.exists()) {
			picturePath = 
					getExternalFilesDir(null).toString() + "/assets/sd/pictures/"+ puzzleNumber +".png";
		}

		Random random = new Random();

		// nextInt(2) gives 0 or 1, so the template variant is 1 or 2.
		int templateNumber = random.nextInt(2) + 1;

		String gridName = cardsNumber + "x" + cardsNumber;

		// Example: cardsNumber 3 with variant 2 gives ".../assets/sd/templates/3x3/2/puzzle_3x3_".
		String templatePrefix = 			
				getExternalFilesDir(null).toString() + "/assets/sd/templates/" + gridName + "/" + templateNumber + "/puzzle_"+gridName+"_";

		// The output prefix depends on neither the puzzle nor the grid, so every game writes
		// pieces under the same names.
		String outPrefix =	
				getExternalFilesDir(null).toString() + "/puzzle_1_";

		String grayPath =		
				getExternalFilesDir(null).toString() + "/gray.png";

		// Slicing runs inside the click handler on the main thread and finishes before the game
		// activity is started.
		String templateOffsets =	
				ImageProcessing.sliceImages(this, picturePath, templatePrefix, outPrefix,
						grayPath, cardsNumber);

		Intent intent = new Intent(self(), GamePuzzleActivity.class);
		intent.putExtra("puzzleNumber", puzzleNumber);
		intent.putExtra("variantNumber", templateNumber);
		intent.putExtra("templateOffsets", templateOffsets);
		// Forwards the extra as received, possibly null, rather than the resolved picturePath.
		intent.putExtra("puzzleFilePath", puzzleFilePath);
		intent.putExtra("cardsNumber", cardsNumber);

		startActivity(intent);
		// Finishing means leaving the game does not return to this chooser.
		finish();
	}
	
	/**
	 * Stores true under the given key in the default preferences; commit writes synchronously.
	 */
	private void unlockLevelByPacementId(String placementId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self());
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(placementId, true);
		editor.commit();
	}
	
	public Activity self() {
		return this;
	}

	public static final String UNLOCK_LEVEL_9x9 = "unlock_level_9x9";
	public static final String UNLOCK_LEVEL_10x10 = "unlock_level_10x10";

	/**
	 * Static, so it reflects the most recent instance's resume or pause.
	 */
	public static boolean active = false;
}
