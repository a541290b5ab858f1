package sage;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A game object drawn from a drawable centred at (mX, mY). Its body is a circle as wide as the
 * drawable.
 */
public abstract class Sprite extends GameObject {
    protected float mX;
    protected float mY;
    protected final float mRadius;
    private final Drawable mDrawable;
    private final BodyType mBodyType;

    public Sprite(GameEngine gameEngine, int drawableRes, BodyType bodyType) {
        mDrawable = gameEngine.getContext().getResources().getDrawable(drawableRes, null);
        mRadius = Math.max(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight()) / 2f;
        mBodyType = bodyType;
    }

    /**
     * Called on the engine's thread for each sprite this one touches, once per frame.
     */
    public void onCollision(GameEngine gameEngine, Sprite other) {
    }

    boolean collidesWith(Sprite other) {
        if (mBodyType != BodyType.Circular || other.mBodyType != BodyType.Circular) {
            return false;
        }
        float dx = mX - other.mX;
        float dy = mY - other.mY;
        float distance = mRadius + other.mRadius;
        return dx * dx + dy * dy < distance * distance;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int halfWidth = mDrawable.getIntrinsicWidth() / 2;
        int halfHeight = mDrawable.getIntrinsicHeight() / 2;
        mDrawable.setBounds((int) mX - halfWidth, (int) mY - halfHeight, (int) mX + halfWidth, (int) mY + halfHeight);
        mDrawable.draw(canvas);
    }
}
