/*
 * Shows the channel's categories in a single-choice list and reports taps to the hosting activity,
 * which must implement OnCategorySelectedListener. loadCategories downloads and parses the
 * category XML in a background task, then chains its steps in order. It may append a login entry
 * for non-subscribers, then may insert a Search entry at the top when settings enable it and the
 * feed has none, and finally binds the adapter. In dual pane, if the detail frame is still empty,
 * it auto-selects the first browsable category. mPriorSelection remembers the last non-search row
 * so that tapping Search does not move the highlight.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CategoryListFragment extends Fragment {
    OnCategorySelectedListener mListener;
    ListView mListView;

    private boolean mDualPane = false;

    /**
     * -1 means no content row has been selected yet.
     */
    int mPriorSelection = -1;

    public interface OnCategorySelectedListener {
        /**
         * Callback for when a category has been selected.
         */
        public void onCategorySelected(Category cat, boolean isFirst);
    }

    public CategoryListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_list_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.categoryList);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Loading starts before the view is returned; the final step binds to mListView, which is
        // assigned just above.
        loadCategories();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same visibility test as the activity to detect the dual-pane layout.
        View videoListFrame = getActivity().findViewById(R.id.videoListFrame);
        if (videoListFrame != null && videoListFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, with a message naming the
        // activity.
        try {
            mListener = (OnCategorySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
        }
    }

    public void loadCategories() {
        // The request URL is the baseUrl string resource followed by the getCategories command and
        // the account id.
        final String path = "?cmd=getCategories&AccountID=" + getString(R.string.accountID);
        final String categoryURL = getString(R.string.baseUrl) + path;

        PromiseFuture.<List<Category>>asyncTask(() -> {
            InputStream stream = null;
            List<Category> categories = new ArrayList<Category>();
            CategoryXmlParser categoryParser = new CategoryXmlParser();

            // A download or parse failure is only logged. The step then yields the empty list
            // created above and the rest of the chain still runs.
            try {
                stream = XmlDownloader.getStream(categoryURL);
                categories = categoryParser.parse(stream);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return categories;
        }).thenAwait(categories -> {
            String explicitLoginLabel = getString(R.string.explicitLoginLabel);
            // An empty explicitLoginLabel resource turns the login entry off and skips the
            // subscription check entirely.
            if (explicitLoginLabel.isEmpty()) {
                return SimplePromiseFuture.resolve(categories);
            }

            return SubscriptionUtil.hasSubscription().then(status -> {
                if (status == SubscriptionUtil.Status.SUBSCRIBED) {
                    return categories;
                }

                // The login entry is appended at the end, and only when the status is anything
                // other than SUBSCRIBED.
                categories.add(new Category.Builder()
                    .title(explicitLoginLabel)
                    .type(Category.Type.LOGIN)
                    .create()
                );

                return categories;
            });
        }).thenAwait(categories -> {
            // If the feed already has a search category, the channel settings are not fetched at
            // all.
            if (Util.some(categories, category -> category.getType() == Category.Type.SEARCH)) {
                return SimplePromiseFuture.resolve(categories);
            }

            return ChannelApplication.getChannelSettings().then(settings -> {
                if (settings.isSearchEnabled()) {
                    // Inserted at index 0 so that Search is always the first row.
                    categories.add(0, new Category.Builder()
                        .title("Search")
                        .type(Category.Type.SEARCH)
                        .create()
                    );
                }

                return categories;
            });
        }).then(categories -> {
            mListView.setAdapter(new CategoryListAdapter(getActivity(), categories));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // A tap on Search unchecks that row and re-checks the previous content row, so
                    // the highlight stays on what the detail pane shows. Any other tap becomes the
                    // new prior selection.
                    if (categories.get(position).getType() == Category.Type.SEARCH) {
                        mListView.setItemChecked(position, false);
                        if (mPriorSelection != -1) {
                            mListView.setItemChecked(mPriorSelection, true);
                        }
                    } else {
                        mPriorSelection = position;
                    }

                    mListener.onCategorySelected(categories.get(position), false);
                }
            });

            if (mDualPane) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Fragment videoList = activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
                    // Auto-selection happens only while the frame is empty. For the list [Search,
                    // Live with an HLS URL, Movies], it checks and opens Movies at index 2,
                    // passing isFirst true.
                    if (videoList == null) {
                        for (int i = 0; i < categories.size(); i++) {
                            Category c = categories.get(i);
                            if (c.getType() != Category.Type.SEARCH
                                && c.getHLSUrl().equals("") && c.getScheduleId() == 0) {
                                mListView.setItemChecked(i, true);
                                mPriorSelection = i;
                                mListener.onCategorySelected(c, true);
                                break;
                            }
                        }
                    }
                }
            }
            // then needs a return value, so the last step returns a null Void.
            return (Void) null;
        });
    }
}
