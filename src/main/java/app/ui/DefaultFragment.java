/*
 * Lists the favourite songs from SongInfo.getFavorites as artist and title rows, with an
 * empty-state text when there are none. onCreateView builds the view and calls refresh. refresh
 * can also be called from outside to rebuild the rows after the favourites change, and it does
 * nothing while no view exists. A row tap passes its song to the host's showSongInfo. The host is
 * held from onAttach to onDetach, and attaching to a context that does not implement
 * RadioXdevelInterface throws.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

import callback.RadioXdevelInterface;
import model.SongInfo;

/**
 * The saved favourite songs, one row each (artist and title). A tap shows the song's details.
 */
public class DefaultFragment extends Fragment {
    public static final String TAG = DefaultFragment.class.getSimpleName();

    /**
     * Receives row taps; it is null after onDetach, and the click handler checks for that.
     */
    private RadioXdevelInterface listener;
    private View rootView;

    public static DefaultFragment newInstance() {
        return new DefaultFragment();
    }

    /** Rebuilds the rows from the saved favourites. */
    public void refresh() {
        if (rootView == null) {
            return;
        }
        LinearLayout songsLayout = rootView.findViewById(R.id.favorite_songs_layout);
        // The rows are rebuilt from scratch every time, so repeated refreshes never duplicate
        // entries.
        songsLayout.removeAllViews();
        ArrayList<SongInfo> songs = SongInfo.getFavorites(rootView.getContext());
        rootView.findViewById(R.id.favorite_songs_empty_textview).setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        for (SongInfo song : songs) {
            View row = inflater.inflate(R.layout.row_favorite_song, songsLayout, false);
            AppCompatTextView artistView = row.findViewById(R.id.favorite_song_artist_textview);
            AppCompatTextView titleView = row.findViewById(R.id.favorite_song_title_textview);
            artistView.setText(song.artist);
            titleView.setText(song.title);
            artistView.setTextColor(MainActivity.textColor);
            titleView.setTextColor(MainActivity.titleColor);
            // Each lambda captures the song from its own loop pass, so every row opens its own
            // entry.
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.showSongInfo(song, false);
                }
            });
            songsLayout.addView(row);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            // Throwing here exposes a wrong host at attach time rather than at the first tap.
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_default, container, false);
        ((AppCompatTextView) rootView.findViewById(R.id.favorite_songs_empty_textview)).setTextColor(MainActivity.textColor);
        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
