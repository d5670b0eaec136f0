/*
 * Shows news items as picture cards in a RecyclerView and opens embedded YouTube videos when a
 * card is tapped. The adapter keeps the list it is given by reference, and counting, binding and
 * taps all index into that list, so callers who change it must notify the adapter themselves.
 * onCreateViewHolder inflates each card, and NewsViewHolder.bind fills in the picture, play icon,
 * title and overlay. The click listener set in onBindViewHolder stops current playback before
 * handing the URL to the host.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;

import app.host.ActivityHost;
import app.ui.PlaybackFragment;
import model.NewsItem2;
import util.AppUtils;

public class NewsAdapter2
        extends RecyclerView.Adapter<NewsAdapter2.NewsViewHolder> {

    /**
     * Shown when an image fails to load; it is built once in the constructor and every holder
     * reaches it through the inner-class reference.
     */
    private Drawable placeholderDrawable;
    private ArrayList<NewsItem2> displayedItems = new ArrayList<>();
    private final ArrayList<NewsItem2> newsItems;
    private final ActivityHost host;

    /**
     * host must be a MainActivity, because the constructor casts it to get resources for the
     * placeholder drawable; any other ActivityHost fails with ClassCastException.
     */
    public NewsAdapter2(ArrayList<NewsItem2> items, ActivityHost host) {
        newsItems = items;
        this.host = host;

        displayedItems.addAll(newsItems);

        // Application bitmap, or its fallback, used as the drawable for missing pictures
        Bitmap placeHolderBitmap = RadioTelveniaApplication.getInstance().getCoverBitmap();
        if (placeHolderBitmap == null) {
            placeHolderBitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();
        }
        placeholderDrawable = new BitmapDrawable(((MainActivity) host)
                .getResources(), placeHolderBitmap);
    }

    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, final int position) {
        holder.bind(newsItems.get(position), position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != host) {
                    NewsItem2 item = newsItems.get(position);
                    String url = item.videoUrl;
                    if (!TextUtils.isEmpty(url) && url.toLowerCase().contains("youtube.com/embed/")) {
                        PlaybackFragment playback = (PlaybackFragment) host.getTabFragment(MainActivity.audioTabIndex);
                        // Audio and any running video are stopped only when the playback tab
                        // fragment exists; the video still opens either way.
                        if (playback != null) {
                            MyBass.instance.stop();
                            playback.stopVideo();
                            PlayVideoActivity.setPlaying(false);
                        }
                        RadioTelveniaApplication.logEvent("PODCAST_video_play");
                        // host.openVideo runs 250 ms later on the main looper, after the stop
                        // calls above have already returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openVideo(url);
                            }
                        }, 250);
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves long presses unconsumed, so they pass on to other
                // handlers.
                return false;
            }
        });
    }

    @Override
    public NewsAdapter2.NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_item, parent, false);
        return new NewsViewHolder(view);
    }

/**
 * Non-static, so that bind can reach the adapter's placeholderDrawable.
 */
public class NewsViewHolder extends RecyclerView.ViewHolder {

    final View itemView;
    final AppCompatImageView imageView;
    final AppCompatImageView playIconView;
    final AppCompatTextView pubDateView;
    final AppCompatTextView titleView;
    final AppCompatTextView darkLayerView;
    final LinearLayout titleLayout;
    NewsItem2 item;

    NewsViewHolder(View view) {
        super(view);
        itemView = view;

        imageView = view.findViewById(R.id.news_img_imageview);
        playIconView = view.findViewById(R.id.news_item_play_imageview);
        darkLayerView = view.findViewById(R.id.news_dark_layer);
        titleLayout = view.findViewById(R.id.news_item_title_layout);
        pubDateView = view.findViewById(R.id.news_pub_date_textview);
        titleView = view.findViewById(R.id.news_title_textview);

        titleView.setTextColor(MainActivity.textColor);
    }

    void bind(NewsItem2 newsItem, int position) {
        item = newsItem;
        String url = newsItem.imageUrl;
        // Picasso rejects an empty path, so an empty or null imageUrl is swapped for a fixed
        // non-empty string, and a failed load ends on placeholderDrawable through error().
        if (TextUtils.isEmpty(url)) {
            url = "asd";
        }

        Picasso
                .with(itemView.getContext())
                .load(url)
                .transform(AppUtils.getImageTransformation())
                .placeholder(R.drawable.grey_background)
                .error(placeholderDrawable)
                .into(imageView);

        // Each visibility is set in both branches because a recycled view keeps the state of the
        // item it showed last.
        if (TextUtils.isEmpty(newsItem.videoUrl)) {
            playIconView.setVisibility(View.GONE);
        } else {
            playIconView.setVisibility(View.VISIBLE);
        }

        // The date is always hidden and the dark layer always shown, whatever the item holds.
        pubDateView.setVisibility(View.GONE);
        darkLayerView.setVisibility(View.VISIBLE);

        String title = newsItem.title;
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads item.title, so bind must have run at least once.
     */
    @Override
    public String toString() {
        return super.toString() + " '" + item.title + "'";
    }
}
}
