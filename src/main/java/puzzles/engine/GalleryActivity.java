/*
 * Shows the bundled puzzle pictures as a paged grid of eight tiles and starts
 * ChoosePuzzleCountActivity when a picture or a photo from the device is chosen. onCreate sets up
 * the shared Universal Image Loader, then formImageUrls fills pathes with asset URIs: numbered
 * pictures in numeric order, then promo images ordered by their leading number. A ViewPager
 * adapter maps each page's slots to entries of pathes and picks each tile's click action from the
 * text of its path. A device photo goes through a permission request, the system picker,
 * onActivityResult, the local image loader and onBitmapReady, which starts the same chooser with
 * puzzle number 0. Banner and interstitial ads load only while isAdsHidden is false, and a rate
 * dialog may be shown from onStart.
 */
package puzzles.engine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.ProductDetails;
import com.fentefen.games.puzzles.offline.MyApplication;
import com.fentefen.games.puzzles.offline.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.zentenia.util.SettingsHelper;
import com.zentenia.util.opencv.OpenCVLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import puzzles.engine.utils.AdsHelper;
import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.ImageLoadTask;
import puzzles.engine.utils.MarketingHelper;
import puzzles.engine.utils.PermissionUtils;
import puzzles.engine.utils.Settings;
import puzzles.engine.utils.TypefaceManager;
import puzzles.engine.utils.Utils;

/**
 * Implements ImageLoadTask.OnCompleteListener so that the local image loader started in
 * onActivityResult reports back through onStartLoad, onBitmapReady and onBitmapLoadError.
 */
public class GalleryActivity extends AppCompatActivity implements ImageLoadTask.OnCompleteListener{

    /**
     * Also used as the SettingsHelper key that isItemPurchased reads, so the stored purchase flag
     * and the product id share this one string.
     */
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    public static final String UNLOCK_PUZZLES = "unlock_puzzles";
    /**
     * Request code passed to PermissionUtils.askPermission; onRequestPermissionsResult compares
     * the returned code against it.
     */
    public static final int REQUEST_BUTTON_PHOTO = 100;
    /**
     * Set true in onResume and false in onPause, so it is true only while this activity is in the
     * foreground; being static, it is shared by every instance.
     */
    public static boolean active = false;

    /**
     * Static and replaced on every onCreate; rate and onCreateDialog check it for null before use.
     */
    private static MarketingHelper marketingHelper;
    private AdView adView;
    private FrameLayout adContainerView;

    /**
     * Holds the ids passed to showDialog and matched in onCreateDialog.
     */
    final private class Dialogs {
        private final static int RATE = 1;
    }

    private ImageLoader imageLoader;
    private DisplayImageOptions optionsPictures;
    private PicturesPagerAdapter picturesPagerAdapter;
    /**
     * Ordered asset URIs built by formImageUrls; entry i is shown on page i / 8 in slot i % 8.
     */
    public List<String> pathes;
    private ViewPager pagerPictures;
    /**
     * Must not exceed the eight HolderView objects built in instantiateItem, because each slot j
     * indexes holders[j]; it also sets the divisor in getPagesCount and the puzzle number formula.
     */
    private int picturesOnPageCount = 8;
    private int picturePage = 0;
    private int picturePosition = 0;
    private TextView tvPageNumber;
    private View ivLeft;
    private View ivRight;
    private View ivLoading;
    private View ivShadow;
    private View btnPrivacyPolicy;
    private View btnRemoveAds;
    /**
     * Made visible only while the last page is selected, in onPageSelected.
     */
    public ViewGroup promoTitle;
    public TextView tvPromoTitle1;
    public TextView tvPromoTitle2;
    /**
     * Request code for the image picker; onActivityResult acts only on this code with RESULT_OK.
     */
    public static final int SELECT_PHOTO = 1000;
    /**
     * Set by onBitmapReady and sent as an extra by startNextActivity, which then clears it, so a
     * later tap on a bundled picture sends null instead of the previous photo's file.
     */
    private String puzzleFilePath;

    static {
        // The boolean result of initDebug is not checked here.
        OpenCVLoader.initDebug();
        try {
            System.loadLibrary("processing");
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Chosen by permissions() for devices below API 33.
     */
    public static String[] storage_permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Chosen by permissions() on API 33 and above, where media read access is requested per type.
     */
    public static String[] storage_permissions_33 = new String[]{Manifest.permission.READ_MEDIA_IMAGES};

    /**
     * Ceiling division of the entry count by the page size: 19 entries give 19 / 8 = 2 with
     * remainder 3, so 3 pages; 16 entries give exactly 2; an empty list gives 0. pathes must
     * already be set, which formImageUrls does.
     */
    private int getPagesCount() {
        int count = pathes.size() / picturesOnPageCount;
        if (pathes.size() % picturesOnPageCount != 0) {
            count++;
        }
        return count;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        // The image loader must be initialised before the adapter calls displayImage, and
        // formImageUrls must run before getPagesCount below reads pathes.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        // Runs before picturesPagerAdapter exists, so the notifyDataSetChanged at its end is
        // skipped on this call.
        formImageUrls();

        Typeface tf;

        promoTitle =  findViewById(R.id.promoTitle);
        tvPromoTitle1 = findViewById(R.id.ivPromoTitle1);
        tvPromoTitle2 = findViewById(R.id.ivPromoTitle2);

        tf = TypefaceManager.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");

        tvPageNumber = findViewById(R.id.tvPageNumber);
        tvPageNumber.setTypeface(tf, Typeface.BOLD);
        // The counter starts on page 1; with an empty pathes it reads 1/0.
        tvPageNumber.setText("1" + "/" + getPagesCount());

        tvPromoTitle1.setTypeface(tf, Typeface.BOLD);
        tvPromoTitle2.setTypeface(tf, Typeface.BOLD);

        // An inSampleSize of 4 decodes at a quarter of the width and height, one sixteenth of the
        // pixels; it is handed to the loader as the decoding options.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving memory for grid
        // thumbnails; ic_load, ic_empty and ic_error cover loading, missing URI and failed decode.
        optionsPictures = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .decodingOptions(options)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_load)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        picturesPagerAdapter = new PicturesPagerAdapter();
        pagerPictures = (ViewPager) findViewById(R.id.proc_image_gallery);
        pagerPictures.setAdapter(picturesPagerAdapter);
        // Keeps the page counter and promo title in step with swipes as well as arrow taps.
        pagerPictures.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Counts pages at selection time, so a changed pathes is reflected without keeping
                // a stored total.
                int count = getPagesCount();
                if (i == (count - 1)) {
                    promoTitle.setVisibility(View.VISIBLE);
                } else {
                    promoTitle.setVisibility(View.INVISIBLE);
                }
                // Positions are zero-based, so selecting position 2 of 3 pages shows 3/3.
                tvPageNumber.setText((i + 1)  + "/" + count);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        ivLeft = findViewById(R.id.ivLeft);
        ivRight = findViewById(R.id.ivRight);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the requested item to its range, so tapping left on the first
                // page or right on the last stays put.
                pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() - 1, true);
            }
        });
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() + 1, true);
            }
        });

        ivLoading = findViewById(R.id.ivLoading);
        ivShadow = findViewById(R.id.ivShadow);

        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy address from the string resource with ACTION_VIEW in whatever
                // app handles it.
                self().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
            }
        });

        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If ads are already hidden, the tap just removes the button; otherwise a purchase
                // starts only when the application has loaded a non-empty product list, and the
                // tap does nothing until then.
                if (isAdsHidden(GalleryActivity.this)) {
                    btnRemoveAds.setVisibility(View.GONE);
                } else {
                    List<ProductDetails> productDetails = ((MyApplication) GalleryActivity.this.getApplication()).productDetailsInAppList;
                    if (productDetails != null && productDetails.size() > 0) {
                        MyApplication myApplication = (MyApplication) getApplication();
                        myApplication.buyInApp(GalleryActivity.this);
                    }
                }
            }
        });
        // Hides the button at start for builds or users that already have ads off.
        if (isAdsHidden(this)) {
            btnRemoveAds.setVisibility(View.GONE);
        }

        adContainerView = findViewById(R.id.adViewContainer);
        // Create an AdView and set the ad unit ID on it.
        if (!isAdsHidden(this)) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.adUnitId));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            adContainerView.addView(adView, params);
            loadBanner();
            // The interstitial is preloaded here, only on the branch where ads are shown.
            AdsHelper.loadInterstitial(self(), 0, getString(R.string.adUnitIdInterstitial));
        }
        // A fresh helper replaces the static one on every create, before onStart calls rate.
        marketingHelper = new MarketingHelper(this);
    }


    /**
     * Rechecks both conditions so it is harmless when ads are hidden or no banner view was
     * created.
     */
    private void loadBanner() {
        // Create an ad request.
        if (!isAdsHidden(this) && adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = getAdSize();
            // Set the adaptive ad size on the ad view.
            adView.setAdSize(adSize);

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }

    /**
     * Converts the display width from pixels to density-independent units for an adaptive banner:
     * 1080 px at density 2.625 gives 411.4, truncated to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Returns true once per new version name: when the stored name differs, including the empty
     * default on first run, the current name is saved so the next call returns false. If the
     * package lookup fails it returns true without saving anything.
     */
    public boolean isNewVersion() {
        String last_run_version = SettingsHelper.getString(this, "last_version", "");
        try {
            String packageCurrentVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (last_run_version.equals(packageCurrentVersionName)) {
                return false;
            } else {
                SettingsHelper.setString(this, "last_version", packageCurrentVersionName);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }


    /**
     * Defaults to true when nothing has been stored yet.
     */
    public boolean getCopyFilesResult() {
        return  this.getSharedPreferences("copy_files", MODE_PRIVATE).getBoolean("copy_files_result", true);
    }

    /**
     * Uses commit, which writes synchronously, so a read right after sees the new value.
     */
    public void setCopyFilesResult(boolean result) {
        SharedPreferences copyFiles = this.getSharedPreferences("copy_files", MODE_PRIVATE);
        SharedPreferences.Editor copyFilesEditor = copyFiles.edit();
        copyFilesEditor.putBoolean("copy_files_result", result);
        copyFilesEditor.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Configures the shared ImageLoader singleton: LIFO order loads the most recently requested
     * images first, worker threads run below normal priority, only one size of each image is kept
     * in memory, and disk cache files are named by MD5.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .writeDebugLogs()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private boolean isFullVersion() {
        String packageName = getPackageName();
        if (packageName.contains("full")) {
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retention is reported and the rate check runs on every start, not only the first.
        MarketingHelper.reportRetantion(this, null);
        rate();
    }

    /**
     * Hides the loading overlay that startNextActivity shows, so it disappears when the user comes
     * back from the chooser.
     */
    @Override
    public void onResume() {
        active = true;
        ivLoading.setVisibility(View.INVISIBLE);
        ivShadow.setVisibility(View.INVISIBLE);

        ((MyApplication) getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
            @Override
            public void update() {
                if (btnRemoveAds != null) {
                    if (isAdsHidden(GalleryActivity.this)) {
                        btnRemoveAds.setVisibility(View.GONE);
                    } else {
                        btnRemoveAds.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        ((MyApplication) getApplication()).runOnResume();

        // A set flag is only cleared here; nothing is shown in response to it.
        if (Settings.getBoolean(this, "show_interstitial_on_back", false)) {
            Settings.setBoolean(this, "show_interstitial_on_back", false);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The banner exists only when ads are shown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Ads are hidden when the show_ads resource is false, the package name contains "full", or the
     * remove-ads flag is stored; the resource is checked first and short-circuits the rest.
     */
    public static boolean isAdsHidden(Context context) {
        if (!context.getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }
        return context.getPackageName().contains("full") || isItemPurchased(context, REMOVE_ADS_PUCHASE_ID);
    }

    /**
     * Reads a locally stored boolean that defaults to false, so an item counts as purchased only
     * after something stored true under its id.
     */
    public static boolean isItemPurchased(Context context, String idpurchase) {
        return SettingsHelper.getBoolean(context, idpurchase, false);
    }

    /**
     * Updates the helper's rate condition, then shows the dialog when showRate(10) agrees; any
     * Throwable is caught and passed to ExceptionHandler so onStart always completes.
     */
    private void rate() {
        try {
            if (marketingHelper != null) {
                marketingHelper.updateRateCondition();
                if (marketingHelper.showRate(10)) {
                    showDialog(Dialogs.RATE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            new ExceptionHandler(e, "ShowRate");
        }
    }

    /**
     * Returns null for an unknown id or a missing helper; only the RATE id builds a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Dialogs.RATE:
                if (marketingHelper != null) {
                    dialog = marketingHelper.createRateDialog(getString(R.string.rateTitle), this.getPackageName());
                }
                break;
        }
        return dialog;
    }

    /**
     * A positive result is cached in preferences and returned at once afterwards, while a negative
     * result is not stored and is checked again on each call. The package name is looked up by
     * resource name, so a build without that string, or with it empty, returns false; installed
     * means a launch intent exists.
     */
    public boolean isPromoAppInstalled() {
        if (isPromoAppAlreadyChecked()) {
            return true;
        }
        int resourceID = getResources().getIdentifier("promo_app_packagename",
                "string", this.getPackageName());
        if (resourceID == 0)  {
            return false;
        }
        String promoAppPackageName = getResources().getString(resourceID);
        if (promoAppPackageName == null || promoAppPackageName.equals("")) {
            return false;
        }
        boolean isInstalled = getPackageManager().getLaunchIntentForPackage(promoAppPackageName) != null;
        if (isInstalled) {
            SharedPreferences promoApp = this.getSharedPreferences("promo_app", MODE_PRIVATE);
            SharedPreferences.Editor promoAppEditor = promoApp.edit();
            promoAppEditor.putBoolean("promo_app_installed", true);
            promoAppEditor.commit();
        }
        return isInstalled;
    }

    public boolean isPromoAppAlreadyChecked() {
        return  this.getSharedPreferences("promo_app", MODE_PRIVATE).getBoolean("promo_app_installed", false);
    }

    /**
     * Picture names are sorted by number, so 2.jpg comes before 10.jpg, which a text sort would
     * reverse. Every .jpg or .png in sd/pictures must be an integer name, and every sd/promo file
     * must start with an integer followed by an underscore, such as 3_abc.png; otherwise parseInt
     * throws NumberFormatException, which the IOException handler does not catch.
     */
    private void formImageUrls(){
        try {
            pathes = new ArrayList<>();
            String[] list = getAssets().list("sd/pictures");
            for (int j = 0; j < list.length; j++) {
                String s = list[j];
                if (s.endsWith(".jpg")  || s.endsWith(".png")) {
                    pathes.add(ImageDownloader.Scheme.ASSETS.wrap("sd/pictures/" + s));
                }
            }
            Collections.sort(pathes, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return Integer.parseInt(s.replace("assets://sd/pictures/", "").replace(".jpg", "").replace(".png", "")) -
                            Integer.parseInt(t1.replace("assets://sd/pictures/", "").replace(".jpg", "").replace(".png", ""));
                }
            });
            // Promo files are added without an extension filter and always after all pictures, so
            // they fill the last page or pages.
            String[] promoList = getAssets().list("sd/promo");
            List<String> promoImages = new ArrayList<>();
            for (int k = 0; k < promoList.length; k++) {
                promoImages.add(promoList[k]);
            }
            Collections.sort(promoImages, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return Integer.parseInt(s1.split("_")[0]) -
                            Integer.parseInt(s2.split("_")[0]);
                }
            });
            for (int k = 0; k < promoImages.size(); k++) {
                pathes.add(ImageDownloader.Scheme.ASSETS.wrap("sd/promo/" + promoImages.get(k)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Number 0 means a photo picked by the user; for it alone PuzzleView.clearAllParams is called
     * with each listed value, which bundled picture numbers skip.
     */
    private void startNextActivity(int puzzleNumber) {
        Intent intent = new Intent(self(), ChoosePuzzleCountActivity.class);
        if (puzzleNumber == 0) {
            PuzzleView.clearAllParams(this, 0, 2);
            PuzzleView.clearAllParams(this, 0, 3);
            PuzzleView.clearAllParams(this, 0, 4);
            PuzzleView.clearAllParams(this, 0, 5);
            PuzzleView.clearAllParams(this, 0, 6);
            PuzzleView.clearAllParams(this, 0, 8);
            PuzzleView.clearAllParams(this, 0, 9);
            PuzzleView.clearAllParams(this, 0, 10);
        }
        intent.putExtra("puzzleNumber", puzzleNumber);
        intent.putExtra("puzzleFilePath", puzzleFilePath);
        // Cleared right after being put in the intent so the next launch cannot reuse it.
        puzzleFilePath = null;
        // The overlay stays visible until onResume hides it on return.
        ivShadow.setVisibility(View.VISIBLE);
        ivLoading.setVisibility(View.VISIBLE);
        startActivity(intent);
    }

    /**
     * Uses the system photo picker when isPhotoPickerAvailable allows and ACTION_PICK otherwise;
     * the activity starts only if some app resolves the intent, else the tap has no effect. Any
     * exception is logged and sent to ExceptionHandler.
     */
    private void selectPhoto() {
        try {
            Intent intentSelectPhoto = new Intent(MediaStore.ACTION_PICK_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (!isPhotoPickerAvailable()) {
                intentSelectPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            intentSelectPhoto.setType("image/*");
            if (intentSelectPhoto.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intentSelectPhoto, SELECT_PHOTO);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            new ExceptionHandler(ex, "selectPhoto");
        }
    }

    /**
     * API 33 and above always have the picker; API 30 to 32 have it when the R extension level is
     * at least 2; anything older does not.
     */
    private boolean isPhotoPickerAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
        } else {
            return false;
        }
    }

    /**
     * One pager item per page of eight tiles, so getCount is the page count rather than the entry
     * count.
     */
    public class PicturesPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getPagesCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated page view itself as the key object, so a direct
            // identity check is enough.
            return o == view;
        }

        /**
         * Shows the image but removes both click listeners, so the tile is display only.
         */
        private void actionForNullPicture(HolderView holder, String imagePath, int pageNumber, int positionInList) {
            holder.shadow.setVisibility(View.INVISIBLE);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imagePath, holder.image,
                    optionsPictures, null);
            holder.image.setOnClickListener(null);
            holder.image.setOnLongClickListener(null);
        }

        /**
         * Shows the preview shadow over a normal puzzle picture and hides the dark and lock
         * overlays.
         */
        private void actionForPicture(HolderView holder, String imagePath, final int pageNumber, final int positionInList) {
            holder.shadow.setVisibility(View.VISIBLE);
            holder.shadow.setImageResource(R.drawable.preview_shadow);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imagePath, holder.image,
                    optionsPictures, null);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The puzzle number is one-based: page 1, slot 2 with 8 per page gives 11.
                    // Number 0 is kept for a photo picked by the user.
                    startNextActivity(pageNumber * picturesOnPageCount + positionInList + 1);
                }
            });
        }

        /**
         * Shows a fixed drawable instead of the asset image; the tap asks for the permissions from
         * permissions() under REQUEST_BUTTON_PHOTO with a Runnable that opens the picker, and any
         * Throwable from selectPhoto is discarded.
         */
        private void actionForChooseFile(HolderView holder, String imagePath, final int pageNumber, final int positionInList) {
            holder.shadow.setVisibility(View.INVISIBLE);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            holder.image.setImageResource(R.drawable.gallery_off);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionUtils.askPermission(GalleryActivity.this, permissions(),
                            REQUEST_BUTTON_PHOTO, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        selectPhoto();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                }
            });
        }

        /**
         * The store id is the path text after its first underscore with ".png" removed, so a path
         * ending in 2_abc.png gives abc; a device with no app for the link ignores the tap.
         */
        private void actionForPromoApp(HolderView holder, final String imagePath, int pageNumber, int positionInList) {
            holder.shadow.setVisibility(View.VISIBLE);
            holder.shadow.setImageResource(R.drawable.shadow_icon);
            imageLoader.displayImage(imagePath, holder.image,
                    optionsPictures, null);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "https://play.google.com/store/apps/details?id=" + imagePath.split("_")[1].replace(".png", "");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device opens the store link.
                    }
                }
            });
        }

        /**
         * Opens this app's own store page, built from the rateUrlPrefix resource and the package
         * name; the click acts only when the path contains "rateus".
         */
        private void actionForRateUs(HolderView holder, final String imagePath, int pageNumber, int positionInList) {
            holder.shadow.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imagePath, holder.image,
                    optionsPictures, null);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imagePath.contains("rateus")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.rateUrlPrefix)
                                + getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app on the device opens the store link.
                        }
                    }
                }
            });
        }

        /**
         * Sends a plain-text recommendation through the system chooser; any exception while
         * building or starting it is swallowed.
         */
        private void actionForShare(HolderView holder, final String imagePath, int pageNumber, int positionInList) {
            holder.shadow.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imagePath, holder.image,
                    optionsPictures, null);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imagePath.contains("share")) {
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" +
                                    "Let me recommend you this application" + "\n\n" +
                                    "https://play.google.com/store/apps/details?id=com.fentefen.games.puzzles.offline"
                                    + "\n\n");
                            startActivity(Intent.createChooser(sendIntent, "choose one"));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        /**
         * Inflates one page and binds eight tiles. Tests run in order: "null", an exact
         * pictures/1.png which becomes the choose-file tile, rate, share, then promo. Every promo
         * path contains "promo" through its folder, so rate and share must be tested before promo
         * to be reached.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.item_grid, container, false);
            HolderView[] holders = new HolderView[]{new HolderView(), new HolderView(), new HolderView(), new HolderView(), new HolderView(), new HolderView(), new HolderView(), new HolderView()};
            holders[0].image = (ImageView) view.findViewById(R.id.image1);
            holders[1].image = (ImageView) view.findViewById(R.id.image2);
            holders[2].image = (ImageView) view.findViewById(R.id.image3);
            holders[3].image = (ImageView) view.findViewById(R.id.image4);
            holders[4].image = (ImageView) view.findViewById(R.id.image5);
            holders[5].image = (ImageView) view.findViewById(R.id.image6);
            holders[6].image = (ImageView) view.findViewById(R.id.image7);
            holders[7].image = (ImageView) view.findViewById(R.id.image8);

            holders[0].shadow = (ImageView) view.findViewById(R.id.image1Shadow);
            holders[1].shadow = (ImageView) view.findViewById(R.id.image2Shadow);
            holders[2].shadow = (ImageView) view.findViewById(R.id.image3Shadow);
            holders[3].shadow = (ImageView) view.findViewById(R.id.image4Shadow);
            holders[4].shadow = (ImageView) view.findViewById(R.id.image5Shadow);
            holders[5].shadow = (ImageView) view.findViewById(R.id.image6Shadow);
            holders[6].shadow = (ImageView) view.findViewById(R.id.image7Shadow);
            holders[7].shadow = (ImageView) view.findViewById(R.id.image8Shadow);

            holders[0].dark = (ImageView) view.findViewById(R.id.image1Dark);
            holders[1].dark = (ImageView) view.findViewById(R.id.image2Dark);
            holders[2].dark = (ImageView) view.findViewById(R.id.image3Dark);
            holders[3].dark = (ImageView) view.findViewById(R.id.image4Dark);
            holders[4].dark = (ImageView) view.findViewById(R.id.image5Dark);
            holders[5].dark = (ImageView) view.findViewById(R.id.image6Dark);
            holders[6].dark = (ImageView) view.findViewById(R.id.image7Dark);
            holders[7].dark = (ImageView) view.findViewById(R.id.image8Dark);

            holders[0].lock = (ImageView) view.findViewById(R.id.image1Lock);
            holders[1].lock = (ImageView) view.findViewById(R.id.image2Lock);
            holders[2].lock = (ImageView) view.findViewById(R.id.image3Lock);
            holders[3].lock = (ImageView) view.findViewById(R.id.image4Lock);
            holders[4].lock = (ImageView) view.findViewById(R.id.image5Lock);
            holders[5].lock = (ImageView) view.findViewById(R.id.image6Lock);
            holders[6].lock = (ImageView) view.findViewById(R.id.image7Lock);
            holders[7].lock = (ImageView) view.findViewById(R.id.image8Lock);

            // Index is position * picturesOnPageCount + j, so with 8 per page, position 1 and
            // slot 3 read pathes[11]. Slots whose index runs past the end of pathes are left as
            // inflated.
            int pageCount = getPagesCount();
            for (int j = 0; j < picturesOnPageCount; j++) {
                int index = (position * picturesOnPageCount) + j;
                Log.d("AAA", "position = " + position + " pageCount = " + pageCount + " index = " + index);

                if (pathes.size() <= index) {
                    continue;
                }
                if (pathes.get(index).contains("null")) {
                    actionForNullPicture(holders[j], pathes.get(index), position, j);
                } else if (pathes.get(index).endsWith("pictures/1.png")) {
                    actionForChooseFile(holders[j], pathes.get(index), position, j);
                } else if (pathes.get(index).contains("rateus") || pathes.get(index).contains("rate_us")) {
                    actionForRateUs(holders[j], pathes.get(index), position, j);
                } else if (pathes.get(index).contains("share")) {
                    actionForShare(holders[j], pathes.get(index), position, j);
                } else if (pathes.get(index).contains("promo")) {
                    actionForPromoApp(holders[j], pathes.get(index), position, j);
                } else {
                    actionForPicture(holders[j], pathes.get(index), position, j);
                }
            }

            view.setTag(holders);
            container.addView(view);
            return view;
        }

        /**
         * The cast requires the root of item_grid to be a LinearLayout.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping existing
         * views, so a changed pathes shows at once.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_PHOTO, grantResults, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectPhoto();
                        } catch (Throwable e) {
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self(), "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private static final int REQUEST_CODE_PUZZLE = 100;

    /**
     * A cancelled pick, or any other request code, does nothing; a pick with no URI goes to
     * onBitmapLoadError, which is empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri imageUri =  data.getData();
                // Fully qualified because the imported Universal Image Loader class has the same
                // simple name; it writes into the folder from getPath and reports back to this
                // activity.
                puzzles.engine.utils.ImageLoader imageLoaderLocal = new puzzles.engine.utils.ImageLoader(getPath());
                imageLoaderLocal.load(this, imageUri, this);
            } else {
                onBitmapLoadError(null, false, "Returned intent is null");
            }
        }
    }

    @Override
    public void onStartLoad() {}

    @Override
    public void onBitmapReady(String puzzleFilePath) {
        this.puzzleFilePath = puzzleFilePath;
        startNextActivity(0);
    }

    @Override
    public void onBitmapLoadError(String url, boolean isForced, String message) {}

    /**
     * The folder name comes from the photoFolder string resource and is turned into a path by
     * Utils.getFolderPath.
     */
    public String getPath() {
        String path = getString(R.string.photoFolder);
        path = Utils.getFolderPath(getApplicationContext(), path);
        return path;
    }

    /**
     * READ_MEDIA_IMAGES from API 33 on, WRITE_EXTERNAL_STORAGE below it.
     */
    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return storage_permissions_33;
        } else {
            return storage_permissions;
        }
    }

    /**
     * Gives anonymous listeners the activity, since "this" inside them is the listener.
     */
    public Activity self() {
        return this;
    }
}
