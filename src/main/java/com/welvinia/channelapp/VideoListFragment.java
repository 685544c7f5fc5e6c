/*
 * Shows the videos of one category, or the results of a search, fetched as XML from the server,
 * and leaves out any video the viewer's subscription marks as hidden. onCreate reads the arguments
 * and URL-encodes the query. onCreateView builds the request URL and starts DownloadXmlTask. Its
 * onPostExecute waits for the subscription check, filters the list, binds the adapter and click
 * handler, and then switches between the loading, list and empty views. Tapping a row opens the
 * player for that video.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvinia.channelapp.func.PromiseFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A fragment representing a list of Items.
 */
public class VideoListFragment extends Fragment {
    private String mLabel = "";
    private String mCategoryId = "";
    /**
     * Holds the query already URL-encoded by onCreate, ready to append to the request.
     */
    private String mSearchQuery = "";
    private boolean mFocus = false;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyLabel;

    /**
     * Application context set in onCreateView, used for the adapter and for player intents.
     */
    Context mContext;
    /**
     * Cached so the subscription lookup starts at most once per fragment instance; later calls
     * reuse the same promise.
     */
    private PromiseFuture<SubscriptionUtil.Status> hasSubscriptionPromise = null;

    private PromiseFuture<SubscriptionUtil.Status> hasSubscription() {
        if(hasSubscriptionPromise == null) hasSubscriptionPromise = SubscriptionUtil.hasSubscription();
        return hasSubscriptionPromise;
    }

    /**
     * Uses the keys onCreate reads back; a search is expressed as category id "search" together
     * with the query.
     */
    static VideoListFragment newInstance(String label, String categoryId, String searchQuery, boolean focus) {
        VideoListFragment f = new VideoListFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("categoryId", categoryId);
        args.putString("searchQuery", searchQuery);
        args.putBoolean("focus", focus);
        f.setArguments(args);
        return f;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VideoListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mLabel = args.getString("label");
            mCategoryId = args.getString("categoryId");
            mFocus = args.getBoolean("focus");
            try {
                // Form encoding turns "cat videos" into "cat+videos" and escapes characters such
                // as & and =, so the query stays one parameter value in the URL.
                mSearchQuery = URLEncoder.encode(args.getString("searchQuery"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static void visible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private enum State {LOADING, LOADED, EMPTY}

    /**
     * For each state exactly one of the progress bar, list and empty label is visible.
     */
    private void setState(State state) {
        visible(mProgressBar, state == State.LOADING);
        visible(mListView, state == State.LOADED);
        visible(mEmptyLabel, state == State.EMPTY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_list_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.videoList);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mEmptyLabel = (TextView) view.findViewById(R.id.emptyCategoryLabel);
        setState(State.LOADING);

        String url = getString(R.string.baseUrl) + "?cmd=getVideos&";
        // Search requests carry Search and AccountID; category requests carry only CategoryID.
        if(mCategoryId.equals("search"))
            url += "Search=" + mSearchQuery + "&AccountID=" + getString(R.string.accountID);
        else
            url += "CategoryID=" + mCategoryId;

        new DownloadXmlTask().execute(url);

        ((TextView) view.findViewById(R.id.categoryLabel)).setText(mLabel);
        // Assigned after execute, which works because onPostExecute runs on the main thread only
        // after this method returns.
        mContext = getActivity().getApplicationContext();
        return view;
    }

    // Downloads and parses the video XML away from the main UI thread, then
    // shows the videos visible for the current subscription in onPostExecute.
    class DownloadXmlTask extends AsyncTask<String, Void, List<Video>> {
        private DownloadXmlTask() {
        }

        @Override
        protected List<Video> doInBackground(String... urls) {
            // If the download or parse throws, this empty list is returned, and the UI later shows
            // the empty label.
            List<Video> videos = new ArrayList<Video>();
            VideoXmlParser parser = new VideoXmlParser();
            InputStream stream = null;

            try {
                stream = XmlDownloader.getStream(urls[0]);
                videos = parser.parse(stream);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // The stream is null when getStream threw; a failure while closing is only logged.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return videos;
        }
        @Override
        protected void onPostExecute(final List<Video> inputVideos) {
            // All UI work waits for the subscription result, taken from the cached promise.
            hasSubscription().then(subscription -> {
                // Keeps each video whose access for this subscription is anything other than HIDE;
                // the filtered list, not inputVideos, backs both the adapter and the click lookup,
                // so positions match.
                List<Video> videos = Util.filterList(inputVideos, video -> video.getAccess(subscription) != Video.Access.HIDE);
                mListView.setAdapter(new VideoListAdapter(mContext, videos));

                if (mFocus)
                    mListView.requestFocus();
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    /**
                     * A callback method invoked when mListView item is clicked.
                     *
                     * @param parent     The AdapterView that contains the item that was clicked.
                     * @param view       The view within the AdapterView that was clicked.
                     * @param position   The position of the view in the list.
                     * @param id         The row id of the item that was clicked.
                     */
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Video video = videos.get(position);

                        Intent intent = VideoPlayerActivity.createIntentForVideo(mContext, video, false);
                        // Nothing starts when createIntentForVideo returns null.
                        if (intent != null)
                            startActivity(intent);
                    }
                });
                // A list left empty after filtering shows the empty label, even when the server
                // did return videos.
                setState(videos.isEmpty() ? State.EMPTY : State.LOADED);
                // The lambda must return a value; null cast to Void sets the result type of the
                // chained promise.
                return (Void) null;
            });
        }
    }
}
