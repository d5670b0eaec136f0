/*
 * Lists podcast categories from a sorted map, one row per key, showing the key as the title and an
 * image from the first entry of that key's list. When more than one column is requested each row
 * is turned into an image-over-name cell. A tap finds the fragment whose view holds the row and,
 * through its parent manager, swaps it for a PodcastListFragment built from the whole map and the
 * row position, so the new screen lands in the same container. The static open helper and the
 * holder are shared with PodcastCategoryAdapter2.
 */
package app.ui.list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import app.ui.PodcastListFragment;
import callback.RadioXdevelInterface;
import model.PodcastCategory;
import util.AppUtils;

/**
 * Rows of a flat category map: the category name and its first item's image. A tap opens the
 * category's podcasts in place of the list, in the anchor that holds it (the menu tab's
 * menu_wrapper_anchor or the podcast tab's podcast_wrapper_anchor), with back stack.
 */
public class PodcastCategoryAdapter extends RecyclerView.Adapter<PodcastCategoryAdapter.CategoryViewHolder> {

    /** With fewer categories than this, the category lists drop their divider. */
    public static int dividerMinItems = 2;

    /**
     * Row order is the map's sorted key order, read by position on every bind.
     */
    private TreeMap<String, ArrayList<PodcastCategory>> categories;
    /**
     * Above 1, each new holder gets the stacked layout.
     */
    private final int columns;

    // The host is not needed: the list fragment's own manager places the next screen.
    public PodcastCategoryAdapter(TreeMap<String, ArrayList<PodcastCategory>> categories, RadioXdevelInterface host, int columns) {
        this.categories = categories;
        this.columns = columns;
    }

    public void setCategories(TreeMap<String, ArrayList<PodcastCategory>> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    /** Replaces the list fragment holding this row with the given screen, in the same anchor. */
    static void open(View row, Fragment fragment, String tag) {
        // FragmentManager.findFragment walks up from the row to the fragment whose view contains
        // it and throws IllegalStateException if there is none, so rows must sit inside a
        // fragment's view. Replacing into list.getId() targets the container that fragment
        // occupies, which is why no anchor id is passed.
        Fragment list = FragmentManager.findFragment(row);
        list.getParentFragmentManager().beginTransaction()
                .replace(list.getId(), fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item, parent, false);
        return new CategoryViewHolder(view, columns > 1);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The key set is copied to an array on every bind, O(n) per row; position p gives the p-th
        // key in sorted order, e.g. keys put as "B", "A", "C" are held as A, B, C, so position 1
        // binds "B".
        String name = (String) categories.keySet().toArray()[position];
        ArrayList<PodcastCategory> podcasts = categories.get(name);
        // An empty list passes null, which bind turns into the grey background.
        holder.bind(name, podcasts.isEmpty() ? null : podcasts.get(0));

        // PodcastListFragment takes the index in sorted key order, the order of these rows.
        holder.itemView.setOnClickListener(v -> open(v,
                PodcastListFragment.newInstanceFromCategories(categories, position), PodcastListFragment.TAG));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;

        CategoryViewHolder(View view, boolean stacked) {
            super(view);
            // In a grid the image takes the cell width above the name.
            if (stacked) {
                view.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                ((LinearLayout) view.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }
            thumbnailView = view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_title_textview);
            // Category rows show only a title, so the content text of the layout is removed.
            view.findViewById(R.id.podcast_content_textview).setVisibility(View.GONE);
            titleView.setTextColor(MainActivity.textColor);
        }

        void bind(String name, PodcastCategory first) {
            titleView.setText(name);
            // The category image is preferred and the item's own image is the fallback; with no
            // first item the URL is empty. For example categoryImageUrl empty and imageUrl "a.jpg"
            // loads "a.jpg".
            String url = first == null ? "" : TextUtils.isEmpty(first.categoryImageUrl) ? first.imageUrl : first.categoryImageUrl;
            if (TextUtils.isEmpty(url)) {
                thumbnailView.setImageResource(R.drawable.grey_background);
            } else {
                // If the download fails the launcher icon replaces the grey placeholder.
                Picasso.with(itemView.getContext())
                        .load(url)
                        .transform(AppUtils.getImageTransformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnailView);
            }
        }
    }
}
