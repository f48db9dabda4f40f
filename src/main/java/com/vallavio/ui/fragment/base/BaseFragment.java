/*
 * Gives fragments a shared shell. onCreateView inflates a base layout and puts the subclass's
 * content view into its content root, next to an error text view. switchUIState then shows either
 * that content root or the error text, and getLocalStorage hands out the storage singleton.
 * Subclasses must supply getContentView, and switchUIState works only after onCreateView has set
 * both views.
 */
package com.vallavio.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.vallavio.R;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.model.UIState;

public abstract class BaseFragment extends SherlockFragment {
    private ViewGroup mRootLayout;
    private TextView mErrorTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks the subclass for its content first; it goes into the content root below.
        View contentView = getContentView(inflater);
        View rootView = inflater.inflate(R.layout.fragment_base, container, false);
        mRootLayout = (ViewGroup) rootView.findViewById(R.id.fragment_base_content_root_layout);
        mErrorTextView = (TextView) rootView.findViewById(R.id.fragment_base_error_text_view);
        // Match-parent in both directions so the content fills the content root.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRootLayout.addView(contentView, layoutParams);
        return rootView;
    }


    public abstract View getContentView(LayoutInflater layoutInflater);

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getLoaderManager();
    }

    protected void switchUIState(UIState uiState) {
        switchUIState(uiState, "Error...");
    }

    /**
     * Hides both views first, so exactly one ends up visible: the error text for ERROR, the
     * content root for every other state.
     */
    protected void switchUIState(UIState uiState, String errorText) {
        mErrorTextView.setVisibility(View.GONE);
        mRootLayout.setVisibility(View.GONE);
        switch (uiState) {
            case ERROR:
                mErrorTextView.setText(errorText);
                mErrorTextView.setVisibility(View.VISIBLE);
                break;
            default:
                mRootLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    protected LocalStorage getLocalStorage() {
        // getInstance can return null until the storage is ready; that case throws instead of
        // returning null.
        LocalStorage localStorage = LocalStorage.getInstance();
        if (localStorage == null) {
            throw new IllegalStateException("Local storage isn't ready, call it after onViewCreated");
        }
        return localStorage;
    }
}
