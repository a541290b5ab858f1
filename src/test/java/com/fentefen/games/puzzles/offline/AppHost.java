package com.fentefen.games.puzzles.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import puzzles.engine.ChoosePuzzleCountActivity;
import puzzles.engine.GalleryActivity;
import puzzles.engine.GamePuzzleActivity;

/**
 * Plays the host's part under Robolectric: launches the app like the launcher, starts each activity of this app that
 * the app itself starts (one on top of another), finishes what the app finishes, and runs the main looper while
 * background work ends. Intents for other apps are kept in {@link #external}.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();

    public Activity launch() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class));
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the host until the activity on top is of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type) {
        until(() -> type.isInstance(top()));
        return (T) top();
    }

    /** Runs the host (looper, background threads, activity starts and finishes) until the condition holds. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; on top: " + top());
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** One round of the host's work: started activities open on top, finished ones leave, the one then on top resumes. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                external.add(next);
            }
        }
        ActivityController<? extends Activity> oldTop = stack.peek();
        stack.removeIf(c -> {
            if (!c.get().isFinishing()) return false;
            if (resumed.remove(c)) c.pause().stop();
            c.destroy();
            return true;
        });
        if (!stack.isEmpty() && stack.peek() != oldTop && resumed.add(stack.peek())) {
            stack.peek().restart().resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && !top().isFinishing() && resumed.remove(stack.peek())) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(type, intent).setup());
            resumed.add(stack.peek());
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the start to the game screen of gallery picture number (2..9) cut into side×side pieces, its board loaded. */
    public GamePuzzleActivity openGame(int picture, int side) {
        launch();
        tile(waitFor(GalleryActivity.class), picture - 1).performClick();
        waitFor(ChoosePuzzleCountActivity.class).findViewById(id("btnChoosePieces" + side * side)).performClick();
        GamePuzzleActivity game = waitFor(GamePuzzleActivity.class);
        until(() -> game.findViewById(R.id.piece1).getVisibility() == View.GONE);
        return game;
    }

    /** The image view of gallery tile number index (from 0, over all pages), its page shown first. */
    public View tile(GalleryActivity gallery, int index) {
        ViewPager pager = gallery.findViewById(R.id.proc_image_gallery);
        pager.setCurrentItem(index / 8, false);
        step();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() / pager.getWidth() == index / 8) return page.findViewById(id("image" + (index % 8 + 1)));
        }
        throw new AssertionError("no gallery page " + index / 8);
    }

    /** A private field of the app's code, made readable: the tests' one way into state that has no getter. */
    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Draws the view as it is laid out now into target/&lt;name&gt;.png. */
    public static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
