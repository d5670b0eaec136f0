package net;

import com.android.volley.VolleyError;

/**
 * A failed request, wrapping the Volley error as its cause.
 */
public class NetworkError extends VolleyError {
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
