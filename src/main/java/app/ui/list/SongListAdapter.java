/*
 * Shows songs as rows with cover, title, artist and an optional chart position, and on a tap asks
 * the host to show the song's details. The two flags are fixed per adapter: showPosition is
 * applied once per holder when the row is inflated, while showCovers is checked on every bind.
 * updateItems swaps the whole list and redraws all rows.
 */
package app.ui.list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

import callback.RadioXdevelInterface;
import model.SongInfo;
import util.AppUtils;

/**
 * Song rows (cover, title, artist); a tap shows the song's details. showCovers is off for lists
 * from the external provider; showPosition numbers the rows with the song's chart position.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

    /**
     * Held by reference; updateItems replaces it and rebinds every row.
     */
    private ArrayList<SongInfo> songs;
    private final RadioXdevelInterface host;
    private final boolean showCovers;
    private final boolean showPosition;

    public SongListAdapter(ArrayList<SongInfo> songs, RadioXdevelInterface host, boolean showCovers, boolean showPosition) {
        this.songs = songs;
        this.host = host;
        this.showCovers = showCovers;
        this.showPosition = showPosition;
    }

    public void updateItems(ArrayList<SongInfo> items) {
        songs = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_row_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        SongInfo song = songs.get(position);
        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artist);
        // The position text is set on every bind, even when showPosition has removed its view.
        holder.positionView.setText(song.position);
        // With covers off the image view leaves the layout and is never made visible again, which
        // holds because showCovers is final for the adapter.
        if (!showCovers) {
            holder.coverView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(song.coverUrl)) {
            holder.coverView.setImageResource(R.drawable.grey_background);
        } else {
            Picasso.with(holder.itemView.getContext())
                    .load(song.coverUrl)
                    .transform(AppUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .into(holder.coverView);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // false marks the song as not a podcast; MainActivity negates it and pushes
                    // SongDetailsFragment with true.
                    host.showSongInfo(song, false);
                }
            }
        });
    }

    /**
     * An inner, non-static class so the constructor can read the adapter's showPosition.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {

        final AppCompatImageView coverView;
        final AppCompatTextView positionView;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;

        SongViewHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.song_row_cover_imageview);
            positionView = view.findViewById(R.id.song_row_position_textview);
            titleView = view.findViewById(R.id.song_row_title_textview);
            artistView = view.findViewById(R.id.song_row_artist_textview);
            // Decided once here because showPosition is final, so no bind needs to repeat it.
            positionView.setVisibility(showPosition ? View.VISIBLE : View.GONE);
            positionView.setTextColor(MainActivity.textColor);
            titleView.setTextColor(MainActivity.textColor);
            artistView.setTextColor(MainActivity.textColor);
        }
    }
}
