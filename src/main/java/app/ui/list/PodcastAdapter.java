/*
 * Lists podcast categories and routes each tap to a sub-list, a details page, a video player or
 * audio playback. Playback goes through the PlaybackFragment of the audio tab. Audio waits for
 * that fragment's progressLock before setting the shared currentPodcast and starting. Video stops
 * audio, then either hands YouTube links to the host or starts PlayVideoActivity. Navigation
 * replaces the child fragment of the menu or podcast tab and adds the change to the back stack.
 * Static state is shared with other classes: ListState.refreshing is cleared on construction, and
 * PodcastDetailsFragment receives the list and position before audio starts.
 */
package app.ui.list;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;
import java.util.Objects;

import app.host.ActivityHost;
import app.ui.ContentFragment;
import app.ui.MenuWrapperFragment;
import app.ui.PlaybackFragment;
import app.ui.PodcastDetailsFragment;
import app.ui.PodcastListFragment2;
import model.PodcastCategory;
import podcast.ListState;
import util.AppUtils;
import util.RemoteConfig;

/**
 * Adapter for podcast categories. Row count, binding and taps all read the list passed to the
 * constructor or to setItems, which is kept by reference and never copied.
 */
public class PodcastAdapter
    extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {

    /**
     * Replaced as a whole by setItems; taps pass this same list on to the fragments they open.
     */
    private ArrayList<PodcastCategory> podcasts;
    /**
     * A copy refreshed alongside podcasts in the constructor and in setItems.
     */
    private ArrayList<PodcastCategory> displayedItems = new ArrayList<>();
    private final ActivityHost host;

    public PodcastAdapter(ArrayList<PodcastCategory> items, ActivityHost host) {
        podcasts = items;
        this.host = host;

        displayedItems.addAll(podcasts);
        // Building an adapter clears the shared ListState.refreshing flag.
        ListState.refreshing = false;
    }

    /**
     * Stops current audio, then after a delay switches the audio tab to this category. The audio
     * tab fragment is dereferenced at once, so it must already exist.
     */
    private void playAudio(final PodcastCategory category) {
        final PlaybackFragment playback = (PlaybackFragment) MainActivity.getInstance().getTabFragment(MainActivity.audioTabIndex);

        MyBass.instance.stop();

        playback.resumeFlag = true;
        // Switch at once if the player lock is free, otherwise give the player time to release it.
        long delay;
        // A successful tryLock is released straight away, so the probe only tests the lock and
        // never holds it: a free lock gives a delay of 0, a held one gives 1100 ms.
        if (playback.progressLock.tryLock()) {
            delay = 0;
            playback.progressLock.unlock();
        } else {
            delay = 1100;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // currentPodcast is set inside the delayed run, so it changes only just before the
                // tab is shown and playback starts.
                RadioTelveniaApplication.currentPodcast = category;
                playback.setVideoFlag(false);
                host.showTab(MainActivity.audioTabIndex);
                host.startPlayback();
            }
        }, delay);
    }

    private void playVideo(PodcastCategory category) {
        PlaybackFragment playback = (PlaybackFragment) MainActivity.getInstance().getTabFragment(MainActivity.audioTabIndex);
        if (playback != null) {
            MyBass.instance.stop();
            playback.stopVideo();
        }

        if (category.mediaUrl.contains("youtube.com")) {
            host.openVideo(category.mediaUrl);
        } else {
            new Handler().postDelayed(() -> openVideoActivity(category), 250);
        }
    }

    /**
     * Static because it needs only MainActivity's instance; the remote config value
     * video_on_demand and the literal video are passed along as extra arguments.
     */
    private static void openVideoActivity(PodcastCategory category) {
        PlayVideoActivity.start(MainActivity.getInstance(), category.mediaUrl,
                RemoteConfig.getString("video_on_demand"), "video");
    }

    @Override
    public PodcastAdapter.PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastViewHolder(view);
    }


    /**
     * The click listener captures position at bind time, so a tap reads whatever category sits at
     * that index when the tap happens.
     */
    @Override
    public void onBindViewHolder(PodcastViewHolder holder, int position) {
        holder.bind(podcasts.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != host) {
                    FragmentTransaction transaction;
                    Fragment fragment;
                    String TAG;
                    // Tap order: without mediaUrl, a category with no children may open its
                    // videoUrl, and one with children opens a sub-list. With mediaUrl, empty
                    // details plays at once; otherwise a details page opens, in the podcast tab
                    // when the list is there and in the menu wrapper elsewhere.
                    PodcastCategory category = podcasts.get(position);
                    if (TextUtils.isEmpty(category.mediaUrl)) {
                        if (category.getItems().isEmpty()) {
                            if (TextUtils.isEmpty(category.mediaUrl) && !TextUtils.isEmpty(category.videoUrl)) {
                                RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                                // A videoUrl holding the text null is treated as absent, so
                                // nothing opens.
                                if (!category.videoUrl.equals("") && !category.videoUrl.equals("null")) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            host.openVideo(category.videoUrl);
                                        }
                                    }, 250);
                                }
                            }
                            // Returning here skips the transaction, so categories without children
                            // add no back stack entry, even when nothing opens.
                            return;
                        }
                        RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                        transaction = ((MenuWrapperFragment)host.getTabFragment(MainActivity.menuTabIndex))
                                .getChildFragmentManager().beginTransaction();
                        // The sub-list gets the whole list plus position, not just the tapped
                        // category.
                        fragment = PodcastListFragment2.newInstance(podcasts, position);
                        TAG = PodcastListFragment2.TAG;
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, TAG);
                    } else {
                        RadioTelveniaApplication.logEvent("PODCAST_display_details");
                        // details and mediaType are read with equals and contains, so both must be
                        // non-null whenever mediaUrl is set.
                        if (category.details.equals("")) {
                            if (category.mediaType.contains("video")) {
                                playVideo(category);
                                return;
                            }
                            // The list and index are stored in PodcastDetailsFragment's static
                            // fields before audio starts, even though no details page opens on
                            // this path.
                            PodcastDetailsFragment.podcasts = podcasts;
                            PodcastDetailsFragment.position = position;
                            playAudio(category);
                            return;
                        } else if (FragmentManager.findFragment(v).getParentFragment() instanceof ContentFragment) {
                            transaction = ((ContentFragment) host.getTabFragment(MainActivity.podcastTabIndex)).getChildFragmentManager().beginTransaction();
                            fragment = PodcastDetailsFragment.newInstance(podcasts, position);
                            TAG = PodcastDetailsFragment.TAG;
                            transaction.replace(R.id.podcast_wrapper_anchor, fragment, TAG);
                        } else {
                            transaction = ((MenuWrapperFragment)host.getTabFragment(MainActivity.menuTabIndex))
                                    .getChildFragmentManager().beginTransaction();
                            fragment = PodcastDetailsFragment.newInstance(podcasts, position);
                            TAG = PodcastDetailsFragment.TAG;
                            transaction.replace(R.id.menu_wrapper_anchor, fragment, TAG);
                        }
                    }
                    // Each path that reaches here has set transaction, fragment and TAG; TAG also
                    // names the back stack entry, so Back returns to the list.
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * Replaces the list reference and redraws every row with notifyDataSetChanged, without any
     * item-level diff.
     */
    public void setItems(ArrayList<PodcastCategory> items) {
        podcasts = items;
        displayedItems.clear();
        displayedItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    public class PodcastViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;
        PodcastCategory item;

        PodcastViewHolder(View view) {
            super(view);
            itemView = view;

            // The vertical layout is chosen once per holder, at inflation: the thumbnail goes full
            // width and the row stacks vertically.
            if (MainActivity.isVerticalItemLayout()) {
                view.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                ((LinearLayout) view.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }

            thumbnailView = view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_title_textview);
            contentView = view.findViewById(R.id.podcast_content_textview);

            titleView.setTextColor(MainActivity.textColor);
            contentView.setTextColor(MainActivity.textColor);
        }

        void bind(PodcastCategory category) {
            item = category;
            String imgurl = category.imageUrl;
            // imageUrl must be non-null; when it is empty or holds the text null, fallbackImageUrl
            // is used instead.
            if (imgurl.equals("") || imgurl.equals("null")) {
                imgurl = category.fallbackImageUrl;
            }
            // When the fallback is also empty, no request is made, and a recycled row keeps the
            // image it showed last.
            if (!Objects.equals(imgurl, "")) {
                Picasso
                        .with(itemView.getContext())
                        .load(imgurl)
                        .transform(AppUtils.getImageTransformation())
                        .placeholder(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.grey_background))
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnailView);
            }

            titleView.setText(category.title);

            // description is preferred over summary, and the text is cleared otherwise so a
            // recycled row does not keep an old description.
            if (!TextUtils.isEmpty(category.description)) {
                contentView.setText(category.description);
            } else if (!TextUtils.isEmpty(category.summary)) {
                contentView.setText(category.summary);
            } else {
                contentView.setText("");
            }
        }

        /**
         * Reads item.title, so bind must have run first.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
