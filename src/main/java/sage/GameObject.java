package sage;

import android.graphics.Canvas;

/**
 * Something that lives in a GameEngine: updated every frame on the engine's thread and drawn on
 * its layer.
 */
public abstract class GameObject {
    int mLayer;

    /**
     * Called on the engine's thread when the object joins the running game.
     */
    public void startGame(GameEngine gameEngine) {
    }

    public abstract void onUpdate(long millisSinceLastUpdate, GameEngine gameEngine);

    public void onDraw(Canvas canvas) {
    }

    /**
     * Called on the UI thread once the engine has taken the object out.
     */
    public void onRemovedFromGameEngine() {
    }

    public void addToGameEngine(GameEngine gameEngine, int layer) {
        gameEngine.addGameObject(this, layer);
    }
}
