/*
 * Bar holding a hamburger button, a hazard button and an "x of y photos" status line. Each button
 * forwards clicks to its listener and is shown only while a listener is set: the hamburger is GONE
 * without one and the hazard button INVISIBLE, keeping its space. Listeners may be set before the
 * view exists; the update methods skip a null button and onActivityCreated applies visibility
 * again. newInstance stores the total under "total", which onCreateView reads into mLimit for the
 * status text.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicFragmentUtils;

public class OverflowFragment extends Fragment {

	public interface HazardListener {
		public void onHazardEvent();
	}
	
	public interface HamburgerListener {
		public void onHamburgerEvent();
	}

	private HamburgerListener mHamburgerListener;
	private HazardListener mHazardListener;
	
	private View mHamburgerButton;
	private View mHazardButton;
	private TextView mStatus;
	private int mLimit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context contextThemeWrapper = MosaicFragmentUtils.themedContext(inflater.getContext(), getArguments());
	    LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
		
		View v = localInflater.inflate(
				R.layout.fragment_overflow, container, false);
		mHamburgerButton = v.findViewById(R.id.hamburger);
		mHamburgerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mHamburgerListener != null) {
					mHamburgerListener.onHamburgerEvent();
				}

			}
		});
		mHazardButton = v.findViewById(R.id.hazards);
		mHazardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mHazardListener != null) {
					mHazardListener.onHazardEvent();
				}

			}
		});
		mStatus = (TextView) v.findViewById(R.id.status);
		// Bundle.getInt returns 0 when "total" is absent, so instances not made through
		// newInstance show a limit of 0.
		mLimit = getArguments().getInt("total");
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateHamburgerVisibility();
		updateHazardVisibility();
	}

	public void setNumberOfPhotos(int photos) {
		// Needs onCreateView to have run first. For example, photos 5 with total 20 formats
		// R.string.x_of_y_photos with 5 and 20.
		String text = mStatus.getContext().getString(R.string.x_of_y_photos, photos, mLimit);
		mStatus.setText(text);
	}
	
	public void setNumberOfHazards(int hazards) {
	}

	public void setHamburgerListener(HamburgerListener listener) {
		mHamburgerListener = listener;
		updateHamburgerVisibility();
	}

	public void setHazardListener(HazardListener listener) {
		mHazardListener = listener;
		updateHazardVisibility();
	}

	public void updateHamburgerVisibility() {
		if (mHamburgerButton != null) {
			mHamburgerButton.setVisibility(mHamburgerListener != null ? View.VISIBLE
					: View.GONE);
		}
	}

	public void updateHazardVisibility() {
		if (mHazardButton != null) {
			// INVISIBLE rather than GONE keeps the hazard button's space in the layout when no
			// listener is set.
			mHazardButton.setVisibility(mHazardListener != null ? View.VISIBLE
					: View.INVISIBLE);
		}
	}
	
	public static OverflowFragment newInstance(Context context, int total) {
		Bundle args = new Bundle();
		args.putInt("total", total);
		// suggestTheme receives the same bundle that becomes the arguments, which themedContext
		// reads in onCreateView.
		MosaicFragmentUtils.suggestTheme(context, args, OverflowFragment.class);
		return (OverflowFragment) OverflowFragment.instantiate(context,
				OverflowFragment.class.getName(), args);
	}
}
