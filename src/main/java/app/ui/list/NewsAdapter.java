/*
 * Shows news items as rows with an image, a date and a title, and on a tap pushes a details screen
 * for the tapped item into the menu tab. The list is held by reference and replaced whole by
 * setItems, which redraws every row. listType is fixed when the adapter is built and decides both
 * which date a row shows and what the details screen receives. Each holder hides the play icon and
 * dark layer of the row layout and applies the configured text colour once, so binding only fills
 * in content.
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

import app.ui.MenuWrapperFragment;
import app.ui.NewsDetailsFragment;
import app.ui.NewsListFragment;
import callback.RadioXdevelInterface;
import model.NewsItem;
import util.AppUtils;

/**
 * News rows (image, date, title). A tap opens the item's details in the menu tab.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    /**
     * Held by reference; changes to the caller's list are not signalled to the RecyclerView, so
     * setItems must be called to rebind the rows.
     */
    private ArrayList<NewsItem> newsItems;
    private final RadioXdevelInterface host;
    /**
     * Compared with "event" when binding the date, and handed on to the details screen.
     */
    private final String listType;

    public NewsAdapter(ArrayList<NewsItem> items, RadioXdevelInterface host, String listType) {
        newsItems = items;
        this.host = host;
        this.listType = listType;
    }

    public void setItems(ArrayList<NewsItem> items) {
        newsItems = items;
        // notifyDataSetChanged rebinds every visible row, since no diff of old and new items is
        // kept.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The constructor and setItems must be given a list, possibly empty; an empty list shows
        // no rows.
        return newsItems.size();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_item, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        NewsItem item = newsItems.get(position);
        holder.bind(item);
        // The listener is set again on every bind because holders are reused; each bind replaces
        // the previous row's item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a host a tap does nothing. The menu tab's fragment is cast to
                // MenuWrapperFragment; the details replace whatever fills menu_wrapper_anchor in
                // its child manager and go on that back stack, so Back returns to the list.
                if (host != null) {
                    ((MenuWrapperFragment) host.getTabFragment(MainActivity.menuTabIndex))
                            .getChildFragmentManager().beginTransaction()
                            .replace(R.id.menu_wrapper_anchor, NewsDetailsFragment.newInstance(item, NewsListFragment.TAG, listType), NewsDetailsFragment.TAG)
                            .addToBackStack(NewsDetailsFragment.TAG)
                            .commit();
                }
            }
        });
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {

        final AppCompatImageView imageView;
        final AppCompatTextView pubDateView;
        final AppCompatTextView titleView;

        NewsViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.news_img_imageview);
            pubDateView = view.findViewById(R.id.news_pub_date_textview);
            titleView = view.findViewById(R.id.news_title_textview);
            // Done in the constructor rather than in bind, so every reuse of the holder keeps the
            // play icon and dark layer hidden without repeating the work.
            view.findViewById(R.id.news_item_play_imageview).setVisibility(View.GONE);
            view.findViewById(R.id.news_dark_layer).setVisibility(View.GONE);
            pubDateView.setTextColor(MainActivity.textColor);
            titleView.setTextColor(MainActivity.textColor);
        }

        void bind(NewsItem item) {
            // A null or empty URL sets the grey background directly, which also clears an image
            // left from a recycled row; otherwise Picasso shows the same grey drawable while
            // loading.
            String url = ImageUtils.getImageUrl(item);
            if (TextUtils.isEmpty(url)) {
                imageView.setImageResource(R.drawable.grey_background);
            } else {
                Picasso.with(itemView.getContext())
                        .load(url)
                        .transform(AppUtils.getImageTransformation())
                        .placeholder(R.drawable.grey_background)
                        .into(imageView);
            }
            // Events show their event date, other items their publication date
            pubDateView.setText("event".equals(listType) ? item.eventDate : item.pubDate);
            titleView.setText(item.title);
        }
    }
}
