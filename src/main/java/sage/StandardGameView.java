/*
 * Paints each object of the attached engine layer by layer, so higher layers cover lower ones;
 * until the engine attaches itself, nothing is drawn.
 */
package sage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Draws the objects of its GameEngine, layer 0 first.
 */
public class StandardGameView extends View {
    private volatile GameEngine mGameEngine;

    public StandardGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setGameEngine(GameEngine gameEngine) {
        mGameEngine = gameEngine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mGameEngine == null) {
            return;
        }
        // Each layer is iterated as a snapshot, so the update thread may change it mid-draw.
        for (List<GameObject> layer : mGameEngine.mLayers) {
            for (GameObject gameObject : layer) {
                gameObject.onDraw(canvas);
            }
        }
    }
}
