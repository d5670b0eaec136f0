/*
 * Drives a logo swap during a rotation animation. When the animation starts, it schedules a
 * LogoRotateRunnable at 70% of the duration to change the images. When the animation ends, it asks
 * the PlaybackFragment to refresh its play graphics.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

class LogoRotateAnimationListener implements Animation.AnimationListener {
    final PlaybackFragment playback;
    final Bitmap bitmap;
    final Boolean skipBackground;
    final Animation animation;

    LogoRotateAnimationListener(PlaybackFragment playback, Bitmap bitmap, Boolean skipBackground, Animation animation) {
        this.playback = playback;
        this.bitmap = bitmap;
        this.skipBackground = skipBackground;
        this.animation = animation;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(PlaybackFragment.TAG, "rotateLogo 8a end");
        playback.refreshPlayGraphics();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Example: a 1000 ms animation gives 700 ms. The cast truncates, so 333 ms gives 233. The
        // Handler posts on the current thread's looper.
        Handler handler = new Handler();
        final Runnable run =  new LogoRotateRunnable(this);
        // swap the images once 70% of the animation has run
        long millis = (long) (this.animation.getDuration() * 0.7);
        handler.postDelayed(run, millis);
    }
}
