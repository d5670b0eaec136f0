/*
 * Shows a web page in a WebView with JavaScript enabled. newInstance puts the url and an optional
 * title in the arguments, and onCreate reads them. The page loads in onCreateView, and onResume
 * sets the activity title and shows the back button. Navigation inside the page stays in the
 * WebView, except links containing "youtube.com", which go to the host's openUrl while a host is
 * attached. The WebView is paused and resumed together with the fragment.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioXdevelInterface;

/**
 * A web page shown inside the menu. Links stay in the page, except YouTube links, which go to the
 * host. A null url shows an empty page.
 */
public class WebViewFragment extends Fragment {
    public static final String TAG = WebViewFragment.class.getSimpleName();

    private RadioXdevelInterface listener;
    private String url;
    private String title;
    private WebView webView;

    public static Fragment newInstance(String url, String title) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        // param1 holds the url and param2 the title; onCreate reads the same keys.
        args.putString("param1", url);
        args.putString("param2", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("param1");
            title = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = rootView.findViewById(R.id.webview_fragment_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String link = request.getUrl().toString();
                // This is a plain substring test, so any link whose text contains "youtube.com"
                // goes to the host. After onDetach the listener is null, and such links load in
                // the page instead.
                if (link.contains("youtube.com") && listener != null) {
                    listener.openUrl(link);
                    return true;
                }
                // Returning false lets the WebView load the link itself.
                return false;
            }
        });
        // With a null url nothing is loaded and the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused together with the fragment while it is hidden, and onResume
        // resumes it.
        webView.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        RadioTelveniaApplication.logEvent("HTML_display");
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        // Without a title, the activity keeps the title it was already showing.
        if (title != null) {
            AppCompatTextView titleView = getActivity().findViewById(R.id.main_textview_title);
            titleView.setText(title);
        }
    }
}
