/*
 * Rotates a view one full turn in one second, easing in and out, around the centre of the view
 * itself.
 */
package util;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of the logo around its centre.
 */
public class LogoSpinAnimation extends Animation {
    private float centerX;
    private float centerY;

    public LogoSpinAnimation() {
        setDuration(1000);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot comes from the animated view's own size, which the framework passes here
        // before the first frame.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime is already eased, so a value of 0.5 gives a 180-degree turn.
        t.getMatrix().setRotate(360f * interpolatedTime, centerX, centerY);
    }
}
