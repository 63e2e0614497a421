/*
 * Shows a gift switch, reports each click on it to the app's tracker, and lets callers read
 * whether it is on.
 */
package com.pellavan.mosaic.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Switch;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicApplication;

public class GiftFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift, container, false);
        Switch giftField = (Switch)view.findViewById(R.id.gift_field);
        giftField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the same event on every click, whether the switch was turned on or off.
                MosaicApplication.get(view.getContext()).getTracker().track(view.getContext(), "Gift toggle toggled");
            }
        });
        return view;
    }

    public boolean isGift() {
        // Before onCreateView or after the view is torn down there is no switch to read, so the
        // order counts as not a gift.
        if(getView() != null) {
            return ((Checkable)getView().findViewById(R.id.gift_field)).isChecked();
        } else {
            return false;
        }
    }
}
