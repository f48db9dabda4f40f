/*
 * Supplies a list layout as the content of the base fragment and adds a loading state.
 * switchUIState toggles a progress bar and the list, then hands every state but LOADING to the
 * base class. The adapter can be set before or after the view exists: it is kept in a field and
 * attached once the list view is found.
 */
package com.vallavio.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.vallavio.R;
import com.vallavio.ui.model.UIState;

/**
 * Base list fragment responsible to switch {@link com.vallavio.ui.model.UIState}s.
 */
public abstract class BaseListFragment extends BaseFragment {
    private ListView mListView;
    private ListAdapter mListAdapter;
    private ProgressBar mProgressBar;

    @Override
    public View getContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.fragment_base_list, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ids are looked up in the whole fragment view, which holds the content layout added
        // in onCreateView.
        mListView = (ListView) view.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Attaches an adapter that was set before the view was created.
        if (mListAdapter != null) {
            mListView.setAdapter(mListAdapter);
        }
    }

    @Override
    protected void switchUIState(UIState uiState, String errorText) {
        mProgressBar.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        // LOADING shows only the progress bar and skips the base class, so the content root and
        // error text keep their previous visibility.
        switch (uiState) {
            case LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case SHOW_CONTENT:
                // Falls through to the default branch, so the base class also shows the content
                // root.
                mListView.setVisibility(View.VISIBLE);
            default:
                super.switchUIState(uiState, errorText);
                break;
        }
    }

    protected ListAdapter getListAdapter() {
        return mListAdapter;
    }

    protected void setListAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
        // Before onViewCreated the list view is null, so the adapter is only stored.
        if (mListView != null) {
            mListView.setAdapter(mListAdapter);
        }
    }

    protected ListView getListView() {
        return mListView;
    }
}
