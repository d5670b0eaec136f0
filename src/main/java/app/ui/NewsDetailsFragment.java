/*
 * Shows one news item in detail. The factory packs the item, a source tag and a list type into
 * arguments, and onCreate reads them back. onCreateView then fills the card with a cover image, a
 * date line, the title, a cleaned description and a share button. For lists of type "event" the
 * date line shows the item's event date as given; for other lists it shows the publication date
 * rewritten by formatDate. The host activity must implement RadioXdevelInterface, and the
 * activity's back button is shown while this fragment is resumed and hidden when it pauses.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import callback.RadioXdevelInterface;
import model.NewsItem;
import app.ui.list.ImageUtils;
import util.AppUtils;
import text.HtmlUtils;

@SuppressWarnings("all")
public class NewsDetailsFragment extends Fragment {
    public static final String TAG = NewsDetailsFragment.class.getSimpleName();

    private int mode;
    private String sourceTag;
    private String listType;
    private RadioXdevelInterface callback;
    private NewsItem newsItem;

    View rootView;
    CardView cardView;
    ImageView coverImage;
    ImageView shareButton;
    TextView dateView;
    TextView titleView;
    TextView descriptionView;
    ImageView playButton;
    TextView darkLayer;

    /**
     * Parses an RSS-style publication date and rewrites it as a long weekday, day, month and year
     * form. On a ParseException the input string is kept unchanged and only passed through
     * HtmlUtils.normalize.
     */
    private String formatDate(String dateTime) {
        String pattern = "EEE, dd MMM yyyy HH:mm:ss ";
        // Zone names need pattern letter z and numeric offsets need Z: a string ending in
        // "10:00:00 GMT" takes the first branch, one ending in "10:00:00 +0100" takes the second.
        // Any zone name other than these two goes to the Z branch, where a failed parse leaves the
        // raw string.
        if (dateTime.contains("GMT") || dateTime.contains("PDT")) {
            pattern += "z";
        } else {
            pattern += "Z";
        }
        // Locale.US lets English day and month abbreviations in the feed parse whatever the device
        // language is.
        DateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        try {
            Date date = formatter.parse(dateTime);
            // No locale is passed here, so the output day and month names follow the device's
            // default locale.
            SimpleDateFormat newFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
            dateTime = newFormat.format(date);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        return HtmlUtils.normalize(dateTime);
    }

    // Construct
    public NewsDetailsFragment() {
        // Empty constructor required for fragment subclasses
    }

    // New instance of the Fragment with the input parameters.
    public static NewsDetailsFragment newInstance(NewsItem newsItem, String sourceTag, String listType) {
        NewsDetailsFragment fragment = new NewsDetailsFragment();
        Bundle args = new Bundle();
        // The keys param1, param3 and param4 match what onCreate reads; no param2 is stored.
        args.putSerializable("param1", newsItem);
        args.putString("param3", sourceTag);
        args.putString("param4", listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback interface fails at attach time rather than
        // later on first use.
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            newsItem = (NewsItem) getArguments().getSerializable("param1");
            // newInstance stores no param2, so mode takes Bundle.getInt's default of 0.
            mode = getArguments().getInt("param2");
            sourceTag = getArguments().getString("param3");
            listType = getArguments().getString("param4");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news_details, container, false);

        // Cover image
        coverImage = rootView.findViewById(R.id.news_details_cover_imageview);

        // Share button
        shareButton = rootView.findViewById(R.id.news_details_share_imageview);

        // Date view
        dateView = rootView.findViewById(R.id.news_details_date_textview);

        // Title view
        titleView = rootView.findViewById(R.id.news_details_title_textview);

        // Description view
        descriptionView = rootView.findViewById(R.id.news_details_description_textview);

        // play button symbol
        playButton = rootView.findViewById(R.id.news_details_play_button);

        // darken layer over the image cover
        darkLayer = rootView.findViewById(R.id.news_details_dark_layer);

        cardView = rootView.findViewById(R.id.news_details_cardview);
        // On tablets the card is 45% of the screen width with a 16:9 height. An 800 dp wide screen
        // gives 360 dp by (int)202.5 = 202 dp, and each value is then converted to pixels.
        if (MainActivity.isTablet()) {
            cardView.getLayoutParams().width = AppUtils.dpToPx(getContext(), (int)(RadioTelveniaApplication.getScreenWidthDp() * 0.45));
            cardView.getLayoutParams().height = AppUtils.dpToPx(getContext(), (int)(RadioTelveniaApplication.getScreenWidthDp() * 0.45 * 0.5625));
        }

        // Cover image
        Bitmap fallBackBitmap = RadioTelveniaApplication.getInstance().getCoverBitmap();
        // The cover bitmap is preferred; the logo is used when no cover bitmap is available.
        if (fallBackBitmap == null) {
            fallBackBitmap = RadioTelveniaApplication.getInstance().getLogoBitmap();
        }

        BitmapDrawable fallBackImage = new BitmapDrawable(getResources(), fallBackBitmap);
        // Glide shows fallBackImage in place of the cover when loading this URL fails.
        String url = ImageUtils.getImageUrl(newsItem);

        Glide.with(RadioTelveniaApplication.getAppContext())
                                .load(url)
                                .error(fallBackImage)
                                .into(coverImage);

        // Date view
        if (newsItem.pubDate != null) {
            // Sets the date whenever pubDate exists; the branch below then decides what is finally
            // shown or hidden.
            dateView.setText(formatDate(newsItem.pubDate));
        }
        // listType must be non-null here. An empty or missing date hides the row with GONE, so it
        // takes no space.
        if (!listType.equals("event")) {
            if (!TextUtils.isEmpty(newsItem.pubDate)) {
                // Date view
                dateView.setText(formatDate(newsItem.pubDate));
            } else {
                dateView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(newsItem.eventDate)) {
                dateView.setText(newsItem.eventDate);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        // Title view
        titleView.setText(newsItem.title);
        // The title color comes from a static value on MainActivity.
        titleView.setTextColor(MainActivity.titleColor);

        // share button
        shareButton.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);

        // Description view
        String description = newsItem.description.replaceAll("\\n\\n\\uFFFC", "");
        // The line above removes U+FFFC object replacement characters that follow two newlines.
        // These steps remove any remaining U+FFFC, first through a regex escape and then through
        // the literal character, and trim the ends. newsItem.description must be non-null.
        description = description.replaceAll("\\uFFFC", "");
        description = description.replaceAll("\uFFFC", "");
        description = description.trim();
        descriptionView.setText(description);

        // The share button appears only for items with a non-empty link. INVISIBLE keeps the
        // button's space in the layout.
        if (newsItem != null && newsItem.link != null && !newsItem.link.equals("")) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("all")
                @Override
                public void onClick(View view) {
                    StringBuilder shareMessageBuilder = new StringBuilder();
                    // The message is the track name PlaybackFragment currently holds, then a
                    // newline and the item link. With no track name it is just a newline and the
                    // link.
                    String trackName = PlaybackFragment.currentTrackName;
                    if (trackName != null) {
                        shareMessageBuilder.append(trackName);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageBuilder.toString()
                            + "\n" + newsItem.link);
                    // A chooser lets the user pick the target app each time.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_msg)));
                }
            });
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the activity's shared back button; onResume shows it again when this fragment
        // returns to the front.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
    }

} // NewsDetailsFragment.java
