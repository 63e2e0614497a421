/*
 * Base list fragment that inflates the shared list layout with the theme taken from the fragment
 * arguments by MosaicFragmentUtils, and, when a subclass names an empty layout, attaches that view
 * as the list's empty view and lets the subclass configure it.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicFragmentUtils;

public abstract class MosaicListFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context themed = MosaicFragmentUtils.themedContext(inflater
				.getContext(), getArguments());
		LayoutInflater themedInflater = LayoutInflater.from(themed);
		ViewGroup v = (ViewGroup) themedInflater.inflate(
				R.layout.fragment_list, container, false);
		// 0 means no empty view; otherwise it is added to the same container so the ListView can
		// show it in place of the list when there are no rows.
		int emptyResId = getEmptyLayout();
		if (emptyResId != 0) {
			View emptyView = themedInflater.inflate(emptyResId, container,
					false);
			((ListView) v.findViewById(android.R.id.list))
					.setEmptyView(emptyView);
			setupEmptyView(emptyView);
			v.addView(emptyView);
		}
		return v;
	}

	public abstract int getEmptyLayout();

	public abstract void setupEmptyView(View emptyView);

}
