/*
 * Grid variant of the phone menu. It reuses all of MobileMenuFragment's row building and only
 * swaps the layout of each entry for a tile.
 */
package app.ui;

import com.telvenia.primantennafm.R;

/**
 * Menu for menuStyle 4: the sections of MobileMenuFragment as a 2-column grid of tiles.
 */
public class AlternateMenuFragment extends MobileMenuFragment {
    public static final String TAG = AlternateMenuFragment.class.getSimpleName();

    public static AlternateMenuFragment newInstance() {
        return new AlternateMenuFragment();
    }

    @Override
    protected int itemLayout() {
        return R.layout.menu_row_grid_item;
    }
}
