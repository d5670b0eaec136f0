// Stand-in for the consent SDK (a consent service, not served here): it logs the request and shows no preferences screen.
package com.iubenda.iab;

import android.content.Context;
import android.util.Log;

public final class IubendaCMP {

    private static final String TAG = "IubendaCMP";

    public static void openPreferences(Context context) {
        Log.i(TAG, "openPreferences");
    }
}
