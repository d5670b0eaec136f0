/*
 * Lists the top level of a two-level podcast map, one row per series key, reusing
 * PodcastCategoryAdapter's holder in its single-row layout and its open helper. Each row's image
 * comes from the first non-empty category list of the series. A tap swaps the list for a
 * PodcastCategoryFragment given only that series' inner map, not a position.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.primantennafm.R;

import java.util.ArrayList;
import java.util.TreeMap;

import app.ui.PodcastCategoryFragment;
import callback.RadioXdevelInterface;
import model.PodcastCategory;

/**
 * Rows of the top-level podcast series. A tap opens the series' categories in place of the list,
 * in the anchor that holds it, with back stack.
 */
public class PodcastCategoryAdapter2 extends RecyclerView.Adapter<PodcastCategoryAdapter.CategoryViewHolder> {

    /**
     * Keys are series names in sorted order; each value is a flat category map like the one
     * PodcastCategoryAdapter shows.
     */
    private TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> categories;

    // The host is not needed: the list fragment's own manager places the next screen.
    public PodcastCategoryAdapter2(TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> categories, RadioXdevelInterface host) {
        this.categories = categories;
    }

    public void setCategories(TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public PodcastCategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item, parent, false);
        // false keeps the horizontal row layout whatever the grid width.
        return new PodcastCategoryAdapter.CategoryViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(PodcastCategoryAdapter.CategoryViewHolder holder, int position) {
        String name = (String) categories.keySet().toArray()[position];
        TreeMap<String, ArrayList<PodcastCategory>> series = categories.get(name);
        PodcastCategory first = null;
        // Inner lists are scanned in key order and the first non-empty one supplies the image; if
        // every list is empty, first stays null and the row gets the grey background.
        for (ArrayList<PodcastCategory> podcasts : series.values()) {
            if (!podcasts.isEmpty()) {
                first = podcasts.get(0);
                break;
            }
        }
        holder.bind(name, first);

        // series is captured at bind time; after setCategories the rows are rebound, so a tap
        // always opens the current map's series.
        holder.itemView.setOnClickListener(v -> PodcastCategoryAdapter.open(v,
                PodcastCategoryFragment.newInstanceFromCategories(series), PodcastCategoryFragment.TAG));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
