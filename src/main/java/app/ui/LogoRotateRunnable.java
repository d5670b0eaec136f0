/*
 * Performs the image swap scheduled by LogoRotateAnimationListener, reading the fragment, bitmap
 * and background flag from that listener. With a bitmap, it shows that bitmap as the cover and the
 * play-bar logo. Without one, it falls back to the default logo. Unless skipBackground is set, the
 * background becomes the placeholder when the current channel's background is "bgOnair", and a
 * blurred image otherwise.
 */
package app.ui;

import android.util.Log;

import jp.wasabeef.blurry.Blurry;

 class LogoRotateRunnable implements Runnable {
    final LogoRotateAnimationListener listener;

    LogoRotateRunnable(LogoRotateAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.bitmap != null) {
            listener.playback.loadCover(listener.bitmap);
            // The tag records what logoView now shows: the bitmap itself here, or the string
            // "radioLogoTag" in the null branch.
            listener.playback.logoView.setTag(listener.bitmap);
            listener.playback.playbarLogo.setImageBitmap(listener.bitmap);
            if (!listener.skipBackground) {
                // The blur runs asynchronously with the fragment's radius and sampling values. Any
                // exception or OutOfMemoryError raised here is only logged, so the runnable still
                // finishes.
                try {
                    if (PlaybackFragment.currentChannel.background.equals("bgOnair")) {
                        listener.playback.logoBackgroundView.setImageBitmap(listener.playback.placeholderBitmap);
                    } else {
                        Blurry.with(listener.playback.getActivity()).radius(PlaybackFragment.blurRadius)
                                .sampling(PlaybackFragment.blurSampling).async()
                                .from(listener.bitmap).into(listener.playback.logoBackgroundView);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(PlaybackFragment.TAG, e.toString());
                }
            }
            Log.d(PlaybackFragment.TAG, "rotateLogo 6 bitmap not null");
        } else {
            listener.playback.loadCover(null);
            listener.playback.logoView.setTag("radioLogoTag");
            listener.playback.playbarLogo.setImageBitmap(PlaybackFragment.defaultLogo);
            if (!listener.skipBackground) {
                try {
                    if (PlaybackFragment.currentChannel.background.equals("bgOnair")) {
                        listener.playback.logoBackgroundView.setImageBitmap(listener.playback.placeholderBitmap);
                    } else {
                        // Without a cover bitmap, the blur source is the placeholder bitmap
                        // instead.
                        Blurry.with(listener.playback.getActivity()).radius(PlaybackFragment.blurRadius)
                                .sampling(PlaybackFragment.blurSampling).async()
                                .from(listener.playback.placeholderBitmap)
                                .into(listener.playback.logoBackgroundView);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(PlaybackFragment.TAG, e.toString());
                }
            }
            Log.d(PlaybackFragment.TAG, "rotateLogo 7 bitmap null");
        }
    }
}
