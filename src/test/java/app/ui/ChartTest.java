/*
 * Robolectric tests for the chart tab: each starts the app, taps the chart tab and reads the chart
 * screen hosted under its wrapper anchor. Chart rows load over HTTP from a local test server, so
 * the assertions wait up to five seconds for them.
 */
package app.ui;

import static app.ui.MediaTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Station;

/** The chart tab of the config's "chart" section. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static View openChart() throws Exception {
        MainActivity activity = Station.startApp();
        openTab(activity, MainActivity.chartTabIndex);
        // The chart is a child fragment of the tab's fragment, not of the activity.
        Fragment chart = activity.getTabFragment(MainActivity.chartTabIndex).getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
        assertTrue(chart instanceof ChartFragment);
        return chart.getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chartTabListsRankedSongs() throws Exception {
        View root = openChart();
        ViewGroup rows = root.findViewById(R.id.chart_songs_layout);
        // Three ranked rows: titles carry a "1." to "3." rank prefix, while the artist line has
        // none.
        assertTrue(Station.waitFor(() -> rows.getChildCount() == 3, 5000));
        assertEquals("1. Slow Tide", text(rows.getChildAt(0), R.id.favorite_song_title_textview));
        assertEquals("Lina Morel", text(rows.getChildAt(0), R.id.favorite_song_artist_textview));
        assertEquals("3. Harbour Lights", text(rows.getChildAt(2), R.id.favorite_song_title_textview));
        // The error text stays hidden when the feed has loaded.
        assertEquals(View.GONE, root.findViewById(R.id.chart_error_textview).getVisibility());
    }

    @Test
    public void unreachableChartShowsErrorText() throws Exception {
        // Changed before openChart starts the app, so the chart screen requests a path the server
        // does not serve.
        RadioTelveniaApplication.getConfig().getSection("chart").url = "http://127.0.0.1:8765/missing-chart.json";
        View error = openChart().findViewById(R.id.chart_error_textview);
        assertTrue(Station.waitFor(() -> error.getVisibility() == View.VISIBLE, 5000));
    }
}
