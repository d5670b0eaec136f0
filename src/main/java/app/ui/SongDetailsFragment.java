/*
 * Shows the details of one song: cover image, artist, title and optional rows for album, label,
 * movements, performers, chart position and radio date. The SongInfo and a refresh flag arrive
 * through the arguments bundle, and onResume either renders that SongInfo directly or first asks
 * the server for fresh details through a JSON request. The response listener swaps in the parsed
 * SongInfo and redraws, while the error listener redraws what is already held and retries, with
 * requestCount capping how many requests go out. View fields are filled only in onCreateView, so
 * updateViews relies on running after it, as onResume does.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import callback.RadioInterface;

import model.SongInfo;


import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;
import util.RemoteConfig;

public class SongDetailsFragment extends Fragment
{

    public static final String TAG = SongDetailsFragment.class.getSimpleName();

    /**
     * Set from the arguments and replaced by each successfully parsed server response; while null,
     * updateViews draws nothing.
     */
    private SongInfo songInfo;
    private RadioInterface listener;
    View rootView;
    /**
     * When true, onResume fetches from the server instead of rendering the passed SongInfo
     * straight away.
     */
    private boolean refreshOnResume;

// ui componets
    LinearLayout albumContainer;
    LinearLayout labelContainer;
    LinearLayout movementsContainer;
    LinearLayout performersContainer;
    LinearLayout positionContainer;
    LinearLayout radioDateContainer;

    AppCompatImageView bgImageView;
    AppCompatTextView artistTextView;
    AppCompatTextView titleTextView;
    AppCompatTextView albumTextView;
    AppCompatTextView labelTextView;
    AppCompatTextView movementsTextView;
    AppCompatTextView performersTextView;
    AppCompatTextView positionTextView;
    AppCompatTextView radioDateTextView;
    /**
     * Shown whenever a radio date or a chart position is present; hidden only when both are
     * missing.
     */
    AppCompatTextView yearTextView;

    public SongDetailsFragment()
    {  }

    /**
     * The SongInfo goes in as a Serializable under "param1" and the flag under "param2", the same
     * keys onCreate reads back. putBoolean takes a primitive, so a null refreshOnResume throws
     * NullPointerException while unboxing.
     */
    public static SongDetailsFragment newInstance(SongInfo songInfo, Boolean refreshOnResume)
    {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", songInfo);
        args.putBoolean("param2", refreshOnResume);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDate(String dateString)
    {
        String formattedDate = dateString;
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try
        {
            Date date = dateFormatter.parse(dateString);
            formattedDate = new SimpleDateFormat("dd MMMM yyyy").format(date);
        }
        catch (ParseException pe)
        {  pe.printStackTrace();  }

        return formattedDate;
    }

    private String valueOrNa(String value)
    {
        // Null, the empty string and the literal text "null" all become "n/a"; updateViews
        // compares against that same placeholder to decide what to hide, so the two must stay in
        // step.
        if (value == null || value.equals("") || value.equals("null"))
        {
            return "n/a";
        }
        return  value;
    }

    // update user interface with the current song info
    private void updateViews()
    {
        if (this.songInfo == null) { return; }

        // An empty cover URL skips loading and leaves whatever image the view already shows.
        if (!this.songInfo.coverUrl.equals(""))
        {
            try
            {
                // Picasso loads into the background view asynchronously with the shared
                // transformation from AppUtils; a blank path such as spaces passes the check above
                // but makes Picasso throw IllegalArgumentException, which is only logged.
                Picasso.with(this.getContext())
                        .load(this.songInfo.coverUrl)
                        .transform(AppUtils.getImageTransformation())
                        .into(bgImageView);
            }
            catch (IllegalArgumentException iae)
            {
               Log.e(TAG, iae.toString());
            }
        }

        // Each optional row is hidden when its value becomes "n/a", so no row shows just the
        // placeholder.
        albumContainer.setVisibility(valueOrNa(this.songInfo.album).equals("n/a") ? View.GONE : View.VISIBLE);
        labelContainer.setVisibility(valueOrNa(this.songInfo.label).equals("n/a") ? View.GONE : View.VISIBLE);
        movementsContainer.setVisibility(valueOrNa(this.songInfo.movements).equals("n/a") ? View.GONE : View.VISIBLE);
        performersContainer.setVisibility(valueOrNa(this.songInfo.performers).equals("n/a") ? View.GONE : View.VISIBLE);
        positionContainer.setVisibility(valueOrNa(this.songInfo.position).equals("n/a") ? View.GONE : View.VISIBLE);
        radioDateContainer.setVisibility(valueOrNa(this.songInfo.radioDate).equals("n/a") ? View.GONE : View.VISIBLE);

        yearTextView.setVisibility(valueOrNa(this.songInfo.radioDate).equals("n/a")
                && valueOrNa(this.songInfo.position).equals("n/a") ? View.GONE : View.VISIBLE);

        artistTextView.setText(valueOrNa(this.songInfo.artist));
        titleTextView.setText(valueOrNa(this.songInfo.title));
        albumTextView.setText(valueOrNa(this.songInfo.album));
        labelTextView.setText(valueOrNa(this.songInfo.label));
        movementsTextView.setText(valueOrNa(this.songInfo.movements));
        performersTextView.setText(valueOrNa(this.songInfo.performers));

        String pos = valueOrNa(this.songInfo.position);
        // A present position gains a leading hash, so "5" is shown as "#5"; the placeholder is
        // shown as is.
        String position = !pos.equals("n/a") ? "#" + pos : pos;
        positionTextView.setText(position);

        String date = valueOrNa(this.songInfo.radioDate);
        // Only a real value reaches formatDate, so the placeholder is never handed to the date
        // parser.
        String radioDate = !date.equals("n/a") ? formatDate(date) : date;
        radioDateTextView.setText(valueOrNa(radioDate));
    }

// request song details from server for the given artist and title
    private void requestSongInfo(String artist, String title)
    {
        // The URL is built and logged even when the cap below then stops the request.
        String serverUrl = RemoteConfig.getSongInfoUrl(artist, title, "");
        Log.d(TAG, "buildUrlSongInfo " + serverUrl);

        // the error listener retries, so at most two requests are sent
        if (requestCount++ > 1)
        {
            return;
        }

        RadioTelveniaApplication.requestJson(serverUrl,
                                                 responseListener,
                                                 errorListener);
    }

    // listens for server data after the song info request
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            try
            {
                // A null result keeps the current SongInfo but the views are still redrawn; a
                // parse or null failure is only logged, leaving the views as last drawn.
                SongInfo songInfo = SongInfo.fromJson(response, false);
                if (songInfo != null)
                {
                    SongDetailsFragment.this.songInfo = songInfo;
                }
                updateViews();
            }
            catch (NullPointerException | JSONException npe)
            {
                Log.e(TAG, npe.toString());
            }
        }
    };

    // listens for failed requests to server for song related info
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            try
            {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                // Redrawing first means a failed refresh still shows the SongInfo passed in the
                // arguments.
                updateViews();
                // The retry reuses the held artist and title and passes through the same cap, so
                // the retries end once two requests have gone out; a null songInfo throws
                // NullPointerException here, which the catch below logs.
                requestSongInfo(SongDetailsFragment.this.songInfo.artist, SongDetailsFragment.this.songInfo.title);
            }
            catch (NullPointerException | IllegalStateException npe)
            {
                // getString throws IllegalStateException once the fragment is detached; nothing
                // is shown or retried then.
                Log.e(TAG, npe.toString());
            }
        }
    };

    /**
     * Counts every call to requestSongInfo, refused ones included, and is never reset, so the
     * two-request cap spans the fragment's whole life, later resumes too.
     */
    int requestCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            songInfo = (SongInfo) getArguments().getSerializable("param1");
            // getBoolean yields false when the key is absent, so a missing flag means render
            // without fetching.
            refreshOnResume = getArguments().getBoolean("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // A layout missing any of the ids below leaves that field null, and updateViews then
        // throws when it touches it.
        rootView = inflater.inflate(R.layout.fragment_song_details, container, false);

        albumContainer = rootView.findViewById(R.id.album_container);
        labelContainer = rootView.findViewById(R.id.label_container);
        movementsContainer = rootView.findViewById(R.id.movimenti_container);
        performersContainer = rootView.findViewById(R.id.performers_container);
        positionContainer = rootView.findViewById(R.id.position_container);
        radioDateContainer = rootView.findViewById(R.id.radiodate_container);

        bgImageView = rootView.findViewById(R.id.song_details_bg_image_view);

        artistTextView = rootView.findViewById(R.id.song_details_artist_text_view);

        titleTextView = rootView.findViewById(R.id.song_details_title_text_view);

        albumTextView = rootView.findViewById(R.id.song_details_album_text_view);

        labelTextView = rootView.findViewById(R.id.song_details_label_text_view);

        movementsTextView = rootView.findViewById(R.id.song_details_movimenti_text_view);

        performersTextView = rootView.findViewById(R.id.song_details_performers_text_view);

        positionTextView = rootView.findViewById(R.id.song_details_position_text_view);

        radioDateTextView = rootView.findViewById(R.id.song_details_radiodate_text_view);

        yearTextView = rootView.findViewById(R.id.byearone_textview);

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof RadioInterface)
        {
            // Attaching to a host that does not implement RadioInterface fails with a
            // RuntimeException.
            listener = (RadioInterface) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
         listener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
          if (refreshOnResume)
          {
              // This path draws nothing itself: the views are filled by the response or error
              // listener, and once the request cap is reached neither runs.
              this.requestSongInfo(this.songInfo.artist, this.songInfo.title);
          }
          else
          {
              updateViews();
          }
    }
}
