/*
 * Checks sliceImages on a 2×2 cut of a wide picture. Each piece file must hold its own quadrant's
 * colour at its cell centre and be transparent in the margins around it. The gray hint must stay
 * gray yet keep the four quadrants apart. A file that is not a picture must give null and write
 * nothing. The returned string lists one negated margin pair per piece, and the test uses it to
 * find the cell inside each piece.
 */
package com.zentenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The slicer's rule: each piece holds its own cell of the centre-cropped picture in a transparent margin. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Test
    public void piecesHoldTheirQuadrantsAndTheHintIsGray() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        // 500×200: magenta strips left and right of the 200×200 centre, whose quadrants differ.
        Bitmap picture = Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.MAGENTA);
        Paint paint = new Paint();
        for (int k = 0; k < 4; k++) {
            paint.setColor(COLOURS[k]);
            // Quadrant k sits at column k % 2 and row k / 2 of the 200×200 centre, which starts at
            // x 150: k = 3 gives yellow over x 250–350, y 100–200.
            canvas.drawRect(150 + k % 2 * 100, k / 2 * 100, 250 + k % 2 * 100, 100 + k / 2 * 100, paint);
        }
        File file = new File(dir, "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String offsets = ImageProcessing.sliceImages(context, file.getPath(), dir + "/none_", dir + "/piece_", dir + "/gray.png", 2);

        String[] cells = offsets.split(";");
        assertEquals(4, cells.length);
        for (int k = 0; k < 4; k++) {
            Bitmap piece = BitmapFactory.decodeFile(dir + "/piece_" + (k + 1) + ".png");
            // Negated offsets give the margin on each side as a fraction of the cell, so a piece
            // is (1 + 2·mx) cells wide; for example mx 0.25 on a 150-pixel piece gives cell 100,
            // centre 75 and margin middle 12.
            float mx = -Float.parseFloat(cells[k].split(",")[0]), my = -Float.parseFloat(cells[k].split(",")[1]);
            float cell = piece.getWidth() / (1 + 2 * mx);
            int cx = (int) ((mx + .5f) * cell), cy = (int) ((my + .5f) * cell);
            int ex = (int) (mx * cell / 2), ey = (int) (my * cell / 2);
            assertEquals(COLOURS[k], piece.getPixel(cx, cy));
            // The middle of each of the four margins, on the cell's centre lines, must be fully
            // transparent.
            for (int[] p : new int[][]{{ex, cy}, {piece.getWidth() - 1 - ex, cy}, {cx, ey}, {cx, piece.getHeight() - 1 - ey}}) {
                assertEquals(0, Color.alpha(piece.getPixel(p[0], p[1])));
            }
        }
        Bitmap gray = BitmapFactory.decodeFile(dir + "/gray.png");
        Set<Integer> levels = new HashSet<>();
        for (int k = 0; k < 4; k++) {
            // Samples quadrant centres at quarter points: k = 3 reads (3/4 of the width, 3/4 of
            // the height).
            int c = gray.getPixel(gray.getWidth() * (1 + k % 2 * 2) / 4, gray.getHeight() * (1 + k / 2 * 2) / 4);
            assertEquals(Color.red(c), Color.green(c), 1);
            assertEquals(Color.red(c), Color.blue(c), 1);
            levels.add(Color.red(c));
        }
        // Channels within 1 of each other make the colour gray; four distinct levels show the
        // quadrants still differ.
        assertEquals(4, levels.size());

        File bad = new File(dir, "bad.png"), out = new File(dir, "out");
        Files.write(bad.toPath(), "not a picture".getBytes());
        out.mkdir();
        assertNull(ImageProcessing.sliceImages(context, bad.getPath(), out + "/none_", out + "/piece_", out + "/gray.png", 2));
        assertEquals(0, out.list().length);
    }
}
