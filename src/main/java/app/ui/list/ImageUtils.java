/*
 * RecyclerView adapter that lists news categories from a sorted map of category name to items;
 * each row shows the category name and the first item's image. A row tap pushes a NewsListFragment
 * for that category onto the menu tab's child stack, passing the whole map, the row index and the
 * display type given here. setCategories swaps the map and redraws every row. The static
 * getImageUrl is the shared accessor for a news item's image url.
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
import java.util.TreeMap;

import app.ui.MenuWrapperFragment;
import app.ui.NewsListFragment;
import callback.RadioXdevelInterface;
import model.NewsItem;
import util.AppUtils;

/**
 * News-category rows (image of the first item, category name); a tap opens the category's list in
 * the menu tab. Also the image-url helper of news items.
 */
public class ImageUtils extends RecyclerView.Adapter<ImageUtils.CategoryViewHolder> {

    /**
     * A TreeMap keeps the categories in key order, which the row positions and NewsListFragment's
     * index both rely on.
     */
    private TreeMap<String, ArrayList<NewsItem>> categories;
    private final RadioXdevelInterface host;
    private final String displayType;

    public ImageUtils(TreeMap<String, ArrayList<NewsItem>> categories, RadioXdevelInterface host, String displayType) {
        this.categories = categories;
        this.host = host;
        this.displayType = displayType;
    }

    public static String getImageUrl(NewsItem item) {
        return item.imageUrl;
    }

    /**
     * Redraws every row, since the old and new maps are not compared.
     */
    public void setCategories(TreeMap<String, ArrayList<NewsItem>> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_row_news_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // Rows follow the map's key order, the order NewsListFragment resolves the index with
        String name = (String) categories.keySet().toArray()[position];
        ArrayList<NewsItem> items = categories.get(name);
        holder.nameView.setText(name);
        // An empty category, or a first item without an image url, gets the grey drawable and no
        // network load.
        String url = items.isEmpty() ? "" : getImageUrl(items.get(0));
        if (TextUtils.isEmpty(url)) {
            holder.imageView.setImageResource(R.drawable.grey_background);
        } else {
            // Picasso loads the image asynchronously and shows the grey placeholder until it
            // arrives.
            Picasso.with(holder.itemView.getContext())
                    .load(url)
                    .transform(AppUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .into(holder.imageView);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu tab's fragment must be a MenuWrapperFragment, or the cast throws. The
                // list joins the back stack, so back returns to the categories.
                if (host != null) {
                    ((MenuWrapperFragment) host.getTabFragment(MainActivity.menuTabIndex))
                            .getChildFragmentManager().beginTransaction()
                            .replace(R.id.menu_wrapper_anchor, NewsListFragment.newInstance(categories, position, displayType), NewsListFragment.TAG)
                            .addToBackStack(NewsListFragment.TAG)
                            .commit();
                }
            }
        });
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        final AppCompatImageView imageView;
        final AppCompatTextView nameView;

        CategoryViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.news_category_row_imageview);
            nameView = view.findViewById(R.id.news_category_row_textview);
            nameView.setTextColor(MainActivity.categoryTitleColor);
        }
    }
}
