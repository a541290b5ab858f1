package puzzles.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentefen.games.puzzles.offline.R;
import com.zentenia.util.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import sage.GameEngine;
import sage.GameEvent;

/**
 * The board: draws the pieces over the board square, lets the player drag them, and locks a
 * piece dropped near its home. The board of each puzzle and size is saved on pause.
 */
public class PuzzleView extends View {

    public interface OnPuzzleReady {
        void puzzleReady();
    }

    /** Piece image top-left (x, y) as fractions of the view size, NaN until placed. */
    private static class Piece {
        Bitmap bitmap;
        int row, col;
        float dx, dy, x = Float.NaN, y = Float.NaN;
        boolean locked;
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private List<Piece> pieces = new ArrayList<>();
    /** Drawing order, bottom first: locked pieces, then loose ones, the last touched on top. */
    private List<Piece> order = new ArrayList<>();
    private Piece dragged;
    private float lastX, lastY;
    private int puzzleNumber, cardsNumber = 1;
    private boolean loaded, done, grayEnabled;
    private Bitmap grayImage, finishedImage;
    private OnPuzzleReady onPuzzleReady;
    private GameEngine mGameEngine;

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPuzzleReady(OnPuzzleReady onPuzzleReady) {
        this.onPuzzleReady = onPuzzleReady;
    }

    public void setGameEngine(GameEngine gameEngine) {
        mGameEngine = gameEngine;
    }

    /**
     * Runs off the main thread. Loads the piece images written by ImageProcessing.sliceImages,
     * their templateOffsets ("dx,dy;dx,dy;…" per piece, image top-left against cell top-left, in
     * cells) and the saved board of this puzzle and size, if any.
     */
    public void loadImages(Context context, int puzzleNumber, int variantNumber, String templateOffsets,
                           String puzzleFilePath, int cardsNumber) {
        this.puzzleNumber = puzzleNumber;
        this.cardsNumber = cardsNumber;
        String[] offsets = templateOffsets != null ? templateOffsets.split(";") : null;
        String board = SettingsHelper.getString(context, key(puzzleNumber, cardsNumber), "");
        String[] saved = board.isEmpty() ? null : board.split(";");
        List<Piece> list = new ArrayList<>();
        List<Piece> locked = new ArrayList<>();
        List<Piece> loose = new ArrayList<>();
        for (int k = 0; k < cardsNumber * cardsNumber; k++) {
            Piece p = new Piece();
            p.row = k / cardsNumber;
            p.col = k % cardsNumber;
            p.bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(null) + "/puzzle_1_" + (k + 1) + ".png");
            String[] d = offsets != null ? offsets[k].split(",") : new String[]{"-0.36", "-0.36"};
            p.dx = Float.parseFloat(d[0]);
            p.dy = Float.parseFloat(d[1]);
            if (saved != null) {
                String[] s = saved[k].split(",");
                p.x = Float.parseFloat(s[0]);
                p.y = Float.parseFloat(s[1]);
                p.locked = s[2].equals("1");
            }
            list.add(p);
            (p.locked ? locked : loose).add(p);
        }
        locked.addAll(loose);
        order = locked;
        pieces = list;
    }

    /** Scatter points, one per piece in row-major order; placed pieces keep their place. */
    public void setPositions(List<PointF> points) {
        for (int k = 0; k < pieces.size(); k++) {
            Piece p = pieces.get(k);
            if (Float.isNaN(p.x)) {
                p.x = points.get(k).x;
                p.y = points.get(k).y;
            }
        }
        invalidate();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        checkDone();
        invalidate();
    }

    /** Stores the board (when save is true), then drops the pieces and stops drawing. */
    public void unloadImages(boolean save) {
        if (save && !pieces.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Piece p : pieces) {
                sb.append(sb.length() > 0 ? ";" : "").append(p.x).append(',').append(p.y).append(',').append(p.locked ? 1 : 0);
            }
            SettingsHelper.setString(getContext(), key(puzzleNumber, cardsNumber), sb.toString());
        }
        loaded = false;
        dragged = null;
        pieces = new ArrayList<>();
        order = new ArrayList<>();
        invalidate();
    }

    public void clearParams() {
        clearAllParams(getContext(), puzzleNumber, cardsNumber);
    }

    public static void clearAllParams(Context context, int puzzleNumber, int cardsNumber) {
        SettingsHelper.setString(context, key(puzzleNumber, cardsNumber), "");
    }

    /** Saved board: "x,y,locked;…" per piece in row-major order, x and y as in Piece, locked 1 or 0. */
    private static String key(int puzzleNumber, int cardsNumber) {
        return "puzzle_board_" + puzzleNumber + "_" + cardsNumber;
    }

    public void setBgGrayImage(Bitmap bitmap) {
        grayImage = bitmap;
        invalidate();
    }

    public boolean isGrayImageEnabled() {
        return grayEnabled;
    }

    public void toggleBgGrayImageEnabled() {
        grayEnabled = !grayEnabled;
        invalidate();
    }

    public void setBgFinishedImage(Bitmap bitmap) {
        finishedImage = bitmap;
        invalidate();
    }

    /** Puts the first loose piece in its place. */
    public void hintPuzzlePiece() {
        for (Piece p : pieces) {
            if (!p.locked) {
                lock(p);
                invalidate();
                return;
            }
        }
    }

    /** A new bitmap of the board square as drawn now. */
    public Bitmap saveDraw() {
        int side = (int) side();
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-border(), -border());
        drawBoard(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) {
            drawBoard(canvas);
        }
    }

    private void drawBoard(Canvas canvas) {
        RectF board = new RectF(border(), border(), border() + side(), border() + side());
        if (finishedImage != null) {
            int w = finishedImage.getWidth(), h = finishedImage.getHeight(), m = Math.min(w, h);
            canvas.drawBitmap(finishedImage, new Rect((w - m) / 2, (h - m) / 2, (w + m) / 2, (h + m) / 2), board, paint);
            return;
        }
        if (grayEnabled && grayImage != null) {
            canvas.drawBitmap(grayImage, null, board, paint);
        }
        for (Piece p : order) {
            if (p.bitmap != null) {
                canvas.drawBitmap(p.bitmap, null, new RectF(left(p), top(p), left(p) + size(), top(p) + size()), paint);
            }
        }
    }

    /** Picks the topmost loose piece that shows under the finger, drags it, and locks it when dropped within a third of a cell of home. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float ex = event.getX(), ey = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = null;
            for (int k = order.size() - 1; k >= 0 && dragged == null; k--) {
                Piece p = order.get(k);
                if (!p.locked && ex >= left(p) && ex < left(p) + size() && ey >= top(p) && ey < top(p) + size()
                        && shows(p, ex, ey)) {
                    dragged = p;
                }
            }
            if (dragged == null) {
                return false;
            }
            order.remove(dragged);
            order.add(dragged);
        } else if (dragged == null) {
            return false;
        } else {
            dragged.x += (ex - lastX) / getWidth();
            dragged.y += (ey - lastY) / getHeight();
        }
        lastX = ex;
        lastY = ey;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            Piece p = dragged;
            dragged = null;
            if (action == MotionEvent.ACTION_UP
                    && Math.hypot(left(p) - homeLeft(p), top(p) - homeTop(p)) < side() / cardsNumber / 3) {
                lock(p);
            }
        }
        invalidate();
        return true;
    }

    /** Whether the pixel of p's image under (ex, ey), a point inside that image, is not transparent. */
    private boolean shows(Piece p, float ex, float ey) {
        return p.bitmap != null && Color.alpha(p.bitmap.getPixel((int) ((ex - left(p)) / size() * p.bitmap.getWidth()),
                (int) ((ey - top(p)) / size() * p.bitmap.getHeight()))) > 0;
    }

    private void lock(Piece p) {
        p.locked = true;
        order.remove(p);
        order.add(0, p);
        if (mGameEngine != null) {
            mGameEngine.onGameEvent(GameEvent.PieceLocked);
        }
        checkDone();
    }

    /** Tells the listener once, when every piece of a loaded board is locked. */
    private void checkDone() {
        if (done || !loaded || pieces.isEmpty()) {
            return;
        }
        for (Piece p : pieces) {
            if (!p.locked) {
                return;
            }
        }
        done = true;
        onPuzzleReady.puzzleReady();
    }

    private float border() {
        return getResources().getDimension(R.dimen.border_offset);
    }

    private float side() {
        return getWidth() - 2 * border();
    }

    /** Drawn side of a piece image: cell × 43/25. */
    private float size() {
        return side() / cardsNumber * 43f / 25f;
    }

    private float homeLeft(Piece p) {
        return border() + (p.col + p.dx) * side() / cardsNumber;
    }

    private float homeTop(Piece p) {
        return border() + (p.row + p.dy) * side() / cardsNumber;
    }

    private float left(Piece p) {
        return p.locked ? homeLeft(p) : p.x * getWidth();
    }

    private float top(Piece p) {
        return p.locked ? homeTop(p) : p.y * getHeight();
    }
}
