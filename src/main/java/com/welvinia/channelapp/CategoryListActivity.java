/*
 * Shows the channel's category list and sends each selected category to the screen that plays or
 * shows it. The list fragment calls onCategorySelected, which tests in a fixed order for a live
 * HLS stream, a web link, a scheduled live playout, login, search, an about page, and finally a
 * subcategory or video listing. When the layout has a visible videoListFrame (dual pane),
 * listings, about pages and search are swapped into that frame by replaceVideoList. Otherwise each
 * one opens its own activity, with the label and category id passed as extras. Search intents that
 * arrive through onNewIntent reuse updateVideoList, and any locale-change broadcast closes the
 * activity.
 */
package com.welvinia.channelapp;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CategoryListActivity extends FragmentActivity implements CategoryListFragment.OnCategorySelectedListener {

    /**
     * Set once in onCreate from the layout in use, and read by every routing method to choose
     * between the in-frame fragment and a separate activity.
     */
    boolean mDualPane = false;
    private BroadcastReceiver mLocaleReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_list_activity);
        LaunchActivity.setLaunched(this);

        View videoListFrame = findViewById(R.id.videoListFrame);
        // Dual pane only when the frame both exists and is visible; layout variants may leave it
        // out or hide it.
        if (videoListFrame != null && videoListFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }

        // Only warns with a centred toast; the screen still loads and the category request still
        // runs.
        if(!Connectivity.isConnected(getApplicationContext())){
            Toast t = Toast.makeText(getApplicationContext(),"", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER,0,0);
            t.setText("Internet connection not found.");
            t.show();
        }

        // The receiver is kept in a field so that onDestroy can unregister this same instance.
        registerReceiver(mLocaleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("locale", "locale changed, terminating");
                // Any locale change closes the screen rather than updating its text in place.
                finish();
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLocaleReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Only ACTION_SEARCH is handled. A query of cats becomes the label Search Results -
        // "cats", with category id "search" and the raw query passed as searchQuery.
        if(Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            updateVideoList("Search Results - \""+query+"\"", "search", query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void replaceVideoList(Fragment fragment){
        FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and INCLUSIVE clears the whole back stack, so the frame holds
        // only the new pane and Back cannot reach earlier panes.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.videoListFrame, fragment).disallowAddToBackStack().commit();
    }

    /**
     * Get link for category items html title and links from xml
     * @param category
     * @return link
     */
    private String getCategoryWebUrl(Category category) {
        // The two arrays are parallel: the value at index i belongs to the key at index i. The
        // first key equal to the category title wins, and with no match the category's own web URL
        // is used.
        String[] categoryTitleKeys = getResources().getStringArray(R.array.category_link_title_keys);
        String[] categoryTitleValues = getResources().getStringArray(R.array.category_link_title_values);
        for (int i = 0; i < categoryTitleKeys.length; i++) {
            if (categoryTitleKeys[i].equals(category.getTitle())) {
                return categoryTitleValues[i];
            }
        }
        return category.getWebUrl();
    }

    @Override
    public void onCategorySelected(Category category, boolean isFirst) {
        String hlsURL = category.getHLSUrl();
        String webUrl = getCategoryWebUrl(category);
        // Live streams started from the category list always have DVR disabled.
        final boolean ENABLE_DVR = false;
        // The order of these checks sets the priority, and an empty string means the field is
        // absent. A category with both an HLS URL and a schedule id plays the HLS URL.
        if (!hlsURL.equals("")) {
            String preroll = category.getHLSPreRoll();
            Intent intent = VideoPlayerActivity.createIntentForVideo(getApplicationContext(), new Video.Builder()
                    .id("live")
                    .title(category.getTitle())
                    .url(hlsURL)
                    .preRoll(preroll)
                    .create(), ENABLE_DVR);
            startActivity(intent);
        } else if (!webUrl.equals("")) {
            WebLinkActivity.goToLink(this, webUrl);
        } else if (category.getScheduleId() != 0) {
            Intent intent = VideoPlayerActivity.createIntentForVideo(getApplicationContext(), new Video.Builder()
                    .id("live")
                    .title(category.getTitle())
                    .livePlayoutScheduleId(category.getScheduleId())
                    .create(), ENABLE_DVR);
            startActivity(intent);
        } else if (category.getType() == Category.Type.LOGIN) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if (category.getType() == Category.Type.SEARCH) {
            // isFirst is inverted before it is passed on, so only user taps ask the search pane to
            // request a search.
            doSearch(!isFirst);
        } else if (category.getType() == Category.Type.ABOUT) {
            if (mDualPane) {
                replaceVideoList(AboutFragment.newInstance(category.getTitle(), category.getDescription()));
            } else {
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                intent.putExtra("label", category.getTitle());
                intent.putExtra("description", category.getDescription());
                startActivity(intent);
            }
        } else {
            // Any category type not matched above is treated as content: it shows its
            // subcategories if it has any, otherwise its videos with an empty search query.
            if (category.hasSubcategories()) {
                updateSubcategoryList(category.getTitle(), category.getId());
            } else {
                updateVideoList(category.getTitle(), category.getId(), "");
            }
        }
    }

    private void doSearch(boolean isNeedRequestSearch) {
        // When the system search UI starts (returns true) nothing else happens. The app's own
        // search pane or activity is used only when the system declines.
        if (onSearchRequested()) {
            // Let Android handle the search for us
        } else if (mDualPane) {
            replaceVideoList(SearchFragment.newInstance(isNeedRequestSearch));
        } else {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, SearchActivity.class);
            startActivity(intent);
        }
    }

    public void updateVideoList(String label, String categoryId, String searchQuery) {
        if (mDualPane) {
            replaceVideoList(VideoListFragment.newInstance(label, categoryId, searchQuery, false));
        } else {
            Intent intent = new Intent();
            intent.setClass(this, VideoListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("searchQuery", searchQuery);
            startActivity(intent);
        }
    }

    public void updateSubcategoryList(String label, String categoryId) {
        if (mDualPane) {
            replaceVideoList(SubcategoryListFragment.newInstance(label, categoryId, false));
        } else {
            Intent intent = new Intent();
            intent.setClass(this, SubcategoryListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", categoryId);
            startActivity(intent);
        }
    }
}
