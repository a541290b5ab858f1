/*
 * Runs one jigsaw session: it reads the puzzle choice from the launching Intent, plays an opening
 * animation that scatters piece images from their grid cells to random edge positions, and hands
 * those positions to PuzzleView once its images have loaded. Loading happens in LoadTask, started
 * from onResume and undone by PuzzleView.unloadImages in onPause, and checkPuzzleReady joins the
 * two paths through the loadEnded flag and the shared points list. When PuzzleView reports the
 * puzzle solved, the finished picture and a congratulation animation appear, and the save and
 * share buttons become usable. Saving renders the board to a JPEG on a single-thread executor,
 * then copies or scans it on the main thread and can share it. Banner and interstitial ads and the
 * remove-ads purchase are shown or hidden through isAdsHidden.
 */
package puzzles.engine;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.ProductDetails;
import com.fentefen.games.puzzles.offline.MyApplication;
import com.fentefen.games.puzzles.offline.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zentenia.util.AssetsUtils;
import com.zentenia.util.Dialogs;
import com.zentenia.util.SettingsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import puzzles.engine.utils.AdsHelper;
import puzzles.engine.utils.PermissionUtils;
import puzzles.engine.utils.Settings;
import puzzles.engine.utils.Utils;

/**
 * PuzzleView calls back into puzzleReady through the OnPuzzleReady interface when the board is
 * complete.
 */
public class PuzzleActivity extends AppCompatActivity implements PuzzleView.OnPuzzleReady {
    /**
     * These request codes tag the permission prompts started by the save and share buttons, so
     * onRequestPermissionsResult can tell which action to resume.
     */
    public static final int REQUEST_BUTTON_SHARE = 100;
    public static final int REQUEST_BUTTON_SAVE = 101;

    /**
     * Shared by every instance; it is true between onResume and onPause, and other code can read
     * it through isActive.
     */
    private static boolean active;

    /**
     * These defaults are replaced in onCreate by the Intent extras of the same names.
     */
    private int puzzleNumber = 1;
    private int variantNumber = -1;
    private String templateOffsets = null;
    private String puzzleFilePath = null;
    /**
     * Grid side length: the board holds cardsNumber × cardsNumber pieces, for example 4 gives 16.
     */
    private int cardsNumber = 3;
    /**
     * Intro ImageViews in row-major order, so index i × cardsNumber + j is row i, column j.
     */
    private List<ImageView> pieces = new ArrayList<>();

    /**
     * Target of each intro piece as fractions of the parent's width and height, in the same order
     * as pieces; checkPuzzleReady passes the list to PuzzleView.
     */
    private List<PointF> points = new ArrayList<>();
    /**
     * Edge code 1 to 4 chosen for each piece, filled before any point is computed.
     */
    private List<Integer> sides = new ArrayList<>();
    /**
     * Set only after LoadTask finishes; until then checkPuzzleReady does nothing.
     */
    private boolean loadEnded = false;
    /**
     * True while a LoadTask is running, so a second onResume does not start another load.
     */
    private boolean loadStarted = false;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        PuzzleActivity.active = active;
    }

    public static String storage_permissions[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String storage_permissions_33[] = {
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Android 13 (TIRAMISU) and later ask for READ_MEDIA_IMAGES; older versions ask for
     * WRITE_EXTERNAL_STORAGE.
     */
    public static String[] permissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storage_permissions_33 : storage_permissions;
    }


    /**
     * Loads the puzzle images into PuzzleView off the main thread, then marks loading done and
     * lets checkPuzzleReady hand over the piece positions.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        /**
         * The flag is raised here, on the main thread inside the posted Runnable, before execute,
         * so it is already set if onResume runs again.
         */
        public LoadTask(Context context) {
            this.context = context;
            loadStarted = true;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // All loading parameters come from the Intent extras read in onCreate.
            puzzleView.loadImages(context, puzzleNumber, variantNumber, templateOffsets, puzzleFilePath, cardsNumber);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so redrawing the view and setting the flags cannot race
            // with checkPuzzleReady, which also runs there.
            puzzleView.invalidate();
            loadEnded = true;
            loadStarted = false;
            checkPuzzleReady();
        }

        @Override
        protected void onCancelled() {
        }
    }

    protected PuzzleView puzzleView;
    /**
     * When true, back asks for confirmation first; onBackPressed sets it back to true after each
     * press.
     */
    protected boolean isNeedDialogOnBackPressed = true;

    private View progressBar;

    private View btnBack;
    private View btnMix;

    private View btnHint;
    private View hintContainer;

    private View btnHintPiece;
    private View hintPieceContainer;

    private View btnSave;
    private View btnShare;

    private View btnRemoveAds;

    private AdView adView;
    private FrameLayout adContainerView;

    /**
     * Makes puzzleReady act only the first time PuzzleView reports completion.
     */
    protected boolean ready = false;

    /**
     * Passed to PuzzleView.unloadImages in onPause; the restart and no-dialog back paths set it to
     * false before the activity leaves.
     */
    private boolean isNeedSavePuzzles = true;

    private LoadTask task = null;

    /**
     * One worker thread, so save and share requests run one after another and never write in
     * parallel.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts each save result back to the main thread, where SaveTask.onPostExecute shows the Toast
     * and starts the share Intent.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_puzzle);

        Intent intent = getIntent();
        // A missing extra falls back to the default given here: variantNumber -1, puzzleNumber 1;
        // the string extras become null.
        variantNumber = intent.getIntExtra("variantNumber", -1);
        templateOffsets = intent.getStringExtra("templateOffsets");
        puzzleNumber = intent.getIntExtra("puzzleNumber", 1);
        puzzleFilePath = intent.getStringExtra("puzzleFilePath");
        // The Intent default is 1, not the field's initial 3, so a launch without this extra
        // builds a 1 × 1 board.
        cardsNumber = intent.getIntExtra("cardsNumber", 1);

        btnBack = findViewById(R.id.btnBack);
        btnMix = findViewById(R.id.btnMix);
        btnHint = findViewById(R.id.btnHint);
        hintContainer = findViewById(R.id.hintContainer);
        btnHintPiece = findViewById(R.id.btnHintPiece);
        hintPieceContainer = findViewById(R.id.hintPieceContainer);
        btnSave = findViewById(R.id.btnSave);
        btnShare = findViewById(R.id.btnShare);

        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase may have landed since the button was shown, so it is rechecked before
                // starting the in-app purchase.
                if (isAdsHidden(PuzzleActivity.this)) {
                    btnRemoveAds.setVisibility(View.GONE);
                } else {
                    List<ProductDetails> productList = ((MyApplication) getApplication()).productDetailsInAppList;

                    // The purchase flow starts only when the application has loaded at least one
                    // product; otherwise the tap does nothing.
                    if (productList != null) {
                        if (productList.size() > 0) {
                            ((MyApplication) getApplication()).buyInApp(PuzzleActivity.this);
                        }
                    }
                }
            }
        });

        // The starting visibility follows the same rule as the click handler: hidden once ads are
        // off.
        if (isAdsHidden(this)) {
            btnRemoveAds.setVisibility(View.GONE);

        } else {
            btnRemoveAds.setVisibility(View.VISIBLE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored in Settings before the back flow so it is set even if the
                // exit dialog is cancelled.
                Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
                onBackPressed();
            }
        });

        btnMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only on confirmation is a fresh GamePuzzleActivity launched with the same five
                // extras, and this activity finishes.
                Dialogs.showRestartDialog(PuzzleActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PuzzleActivity.this, GamePuzzleActivity.class);
                        intent.putExtra("puzzleNumber", puzzleNumber);
                        intent.putExtra("variantNumber", variantNumber);
                        intent.putExtra("templateOffsets", templateOffsets);
                        intent.putExtra("cardsNumber", cardsNumber);
                        intent.putExtra("puzzleFilePath", puzzleFilePath);
                        // The saved state for this puzzle number and grid size is cleared before
                        // the new activity starts, so it begins with a fresh shuffle.
                        PuzzleView.clearAllParams(PuzzleActivity.this, puzzleNumber, cardsNumber);
                        // Set before finish, because finishing triggers onPause, which would
                        // otherwise save the current board again through unloadImages.
                        isNeedSavePuzzles = false;
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        btnHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (puzzleView.isGrayImageEnabled()) {
                    puzzleView.toggleBgGrayImageEnabled();
                } else {
                    puzzleView.toggleBgGrayImageEnabled();
                }
            }
        });

        btnHintPiece.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                puzzleView.hintPuzzlePiece();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs inside the Runnable given to PermissionUtils; if a prompt is
                // needed, onRequestPermissionsResult resumes it under REQUEST_BUTTON_SAVE.
                PermissionUtils.askPermission(PuzzleActivity.this, permissions(), REQUEST_BUTTON_SAVE, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // SaveTask's callbacks are called directly instead of through execute:
                            // onPreExecute here, doInBackground on the executor thread, then
                            // onPostExecute posted back to the main looper. Any Throwable thrown
                            // while scheduling is swallowed.
                            final SaveTask saveTask = new SaveTask(false);
                            saveTask.onPreExecute();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    //background execution
                                    saveTask.doInBackground();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //post execution
                                            saveTask.onPostExecute(null);
                                        }
                                    });
                                }
                            });
                        } catch (Throwable th) {
                        }
                    }
                });
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.askPermission(PuzzleActivity.this, permissions(), REQUEST_BUTTON_SHARE, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same pipeline as the save button, except needShare true makes
                            // onPostExecute also start a share Intent.
                            final SaveTask saveTask = new SaveTask(true);
                            saveTask.onPreExecute();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    //background execution
                                    saveTask.doInBackground();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //post execution
                                            saveTask.onPostExecute(null);
                                        }
                                    });
                                }
                            });
                        } catch (Throwable th) {
                        }
                    }
                });
            }
        });

        // Each block below extends the list to the next square count, giving 4, 9, 16, 25, 36, 64,
        // 81 and 100 views, to match cardsNumber × cardsNumber.
        pieces.add((ImageView) findViewById(R.id.piece1));
        pieces.add((ImageView) findViewById(R.id.piece2));
        pieces.add((ImageView) findViewById(R.id.piece3));
        pieces.add((ImageView) findViewById(R.id.piece4));


        if (cardsNumber > 2) {
            pieces.add((ImageView) findViewById(R.id.piece5));
            pieces.add((ImageView) findViewById(R.id.piece6));
            pieces.add((ImageView) findViewById(R.id.piece7));
            pieces.add((ImageView) findViewById(R.id.piece8));
            pieces.add((ImageView) findViewById(R.id.piece9));
        }

        if (cardsNumber > 3) {
            pieces.add((ImageView) findViewById(R.id.piece10));
            pieces.add((ImageView) findViewById(R.id.piece11));
            pieces.add((ImageView) findViewById(R.id.piece12));
            pieces.add((ImageView) findViewById(R.id.piece13));
            pieces.add((ImageView) findViewById(R.id.piece14));
            pieces.add((ImageView) findViewById(R.id.piece15));
            pieces.add((ImageView) findViewById(R.id.piece16));
        }

        if (cardsNumber > 4) {
            pieces.add((ImageView) findViewById(R.id.piece17));
            pieces.add((ImageView) findViewById(R.id.piece18));
            pieces.add((ImageView) findViewById(R.id.piece19));
            pieces.add((ImageView) findViewById(R.id.piece20));
            pieces.add((ImageView) findViewById(R.id.piece21));
            pieces.add((ImageView) findViewById(R.id.piece22));
            pieces.add((ImageView) findViewById(R.id.piece23));
            pieces.add((ImageView) findViewById(R.id.piece24));
            pieces.add((ImageView) findViewById(R.id.piece25));
        }

        if (cardsNumber > 5) {
            pieces.add((ImageView) findViewById(R.id.piece26));
            pieces.add((ImageView) findViewById(R.id.piece27));
            pieces.add((ImageView) findViewById(R.id.piece28));
            pieces.add((ImageView) findViewById(R.id.piece29));
            pieces.add((ImageView) findViewById(R.id.piece30));
            pieces.add((ImageView) findViewById(R.id.piece31));
            pieces.add((ImageView) findViewById(R.id.piece32));
            pieces.add((ImageView) findViewById(R.id.piece33));
            pieces.add((ImageView) findViewById(R.id.piece34));
            pieces.add((ImageView) findViewById(R.id.piece35));
            pieces.add((ImageView) findViewById(R.id.piece36));
        }

        if (cardsNumber > 7) {
            pieces.add((ImageView) findViewById(R.id.piece37));
            pieces.add((ImageView) findViewById(R.id.piece38));
            pieces.add((ImageView) findViewById(R.id.piece39));
            pieces.add((ImageView) findViewById(R.id.piece40));
            pieces.add((ImageView) findViewById(R.id.piece41));
            pieces.add((ImageView) findViewById(R.id.piece42));
            pieces.add((ImageView) findViewById(R.id.piece43));
            pieces.add((ImageView) findViewById(R.id.piece44));
            pieces.add((ImageView) findViewById(R.id.piece45));
            pieces.add((ImageView) findViewById(R.id.piece46));
            pieces.add((ImageView) findViewById(R.id.piece47));
            pieces.add((ImageView) findViewById(R.id.piece48));
            pieces.add((ImageView) findViewById(R.id.piece49));
            pieces.add((ImageView) findViewById(R.id.piece50));
            pieces.add((ImageView) findViewById(R.id.piece51));
            pieces.add((ImageView) findViewById(R.id.piece52));
            pieces.add((ImageView) findViewById(R.id.piece53));
            pieces.add((ImageView) findViewById(R.id.piece54));
            pieces.add((ImageView) findViewById(R.id.piece55));
            pieces.add((ImageView) findViewById(R.id.piece56));
            pieces.add((ImageView) findViewById(R.id.piece57));
            pieces.add((ImageView) findViewById(R.id.piece58));
            pieces.add((ImageView) findViewById(R.id.piece59));
            pieces.add((ImageView) findViewById(R.id.piece60));
            pieces.add((ImageView) findViewById(R.id.piece61));
            pieces.add((ImageView) findViewById(R.id.piece62));
            pieces.add((ImageView) findViewById(R.id.piece63));
            pieces.add((ImageView) findViewById(R.id.piece64));
        }

        if (cardsNumber > 8) {
            pieces.add((ImageView) findViewById(R.id.piece65));
            pieces.add((ImageView) findViewById(R.id.piece66));
            pieces.add((ImageView) findViewById(R.id.piece67));
            pieces.add((ImageView) findViewById(R.id.piece68));
            pieces.add((ImageView) findViewById(R.id.piece69));
            pieces.add((ImageView) findViewById(R.id.piece70));
            pieces.add((ImageView) findViewById(R.id.piece71));
            pieces.add((ImageView) findViewById(R.id.piece72));
            pieces.add((ImageView) findViewById(R.id.piece73));
            pieces.add((ImageView) findViewById(R.id.piece74));
            pieces.add((ImageView) findViewById(R.id.piece75));
            pieces.add((ImageView) findViewById(R.id.piece76));
            pieces.add((ImageView) findViewById(R.id.piece77));
            pieces.add((ImageView) findViewById(R.id.piece78));
            pieces.add((ImageView) findViewById(R.id.piece79));
            pieces.add((ImageView) findViewById(R.id.piece80));
            pieces.add((ImageView) findViewById(R.id.piece81));
        }

        if (cardsNumber > 9) {
            pieces.add((ImageView) findViewById(R.id.piece82));
            pieces.add((ImageView) findViewById(R.id.piece83));
            pieces.add((ImageView) findViewById(R.id.piece84));
            pieces.add((ImageView) findViewById(R.id.piece85));
            pieces.add((ImageView) findViewById(R.id.piece86));
            pieces.add((ImageView) findViewById(R.id.piece87));
            pieces.add((ImageView) findViewById(R.id.piece88));
            pieces.add((ImageView) findViewById(R.id.piece89));
            pieces.add((ImageView) findViewById(R.id.piece90));
            pieces.add((ImageView) findViewById(R.id.piece91));
            pieces.add((ImageView) findViewById(R.id.piece92));
            pieces.add((ImageView) findViewById(R.id.piece93));
            pieces.add((ImageView) findViewById(R.id.piece94));
            pieces.add((ImageView) findViewById(R.id.piece95));
            pieces.add((ImageView) findViewById(R.id.piece96));
            pieces.add((ImageView) findViewById(R.id.piece97));
            pieces.add((ImageView) findViewById(R.id.piece98));
            pieces.add((ImageView) findViewById(R.id.piece99));
            pieces.add((ImageView) findViewById(R.id.piece100));
        }

        // The activity registers itself first, so a completion report from PuzzleView reaches
        // puzzleReady.
        puzzleView = (PuzzleView) findViewById(R.id.puzzleView);
        puzzleView.setOnPuzzleReady(this);

        // The gray picture is read from the app's external files directory; PuzzleView receives
        // whatever decodeFile returns, including null when the file is absent.
        Bitmap bitmap = BitmapFactory.decodeFile(getExternalFilesDir(null).toString() + "/gray.png");

        puzzleView.setBgGrayImage(bitmap);


        progressBar = findViewById(R.id.progressBar);

        // One generator drives both the edge choice and the position along that edge, so each
        // launch scatters the pieces differently.
        Random r = new Random();

        // Example: a 1080 px wide screen with a 40 px border_offset gives widthPixels 1000 and
        // offsetPixels 40. With cardsNumber 4, boardWidth is 0.43 × 1000 = 430 px and
        // horizontalOffset is 430 × 9/43 = 90 px.
        float boardWidth = 0.43f / cardsNumber * 4.0f;
        // The border offset is taken off both sides to get the usable board width.
        float borderOffset = getResources().getDimension(R.dimen.border_offset);
        float widthPixels = getResources().getDisplayMetrics().widthPixels - borderOffset * 2.0f;
        float offsetPixels = (getResources().getDisplayMetrics().widthPixels - widthPixels) / 2.0f;
        boardWidth = (boardWidth * widthPixels);
        float horizontalOffset = boardWidth * (9.0f / 43.0f);
        // The 90 px becomes fractions of the screen. pieceTopOffset is 90 / height, and
        // horizontalOffset is then reused as 90 / 1080 ≈ 0.083 of the width.
        float verticalOffset = (horizontalOffset - borderOffset) / getResources().getDisplayMetrics().heightPixels;
        float pieceTopOffset = horizontalOffset / getResources().getDisplayMetrics().heightPixels;
        horizontalOffset = horizontalOffset / getResources().getDisplayMetrics().widthPixels;


        // Each intro view is boardWidth square, larger than one grid cell: 430 px against a 250 px
        // cell in the 4 × 4 example.
        RelativeLayout.LayoutParams pieceFormLayout = new RelativeLayout.LayoutParams((int) boardWidth, (int) boardWidth);

        // Piece k, counted from 1, shows puzzle_1_k.png from the external files directory; with
        // cardsNumber 3 the files run from puzzle_1_1.png to puzzle_1_9.png.
        for (int i = 0; i < cardsNumber * cardsNumber; i++) {
            Bitmap puzzleFaceBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null).toString() + "/puzzle_1_" + (i + 1) + ".png");
            pieces.get(i).setImageBitmap(puzzleFaceBitmap);
        }
        // Per-edge counters that enforce the caps below.
        int leftCount = 0;
        int rightCount = 0;
        int topCount = 0;
        int bottomCount = 0;

        boolean looked = false;
        int side = 0;


        // Draws an edge code for every piece and redraws until it gets one whose cap is not
        // reached. The caps always leave room: 4 pieces for a 2 × 2 board share two edges capped
        // at 2 each, 9 pieces fit under 4 × 3 = 12, and the cap of 35 gives 140 places for at most
        // 100 pieces.
        for (int i = 0; i < cardsNumber; i++) {
            for (int j = 0; j < cardsNumber; j++) {
                looked = false;
                while (!looked) {
                    side = r.nextInt(4) + 1;
                    // For a 3 × 3 board no edge takes more than 3 pieces, so at least three edges
                    // are used; a 2 × 2 board caps each edge at 2.
                    boolean left = side == 1 && leftCount < (cardsNumber == 3 ? 3 : (cardsNumber == 2 ? 2 : 35));
                    boolean top = side == 2 && topCount < (cardsNumber == 3 ? 3 : (cardsNumber == 2 ? 2 : 35));
                    boolean right = side == 3 && rightCount < (cardsNumber == 3 ? 3 : (cardsNumber == 2 ? 2 : 35));
                    boolean bottom = side == 4 && bottomCount < (cardsNumber == 3 ? 3 : (cardsNumber == 2 ? 2 : 35));
                    // A 2 × 2 board never uses codes 1 and 4, so its four pieces end up exactly
                    // two on code 2 and two on code 3.
                    if (cardsNumber == 2) {
                        left = false;
                        bottom = false;
                    }
                    // An accepted code is appended in the same order as the pieces and counted; a
                    // rejected one repeats the loop.
                    if (left || top || right || bottom) {
                        looked = true;
                        sides.add(side);
                        if (side == 1) {
                            leftCount++;
                        }
                        if (side == 2) {
                            topCount++;
                        }
                        if (side == 3) {
                            rightCount++;
                        }
                        if (side == 4) {
                            bottomCount++;
                        }
                    } else {
                        looked = false;
                    }
                }
            }
        }

        // Edge limits as fractions of the screen, the same units as Animation.RELATIVE_TO_PARENT
        // and as the points later given to PuzzleView.
        float bottomBorder = 1.0f - boardWidth / getResources().getDisplayMetrics().heightPixels;
        float rightBorder = 1.0f - (boardWidth - horizontalOffset) / getResources().getDisplayMetrics().widthPixels;
        float leftBorder = -horizontalOffset / getResources().getDisplayMetrics().widthPixels;
        // The ads container's height is taken off the screen height for the top limit, so the top
        // edge is measured against the space above the banner.
        float topBorder = -pieceTopOffset / (getResources().getDisplayMetrics().heightPixels - getResources().getDimensionPixelSize(R.dimen.ads_container_height));
        float w = getResources().getDisplayMetrics().widthPixels;
        float h = getResources().getDisplayMetrics().heightPixels;
        float topBorder_leftOffset = getResources().getDimensionPixelSize(R.dimen.top_border_left_offset_for_buttons) / w;
        float topBorder_rightOffset = getResources().getDimensionPixelSize(R.dimen.top_border_right_offset_for_buttons) / w;
        float leftBorder_topOffset = getResources().getDimensionPixelSize(R.dimen.left_border_top_offset_for_buttons) / h;
        float leftBorder_bottomOffset = getResources().getDimensionPixelSize(R.dimen.left_border_bottom_offset_for_buttons) / h;
        float bottomBorder_leftOffset = getResources().getDimensionPixelSize(R.dimen.bottom_border_left_offset_for_buttons) / w;
        float bottomBorder_rightOffset = getResources().getDimensionPixelSize(R.dimen.bottom_border_right_offset_for_buttons) / w;
        float rightBorder_topOffset = getResources().getDimensionPixelSize(R.dimen.right_border_top_offset_for_buttons) / h;
        float rightBorder_bottomOffset = getResources().getDimensionPixelSize(R.dimen.right_border_bottom_offset_for_buttons) / h;

        // Walks the pieces in the same row-major order used for sides and pieces, so
        // sides.get(counter) belongs to pieces.get(counter).
        int counter = 0;
        for (int i = 0; i < cardsNumber; i++) {
            for (int j = 0; j < cardsNumber; j++) {
                float xf = 0;
                float yf = 0;
                // Code 1 places the piece along the top: a random x between leftBorder and
                // rightBorder, and a fixed y just under the top limit plus the button offset.
                if (sides.get(counter) == 1) {
                    xf = r.nextFloat() * ((rightBorder) - leftBorder) + leftBorder;
                    yf = topBorder + leftBorder_topOffset;
                } else if (sides.get(counter) == 2) {
                    // Code 2 puts x on the left limit and picks y between the top limit plus its
                    // button offset and the bottom limit raised by the ads height. For example, a
                    // 150 px container on a 1920 px tall screen raises the bottom by about 0.078.
                    yf = r.nextFloat() * ((bottomBorder - (getResources().getDimensionPixelSize(R.dimen.ads_container_height) / h)) - (topBorder + leftBorder_topOffset)) + (topBorder + leftBorder_topOffset);
                    xf = leftBorder;
                } else if (sides.get(counter) == 3) {
                    // Code 3 mirrors code 2 on the right limit, using the right-side button offset
                    // for the top of its range.
                    yf = r.nextFloat() * ((bottomBorder - (getResources().getDimensionPixelSize(R.dimen.ads_container_height) / h)) - (topBorder + rightBorder_topOffset)) + (topBorder + rightBorder_topOffset);
                    xf = rightBorder;
                } else if (sides.get(counter) == 4) {
                    // Code 4 lays the piece along the bottom, just above the ads container, with x
                    // kept clear of the bottom-right button area.
                    xf = r.nextFloat() * ((rightBorder - bottomBorder_rightOffset) - leftBorder) + leftBorder;
                    yf = bottomBorder - (getResources().getDimensionPixelSize(R.dimen.ads_container_height) / h);
                }

                // The animation below starts at the piece's grid cell and ends at this point. In
                // the 4 × 4 example (1080 px wide, 40 px margin, 250 px cells, horizontalOffset
                // 0.083), column 1 starts at x ≈ 40/1080 − 0.083 + 250/1080 ≈ 0.185, and row i
                // starts at −verticalOffset + i × 250 / height.
                points.add(new PointF(xf, yf));

                TranslateAnimation visibleAnim = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, offsetPixels / getResources().getDisplayMetrics().widthPixels - (horizontalOffset) + ((j * (1.0f / cardsNumber * widthPixels)) / getResources().getDisplayMetrics().widthPixels),
                        Animation.RELATIVE_TO_PARENT, xf,
                        Animation.RELATIVE_TO_PARENT, -(verticalOffset) + ((i * (1.0f / cardsNumber * widthPixels)) / getResources().getDisplayMetrics().heightPixels),
                        Animation.RELATIVE_TO_PARENT, yf);
                // All pieces wait 1.5 s and then move for 1.5 s, so they fly out together.
                visibleAnim.setDuration(1500);
                visibleAnim.setStartOffset(1500);
                // Without fill-after the view snaps back to its layout position when the animation
                // ends; checkPuzzleReady hides the views once loading is done, and PuzzleView
                // draws the pieces at the stored points.
                visibleAnim.setFillAfter(false);

                // The listener needs a final copy, because counter keeps changing after the
                // listener is created.
                final int finalCounter = counter;
                visibleAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The view is shown only when its delayed animation begins, and it gets a
                        // hardware layer for the move; checkPuzzleReady switches the layer off
                        // again.
                        pieces.get(finalCounter).setVisibility(View.VISIBLE);
                        pieces.get(finalCounter).setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each finished animation retries the handoff. If loading is already done,
                        // the same points are passed to PuzzleView again and the views are hidden.
                        checkPuzzleReady();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                pieces.get(counter).setLayoutParams(pieceFormLayout);
                pieces.get(counter).startAnimation(visibleAnim);
                counter++;
            }
        }

        // Covers the case where LoadTask finished before this activity's views were set up;
        // otherwise it does nothing yet.
        checkPuzzleReady();


        // The AdView is built in code and added to the container, so its size can be set
        // adaptively in loadBanner.
        adContainerView = findViewById(R.id.adViewContainer);
        // Create a new ad view.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.adUnitId));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The banner fills the width and is centered horizontally inside the container.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        adContainerView.addView(adView, params);
        loadBanner();

        // The interstitial is shown only when AdsHelper reports one ready and ads are not hidden.
        if (AdsHelper.isReady() && !isAdsHidden(this)) {
            AdsHelper.show(self(), getString(R.string.adUnitIdInterstitial));
        }
    }

    private Activity self() {
        return this;
    }

    private void loadBanner() {
        // When ads are hidden the AdView stays in the container but no size is set and no request
        // is sent.
        if (!isAdsHidden(this)) {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Get the adaptive ad size.
            AdSize adSize = getAdSize();
            // Set the adaptive ad size on the ad view.
            adView.setAdSize(adSize);

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }


    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The adaptive banner API takes a width in density-independent pixels: 1080 px at density
        // 2.625 gives an adWidth of 411 dp, after int truncation.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return the adaptive banner size for the width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AAA", "onResume PuzzleActivity");
        // Marks the activity as in the foreground for isActive.
        setActive(true);
        ((MyApplication) getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
            @Override
            public void update() {
                // Called after a purchase update; it hides the remove-ads button once isAdsHidden
                // turns true, and is skipped if the view was never found.
                if (btnRemoveAds != null) {
                    if (isAdsHidden(PuzzleActivity.this)) {
                        btnRemoveAds.setVisibility(View.GONE);
                    }
                }
            }
        });
        ((MyApplication) getApplication()).runOnResume();

        // Queued on the view's message queue, so the load starts on the main thread after onResume
        // returns. Because onPause unloads the images, every later resume starts a fresh LoadTask
        // once the previous one has finished.
        puzzleView.post(new Runnable() {
            @Override
            public void run() {
                if (!loadStarted) {
                    task = new LoadTask(PuzzleActivity.this);
                    task.execute();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AAA", "onPause PuzzleActivity");
        setActive(false);

        // Releases the loaded images on every pause and, unless a restart or a no-dialog back
        // cleared the flag, lets PuzzleView save the board state.
        puzzleView.unloadImages(isNeedSavePuzzles);
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the activity's own teardown.
        adView.destroy();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key sets the same Settings flag as the on-screen back button, then
        // falls through to the default handling, which leads to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Joins the two startup paths: it does nothing until LoadTask has finished. Once it has,
     * PuzzleView receives the scattered positions and takes over drawing, and every intro
     * ImageView is hidden and leaves its hardware layer. It may run several times (after the load
     * and after each animation end), and each run repeats the same handoff.
     */
    public void checkPuzzleReady() {
        if (loadEnded) {
            puzzleView.setPositions(points);
            puzzleView.setLoaded(true);
            for (int i = 0; i < pieces.size(); i++) {
                pieces.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
                pieces.get(i).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Finishing sequence: the save and share buttons appear, remove-ads is hidden, and the
     * congratulation image and its shadow fade in and then out.
     */
    public void showCustomToast() {
        final View ivCongratulations = findViewById(R.id.ivCongratulations);
        final View ivShadow = findViewById(R.id.ivShadow);
        btnSave.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        btnRemoveAds.setVisibility(View.GONE);

        // Set the animation
        final AlphaAnimation showAlpha = new AlphaAnimation(0.1f, 1.0f);
        final AlphaAnimation hideAlpha = new AlphaAnimation(1.0f, 0.0f);

        showAlpha.setDuration(800);
        showAlpha.setFillAfter(true);

        hideAlpha.setDuration(800);
        hideAlpha.setFillAfter(true);
        // showAlpha has no start offset, so the fade-out waits 1.5 s: fully shown after 0.8 s,
        // fading out from 1.5 s, gone by 2.3 s, and kept at alpha 0 by fill-after.
        hideAlpha.setStartOffset(showAlpha.getStartOffset() + 1500);

        showAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The same animation objects are shared by both views, so the two fade in and out
                // together.
                ivCongratulations.setAnimation(hideAlpha);
                ivShadow.setAnimation(hideAlpha);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Any unfinished animation is cleared first, so a repeated call restarts the fade from the
        // beginning.
        ivCongratulations.clearAnimation();
        ivCongratulations.setAnimation(showAlpha);

        ivShadow.clearAnimation();
        ivShadow.setAnimation(showAlpha);
    }

    /**
     * Reads an asset fully into memory through AssetsUtils.copyFileSecurity, then decodes it from
     * the byte array with default options.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;

        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        ByteArrayOutputStream os = null;
        try {
            istr = assetManager.open(path);
            os = new ByteArrayOutputStream();
            AssetsUtils.copyFileSecurity(istr, os);
            istr = new ByteArrayInputStream(os.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            istr = null;
        }

        // After an IOException the stream is null, and decodeStream then returns null instead of a
        // bitmap.
        return BitmapFactory.decodeStream(istr, null, opts);
    }

    @Override
    public void puzzleReady() {
        // PuzzleView may report completion more than once; the flag limits the effects to the
        // first report.
        if (!ready) {
            ready = true;

            // The finished picture comes from the assets by puzzle number: puzzleNumber 7 reads
            // sd/pictures/7.png.
            Bitmap b = PuzzleActivity.getBitmapFromAsset(this, "sd/pictures/" + puzzleNumber + ".png");
            puzzleView.setBgFinishedImage(b);

            // Both hint controls are removed once the puzzle is solved.
            hintContainer.setVisibility(View.GONE);
            hintPieceContainer.setVisibility(View.GONE);

            showCustomToast();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each call gets a flag saying whether this result belongs to the save request or the
        // share request, and a Runnable that repeats that button's pipeline: SaveTask(false) for
        // save, SaveTask(true) for share.
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_SAVE, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    final SaveTask saveTask = new SaveTask(false);
                    saveTask.onPreExecute();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //background execution
                            saveTask.doInBackground();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //post execution
                                    saveTask.onPostExecute(null);
                                }
                            });
                        }
                    });
                } catch (Throwable th) {
                }
            }
        }, null);
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_SHARE, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    final SaveTask saveTask = new SaveTask(true);
                    saveTask.onPreExecute();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //background execution
                            saveTask.doInBackground();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //post execution
                                    saveTask.onPostExecute(null);
                                }
                            });
                        }
                    });
                } catch (Throwable th) {
                }
            }
        }, null);
    }


    /**
     * Renders the finished board to a JPEG at outputPath. onPostExecute then publishes it either
     * into MediaStore or by a media scan, and optionally shares it. It is run by hand
     * (onPreExecute, doInBackground on the executor, onPostExecute through the handler) rather
     * than through AsyncTask.execute.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

        }

        /**
         * When true, onPostExecute starts an ACTION_SEND Intent after a successful save.
         */
        boolean needShare;
        private Uri newImageUri;
        /** Set once the JPEG is written; a failed write or MediaStore copy shows "Not saved". */
        private boolean saved;

        public SaveTask(boolean needShare) {
            this.needShare = needShare;
        }

        /**
         * The field initializer runs when the task is constructed on the main thread, so each task
         * gets its own file name from Utils.getFullFileName in the photo folder with a jpg
         * extension.
         */
        String outputPath = Utils.getFullFileName(getApplicationContext(),
                getApplicationContext().getString(R.string.photoFolder), "jpg");

        /**
         * Shares the MediaStore entry; a null Uri, as after a failed copy, shares nothing.
         */
        private void share(Uri uri) {
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("image/jpg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(intent);
            }
        }

        /**
         * Pre-Android 10 path: the local file is exposed through a FileProvider whose authority is
         * the package name followed by .genericfileprovider, with read access granted to the
         * receiving app.
         */
        private void share(String outputPath) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(PuzzleActivity.this,
                            getApplicationContext().getPackageName() + ".genericfileprovider",
                            new File(outputPath)));
            startActivity(intent);
        }

        /**
         * Runs on the executor thread; the bitmap comes from PuzzleView.saveDraw.
         */
        protected Void doInBackground(Void... params) {
            try {
                Bitmap b = puzzleView.saveDraw();
                // Called before the file stream is opened; its return value is not used.
                Utils.getFolderPath(getApplicationContext(),
                        getApplicationContext().getString(R.string.photoFolder));
                OutputStream fOut = new FileOutputStream(outputPath);
                // Written as a JPEG at quality 90.
                b.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                fOut.close();
                // Set only after the stream has closed without error; FileNotFoundException or
                // IOException leaves it false, and the Toast then says "Not saved".
                saved = true;

                // The rendered bitmap is released once it has been written.
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Android 10 and later copy the file into MediaStore under DCIM/photoFolder; older
            // versions scan the file in place and share it through the FileProvider.
            if (saved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // On failure copyBitmap deletes its partial record and rethrows, so the catch
                    // below turns the result into "Not saved" and newImageUri stays null.
                    newImageUri = copyBitmap(PuzzleActivity.this, outputPath);

                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            newImageUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            } else if (saved) {
                // Older versions broadcast a scan of the file in place so it shows up in the
                // gallery.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(outputPath));
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                if (needShare) {
                    share(outputPath);
                }
            }
            // newImageUri is set only by the MediaStore copy, when that copy succeeded.
            if (newImageUri != null && needShare) {
                share(newImageUri);
            }
            // The Toast is shown in every case, reporting the final value of saved.
            Toast.makeText(PuzzleActivity.this, saved ? "Saved" : "Not saved", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Publishes a saved file into MediaStore under DCIM/photoFolder with a name from
     * Utils.getDateFileName. It returns the new content Uri; on any IOException it removes the
     * inserted record before rethrowing.
     */
    private Uri copyBitmap(Context context, String srcPath) throws IOException {
        String relativeLocation = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.photoFolder);

        // The source extension is kept: a path ending in .jpg gives the extension jpg.
        String extension = srcPath.substring(srcPath.lastIndexOf(".") + 1);
        String fileName = Utils.getDateFileName() + "." + extension;

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

        ContentResolver resolver = context.getContentResolver();

        Uri uri = null;

        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // insert creates the record first; a null Uri is turned into an IOException so the
            // caller treats it as a failed save.
            uri = resolver.insert(contentUri, contentValues);

            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");

            // try-with-resources closes the stream before the Uri is returned, even when the copy
            // throws.
            try (final OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null)
                    throw new IOException("Failed to get output stream.");

                Utils.copy(new File(srcPath), stream);
            }
        } catch (IOException e) {
            // A record that was inserted but not filled is deleted, so no empty image entry is
            // left behind.
            if (uri != null)
                resolver.delete(uri, null, null);

            throw e;
        }
        return uri;
    }

    @Override
    public void onBackPressed() {
        // With the dialog enabled, the default back handling runs only when the user confirms, and
        // the board is saved by onPause. Without it, PuzzleView's parameters are cleared and
        // saving is turned off first.
        if (isNeedDialogOnBackPressed) {
            Dialogs.showExitDialog(PuzzleActivity.this, new Runnable() {
                @Override
                public void run() {
                    PuzzleActivity.super.onBackPressed();
                }
            });
        } else {
            isNeedSavePuzzles = false;
            puzzleView.clearParams();
            super.onBackPressed();
        }
        // The dialog is re-enabled after every back press, so skipping it applies to one press
        // only.
        isNeedDialogOnBackPressed = true;
    }

    /**
     * Ads are hidden when the show_ads resource is false, when the package name contains "full",
     * or when the "remove_ads" purchase flag is stored.
     */
    public static boolean isAdsHidden(Context context) {
        boolean showAds = context.getResources().getBoolean(R.bool.show_ads);
        if (!showAds) return true;
        return context.getPackageName().contains("full") || isItemPurchased(context, "remove_ads");
    }

    /**
     * Reads the purchase flag through SettingsHelper; a key that was never written counts as not
     * purchased.
     */
    public static boolean isItemPurchased(Context context, String itemName) {
        return SettingsHelper.getBoolean(context, itemName, false);
    }
}
