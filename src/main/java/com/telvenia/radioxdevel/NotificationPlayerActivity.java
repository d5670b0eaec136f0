/*
 * Handles a tap on the player notification. It relaunches MainActivity, asks it to show the audio
 * tab, and finishes at once without a layout of its own.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Opened by a tap on the player notification: brings the player tab back to the front.
public class NotificationPlayerActivity extends Activity {
    private static final String TAG = "NotificationPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity main = MainActivity.getInstance();
        Intent intent = new Intent(this, MainActivity.class);
        // An existing MainActivity is reordered to the front and reused; when there is none, a new
        // task is started to create it.
        intent.addFlags(main != null
                ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP
                : Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (main != null) {
            main.showTab(MainActivity.audioTabIndex);
        }
        finish();
    }
}
