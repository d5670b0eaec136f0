/*
 * Hosts the podcast screens in its own child fragment stack and seeds that stack with the
 * top-level category list each time its view is created.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;

/**
 * Container of the podcast tab. The podcast screens open in podcast_wrapper_anchor through this
 * fragment's child FragmentManager, starting from the top-level podcast categories.
 */
public class ContentFragment extends Fragment {

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public ContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_content must contain podcast_wrapper_anchor, the container that receives every
        // child podcast screen.
        View rootView = inflater.inflate(R.layout.fragment_content, container, false);

        // The root is stacked too, the same convention as MenuWrapperFragment: the activity's back
        // button pops only while the child back stack has more than one entry.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.podcast_wrapper_anchor, PodcastCategoryFragment2.newInstance(), PodcastCategoryFragment2.TAG)
                .addToBackStack(PodcastCategoryFragment2.TAG)
                .commit();
        return rootView;
    }
}
