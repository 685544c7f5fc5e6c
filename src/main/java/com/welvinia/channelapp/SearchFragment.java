/*
 * Search form that enables its button only while the query is non-empty. On submit it hides the
 * keyboard and sends an ACTION_SEARCH intent carrying the query to CategoryListActivity.
 * newInstance stores a focus flag in the arguments, onCreate reads it back, and onResume uses it
 * once to focus the field and open the soft keyboard. Every text change recomputes the button's
 * enabled state through canSearch.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fragment for the search form.
 */
public class SearchFragment extends Fragment {
    private boolean mFocus = false;
    private EditText mSearchQuery;
    private Button mSearchButton;

    public static SearchFragment newInstance(boolean focusQuery) {
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putBoolean("mFocus", focusQuery);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mFocus = args.getBoolean("mFocus", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View popupView = inflater.inflate(R.layout.search_fragment, container, false);
        mSearchButton = (Button) popupView.findViewById(R.id.searchButton);
        mSearchQuery = (EditText) popupView.findViewById(R.id.searchQuery);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions, or for an empty query, leaves the key to the
                // editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && canSearch()) {
                    doSearch();
                    return true;
                }
                return false;
            }

        });
        mSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                syncState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The text watcher fires only on later edits, so this first call is needed to start with
        // the button disabled when the field is empty.
        syncState();

        return popupView;
    }

    /**
     * Can a search be done based on the current data?
     *
     * @return true if a search can be done.
     */
    private boolean canSearch() {
        // Only a fully empty field blocks searching; text made only of spaces still counts as
        // searchable.
        return !"".equals(mSearchQuery.getText().toString());
    }

    /**
     * Make button clickable or not.
     */
    private void syncState() {
        mSearchButton.setEnabled(canSearch());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFocus) {
            mSearchQuery.setFocusableInTouchMode(true);
            if (mSearchQuery.requestFocus()) {
                // The keyboard request is posted to the view's queue instead of being made
                // directly, so it runs after this resume pass has finished.
                mSearchQuery.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(mSearchQuery, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
            // Clearing the flag keeps later resumes, such as coming back from the results screen,
            // from refocusing the field and reopening the keyboard.
            mFocus = false;
        }
    }

    /**
     * Do the actual search.
     */
    private void doSearch() {
        // The click listener calls this without checking, so the check here stops a search with an
        // empty query on either path.
        if (!canSearch()) {
            return;
        }

        // Close the keyboard
        KeyboardUtil.hideKeyboardFrom(this);

        Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
        searchIntent.setComponent(new ComponentName(getActivity(), CategoryListActivity.class));
        searchIntent.putExtra(SearchManager.QUERY, mSearchQuery.getText().toString());
        startActivity(searchIntent);
    }
}
