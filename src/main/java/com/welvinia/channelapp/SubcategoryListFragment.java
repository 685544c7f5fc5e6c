/*
 * Shows the child categories of one category, fetched as XML from the server, and turns a tap on a
 * row into playback, a web link, search, an about page, a deeper category list or a video list.
 * onCreate reads the label, category id and focus flag that newInstance stored. onCreateView
 * starts a DownloadXmlTask, whose onPostExecute binds the list and installs the click handler.
 * onActivityCreated decides mDualPane. In dual-pane layouts new content replaces the fragment in
 * videoListFrame; otherwise a separate activity is started with the same values as extras.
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
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A fragment representing a list of Items.
 */
public class SubcategoryListFragment extends Fragment {
    /**
     * Defaults used when the fragment has no arguments; onCreate overwrites label, category id and
     * focus from the bundle built by newInstance.
     */
    private String mLabel = "";
    private String mCategoryId = "";
    private boolean mFocus = false;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * True only when the host layout has a visible videoListFrame, as decided in
     * onActivityCreated; it chooses between fragment transactions and starting activities.
     */
    private boolean mDualPane = false;

    /**
     * Application context captured in onCreateView, used for the adapter and for building intents.
     */
    private Context mContext;
    /**
     * Stores the three values under the keys onCreate reads back, so they are restored when the
     * fragment manager recreates the fragment with the empty constructor.
     */
    static SubcategoryListFragment newInstance(String label, String categoryId, boolean focus) {
        SubcategoryListFragment f = new SubcategoryListFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("categoryId", categoryId);
        args.putBoolean("focus", focus);
        f.setArguments(args);
        return f;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SubcategoryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mLabel = args.getString("label");
            mCategoryId = args.getString("categoryId");
            mFocus = args.getBoolean("focus");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows exactly one of the spinner and the list: true hides the list behind the spinner, false
     * reverses it once data is bound.
     */
    private void setLoading(boolean loading) {
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_list_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.videoList);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The spinner stays until onPostExecute calls setLoading(false), which also happens when
        // the download fails and an empty list is bound.
        setLoading(true);

        // For category id 12 the request is the base URL followed by
        // ?cmd=getCategories&AccountID=<account>&CategoryID=12, with base and account taken from
        // string resources.
        String url = getString(R.string.baseUrl) + "?cmd=getCategories&AccountID=" + getString(R.string.accountID) + "&CategoryID=" + mCategoryId;
        new DownloadXmlTask().execute(url);

        ((TextView) view.findViewById(R.id.categoryLabel)).setText(mLabel);
        // Assigned after the task starts, which works because onPostExecute is delivered on the
        // main thread and cannot run until this method has returned.
        mContext = getActivity().getApplicationContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The frame is looked up in the activity's layout, so it exists only where the video list
        // sits beside this one; a frame that is present but not visible still counts as single
        // pane.
        View videoListFrame = getActivity().findViewById(R.id.videoListFrame);
        if (videoListFrame != null && videoListFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }
    }

    /**
     * In dual pane a new VideoListFragment with an empty search query and focus set replaces
     * videoListFrame and is put on the back stack, so Back restores the previous pane; in single
     * pane VideoListActivity gets the same values as extras.
     */
    public void updateVideoList(String label, String categoryId) {

        if (mDualPane) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            VideoListFragment videoList = VideoListFragment.newInstance(label, categoryId, "", true);
            ft.replace(R.id.videoListFrame, videoList);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, VideoListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("searchQuery", "");
            startActivity(intent);
        }
    }

    // Downloads and parses the category XML away from the main UI thread, then
    // shows the resulting categories in the list in onPostExecute.
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Category>> {
        @Override
        protected List<Category> doInBackground(String... urls) {
            // If getStream or parse throws, this empty list is what gets returned, so
            // onPostExecute always receives a list.
            List<Category> categories = new ArrayList<Category>();
            CategoryXmlParser parser = new CategoryXmlParser();
            InputStream stream = null;

            try {
                stream = XmlDownloader.getStream(urls[0]);
                categories = parser.parse(stream);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // The stream is null when getStream itself threw, so only an opened stream is
                // closed; a failure while closing is only logged.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return categories;
        }
        @Override
        protected void onPostExecute(final List<Category> subcategories) {
            // The same subscategories list backs the adapter and the click handler's position
            // lookup, so rows and lookups stay aligned.
            mListView.setAdapter(new SubcategoryListAdapter(mContext, subcategories));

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

                    // The first matching action wins, in this order: HLS URL, web link, nonzero
                    // schedule id, SEARCH type, ABOUT type, has subcategories, else the video
                    // list. For example, a category with both a web URL and subcategories opens
                    // the link.
                    Category category = subcategories.get(position);
                    String  hlsURL    = category.getHLSUrl();
                    String  weblink   = category.getWebUrl();

                    if(!hlsURL.equals("")) {
                        String hlsPreRoll = category.getHLSPreRoll();

                        startActivity(VideoPlayerActivity.createIntentForVideo(mContext, new Video.Builder()
                                .id("live")
                                .title(category.getTitle())
                                .url(hlsURL)
                                .preRoll(hlsPreRoll)
                                .create(), false));

                    } else if (!weblink.equals("")) {
                        WebLinkActivity.goToLink(getActivity(), weblink);
                    } else if (category.getScheduleId() != 0) {
                            // With no stream URL, a nonzero schedule id builds the live video from
                            // the schedule instead of from a URL.
                            startActivity(VideoPlayerActivity.createIntentForVideo(mContext, new Video.Builder()
                                    .id("live")
                                    .title(category.getTitle())
                                    .livePlayoutScheduleId(category.getScheduleId())
                                    .create(), false));

                    } else if (category.getType() == Category.Type.SEARCH) {
                        getActivity().onSearchRequested();
                    } else if (category.getType() == Category.Type.ABOUT) {
                        if (mDualPane) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // Unlike the list replacements, this transaction is not added to the
                            // back stack, so Back does not return to the previous pane content.
                            ft.replace(R.id.videoListFrame, AboutFragment.newInstance(category.getTitle(), category.getDescription()));
                            ft.commit();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(mContext, AboutActivity.class);
                            intent.putExtra("label", category.getTitle());
                            intent.putExtra("description", category.getDescription());
                            startActivity(intent);
                        }
                    } else if (category.hasSubcategories()) {
                        // Goes one level deeper with this category's id, either in the right pane
                        // or in a new SubcategoryListActivity.
                        updateSubcategoryList(category.getTitle(), category.getId());
                    } else {
                        updateVideoList(category.getTitle(), category.getId());
                    }
                }
            });
            setLoading(false);
        }
    }

    /**
     * Works like updateVideoList but opens another list of this kind with focus set; in single
     * pane SubcategoryListActivity receives only the label and category id.
     */
    public void updateSubcategoryList(String label, String categoryId) {
        if (mDualPane) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            SubcategoryListFragment subcategoryList = SubcategoryListFragment.newInstance(label, categoryId, true);
            ft.replace(R.id.videoListFrame, subcategoryList);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, SubcategoryListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", categoryId);
            startActivity(intent);
        }
    }
}
