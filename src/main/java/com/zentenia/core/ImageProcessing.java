/*
 * Turns a picture file into puzzle piece PNGs and a gray copy of the same square. It decodes a
 * downsampled picture, center-crops it onto a working square of whole cells, then cuts each cell
 * with a margin on all sides, shaping it by a template mask when one is found. The piece offsets
 * come back as a string, and the gray copy is written after all pieces.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cuts a picture into the piece images of an n × n puzzle and writes its gray hint image.
 */
public class ImageProcessing {
    /** Side of the square working picture in pixels, before rounding to whole cells. */
    private static final int WORK_SIZE = 1000;

    /**
     * Writes outPrefix + k + ".png" for k = 1 … n² (row-major): the cell at a 9/43 margin of a
     * transparent cell × 43/25 square, shaped by templatePrefix + k + ".png" where that mask exists.
     * Returns templateOffsets: "dx,dy;dx,dy;…" per piece, its image's top-left against its cell's,
     * in cells. An unreadable picture writes nothing and returns null.
     */
    public static String sliceImages(Context context, String picturePath, String templatePrefix, String outPrefix,
                                     String grayPath, int cardsNumber) {
        // This first decode only reads the picture's dimensions into opts, so the sample size is
        // chosen before any pixels are loaded.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, opts);
        // The cell is rounded down so the square holds whole cells: for cardsNumber 3, cell is 333
        // and size 999; a cardsNumber of zero throws ArithmeticException.
        int cell = WORK_SIZE / cardsNumber;
        int size = cell * cardsNumber;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample size while the next doubling would still leave the shorter side at
        // least size: a 4000×3000 picture with size 999 stops at 2, since 3000/4 is 750.
        while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= size) {
            opts.inSampleSize *= 2;
        }
        Bitmap src = BitmapFactory.decodeFile(picturePath, opts);
        // Null when the file is missing or not decodable; nothing has been written yet.
        if (src == null) {
            return null;
        }
        int w = src.getWidth(), h = src.getHeight(), m = Math.min(w, h);
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Draws the central m×m part of the picture scaled onto the working square, so a
        // non-square picture loses equal strips from both ends of its longer side.
        new Canvas(square).drawBitmap(src, new Rect((w - m) / 2, (h - m) / 2, (w + m) / 2, (h + m) / 2),
                new Rect(0, 0, size, size), paint);
        src.recycle();

        // The margin is 9/25 of a cell on each side, so pieceSize is cell × 43/25: for cell 333,
        // margin 120 and pieceSize 573.
        int margin = Math.round(cell * 9f / 25f);
        int pieceSize = cell + 2 * margin;
        Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // DST_IN keeps the piece's pixels only where the mask is opaque, scaled by the mask's
        // alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        StringBuilder offsets = new StringBuilder();
        try {
            for (int i = 0; i < cardsNumber; i++) {
                for (int j = 0; j < cardsNumber; j++) {
                    // k numbers pieces from 1 in row-major order, matching the template and output
                    // file names.
                    int k = i * cardsNumber + j + 1;
                    Bitmap piece = Bitmap.createBitmap(pieceSize, pieceSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(piece);
                    Bitmap mask = BitmapFactory.decodeFile(templatePrefix + k + ".png");
                    if (mask == null) {
                        // Without a mask the margin stays transparent and only the piece's own
                        // cell is drawn.
                        canvas.clipRect(margin, margin, margin + cell, margin + cell);
                    }
                    // Shifts the square so cell (i, j) lands at (margin, margin); neighboring
                    // picture content fills the margin wherever the mask lets it show.
                    canvas.drawBitmap(square, margin - j * cell, margin - i * cell, paint);
                    if (mask != null) {
                        canvas.drawBitmap(mask, null, new Rect(0, 0, pieceSize, pieceSize), maskPaint);
                        mask.recycle();
                    }
                    write(piece, outPrefix + k + ".png");
                    // Every piece gets the same offset, -margin/cell on both axes: 120/333 gives
                    // about -0.36.
                    offsets.append(k > 1 ? ";" : "").append(-margin / (float) cell).append(',').append(-margin / (float) cell);
                }
            }
            Bitmap gray = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            ColorMatrix matrix = new ColorMatrix();
            // Zero saturation makes the color matrix a gray conversion.
            matrix.setSaturation(0);
            Paint grayPaint = new Paint();
            grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(gray).drawBitmap(square, 0, 0, grayPaint);
            write(gray, grayPath);
        } catch (IOException e) {
            e.printStackTrace();
            // Any piece files written before the failure stay on disk.
            return null;
        } finally {
            // Runs on every exit from the try, including the null return after an IOException.
            square.recycle();
        }
        return offsets.toString();
    }

    /**
     * Writes a PNG, whose quality setting has no effect, and recycles the bitmap only after a
     * successful write, so callers must not use it afterward.
     */
    private static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
    }
}
