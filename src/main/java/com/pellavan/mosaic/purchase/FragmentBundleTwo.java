/*
 * Inflates the second checkout step and hands out its three child forms, looked up by the ids of
 * the fragment tags in its layout. The getters find nothing until the layout is inflated, and each
 * cast fails if a tag holds a different fragment class.
 */
package com.pellavan.mosaic.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellavan.mosaic.R;

/**
 * Step two of PurchaseMosaic: the credit card, the gift option and the order summary. The host
 * fills the summary from step one's quantity and address.
 */
public class FragmentBundleTwo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bundle_two, container, false);
    }

    public CreditCardFormFragment getCreditCardForm() {
        return (CreditCardFormFragment) getChildFragmentManager().findFragmentById(R.id.credit_card_form);
    }

    public SummaryFragment getOrderSummaryFragment() {
        return (SummaryFragment) getChildFragmentManager().findFragmentById(R.id.summary);
    }

    public GiftFragment getGiftFragment() {
        return (GiftFragment) getChildFragmentManager().findFragmentById(R.id.gift);
    }
}
