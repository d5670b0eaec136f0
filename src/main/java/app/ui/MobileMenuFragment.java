/*
 * Builds the phone menu by first letting MenuFragment create and configure its cards, then copying
 * each visible card's icon and label into a list row. The cards decide everything: their
 * visibility decides which rows appear, and each row forwards its tap to the card's own click
 * handler, so navigation stays in MenuFragment. Subclasses change only the row layout, through
 * itemLayout.
 */
package app.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;

import util.AppUtils;

/**
 * Phone menu: MenuFragment's sections, targets and single-section auto-open, shown as one row per
 * visible card of MenuFragment. A row tap is that card's tap.
 */
public class MobileMenuFragment extends MenuFragment {
    public static final String TAG = MobileMenuFragment.class.getSimpleName();

    public static MobileMenuFragment newInstance() {
        return new MobileMenuFragment();
    }

    /** Layout of one menu entry; the grid menu uses its own. */
    protected int itemLayout() {
        return R.layout.menu_row_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view this returns is not used. The call is still needed because it sets up the card
        // fields that the loop below reads.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mobile_menu, container, false);
        ViewGroup list = view.findViewById(R.id.mobile_menu_items_layout);
        // The order of this array is the order of the rows in the menu.
        for (CardView card : new CardView[]{channelsCard, lastSongsCard, planningCard, newsCard, podcastCard,
                htmlCard, videoPodcastCard, jsonFeed1Card, jsonFeed2Card}) {
            // Hidden cards are skipped, so a section turned off in MenuFragment gets no row.
            if (card.getVisibility() != View.VISIBLE) {
                continue;
            }
            // The card's layout holds its icon, then its label
            ViewGroup cardLayout = (ViewGroup) card.getChildAt(0);
            // Every itemLayout must contain menu_row_layout, menu_row_imageview and
            // menu_row_textview, because every variant is filled the same way.
            View item = inflater.inflate(itemLayout(), list, false);
            item.findViewById(R.id.menu_row_layout).setBackground(AppUtils.getMenuItemBackground());
            AppCompatImageView imageView = item.findViewById(R.id.menu_row_imageview);
            imageView.setImageDrawable(((AppCompatImageView) cardLayout.getChildAt(0)).getDrawable());
            // The copied icon is tinted with menuForegroundColor, whatever colour it had on the
            // card.
            imageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
            AppCompatTextView textView = item.findViewById(R.id.menu_row_textview);
            textView.setText(((AppCompatTextView) cardLayout.getChildAt(1)).getText());
            textView.setTextColor(MainActivity.menuForegroundColor);
            item.setOnClickListener(v -> card.performClick());
            list.addView(item);
        }
        return view;
    }
}
