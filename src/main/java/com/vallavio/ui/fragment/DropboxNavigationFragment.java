/*
 * Builds a list screen around a swipe list created in code and added to an inflated layout, and
 * shows a link panel for one UI state. getContentView creates the list with the id
 * android.R.id.list, and onViewCreated finds it and the link panel by id, wires the link button
 * and starts in the content state. switchUIState hides the link panel, shows it only for
 * NOT_LINKED_TO_DROPBOX, and then passes the state on to the base class.
 */
package com.vallavio.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.vallavio.R;
import com.vallavio.ui.fragment.base.BaseListFragment;
import com.vallavio.ui.model.UIState;
import com.vallavio.util.CommonUtil;

public class DropboxNavigationFragment extends BaseListFragment implements View.OnClickListener  {

	private View mLinkLayout;
	private SwipeListView mSwipeListView;

	@Override
	public View getContentView(final LayoutInflater inflater) {
		final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_dropbox_navigation, null);
		
		SwipeListView listView = new SwipeListView(getActivity(), R.id.back, R.id.front);
		listView.setSwipeOpenOnLongPress(true);
		listView.setCacheColorHint(Color.WHITE);
		listView.setDivider(new ColorDrawable(Color.WHITE));
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// The left offset is the display width minus 200dp in pixels; if 200dp comes to 600px on a
		// 1080px-wide display, the offset is 480px.
		listView.setOffsetLeft(display.getWidth() - CommonUtil.dipToPixels(getActivity(), 200)); // left side offset
		listView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL); // set right swipe
		listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);

		listView.setVisibility(View.GONE);
		// onViewCreated finds the list by this id.
		listView.setId(android.R.id.list);

		viewGroup.addView(listView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return viewGroup;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLinkLayout = view.findViewById(R.id.link_layout);
		mSwipeListView = (SwipeListView) view.findViewById(android.R.id.list);
		view.findViewById(R.id.button_link).setOnClickListener(this);
		// This call must come after mLinkLayout is assigned, because switchUIState uses that field
		// without a null check.
		switchUIState(UIState.SHOW_CONTENT);
	}

	@Override
	protected SwipeListView getListView() {
		// The cast relies on the list view being the SwipeListView that getContentView adds.
		return (SwipeListView) super.getListView();
	}
	
	@Override
	protected void switchUIState(UIState newState, String errorText) {
		// The panel is hidden first, so every state except NOT_LINKED_TO_DROPBOX leaves it hidden.
		mLinkLayout.setVisibility(View.GONE);
		
		switch (newState) {
		case NOT_LINKED_TO_DROPBOX:
			mLinkLayout.setVisibility(View.VISIBLE);
			break;
		
		default:
			break;
		}
		
		super.switchUIState(newState, errorText);		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_link:
			switchUIState(UIState.ERROR);
			break;
		}
	}
	
}
