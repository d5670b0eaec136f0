package net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley listener types whose error callback receives a NetworkError.
 */
public class NetworkRequest {
    public interface ResponseListener<T> extends Response.Listener<T> {
    }

    public interface ErrorListener extends Response.ErrorListener {
        void onErrorResponse(NetworkError error);

        @Override
        default void onErrorResponse(VolleyError error) {
            onErrorResponse(new NetworkError(error));
        }
    }
}
