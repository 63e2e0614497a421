/*
 * Wraps a wallet order-details layout and exposes its change text view, its update-payment button
 * and a nested order-details fragment so callers can fill and wire them. All three references are
 * resolved in onCreateView, so each getter returns null until that method has run for the current
 * view.
 */
package com.pellavan.mosaic.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pellavan.mosaic.R;

public class WalletOrderDetailsFragment extends Fragment {

    private TextView changeTextView;
    private Button updatePaymentButton;
    private OrderDetailsFragment orderDetailsFragment;

    /**
     * Getters hand out the views captured in onCreateView, so the caller does its own wiring, such
     * as click listeners and text.
     */
    public TextView getChangeTextView() {
        return changeTextView;
    }

    public Button getUpdatePaymentButton() {
        return updatePaymentButton;
    }

    public OrderDetailsFragment getOrderDetailsFragment() {
        return orderDetailsFragment;
    }

    public WalletOrderDetailsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The third argument is false so the view is returned to the fragment system rather than
        // attached to the container here.
        View view = inflater.inflate(R.layout.fragment_wallet_order_details, container, false);

        changeTextView = (TextView) view.findViewById(R.id.change_wallet_order_details);
        updatePaymentButton = (Button) view.findViewById(R.id.update_payment_button);
        // Looks up the order-details fragment by id in this fragment's own manager; if no fragment
        // with that id is there, the field stays null.
        orderDetailsFragment = (OrderDetailsFragment) getFragmentManager().findFragmentById(R.id.order_details_fragment);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


}
