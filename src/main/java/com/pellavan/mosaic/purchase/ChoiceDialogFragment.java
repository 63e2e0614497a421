package com.pellavan.mosaic.purchase;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;

import com.pellavan.mosaic.MosaicDialogBuilder;

/**
 * The adapter and listener only arrive through the constructor. Retaining the instance keeps them
 * across configuration changes; a dialog that the framework restores after the process died has
 * neither, and dismisses itself.
 */
@SuppressLint("ValidFragment")
public final class ChoiceDialogFragment extends DialogFragment {

    private ListAdapter mAdapter;
    private DialogInterface.OnClickListener mListener;
    private int mFooterResource;

    public ChoiceDialogFragment() {
        this(null, null);
    }

    public ChoiceDialogFragment(ListAdapter listAdapter, DialogInterface.OnClickListener onClickListener) {
        this(listAdapter, onClickListener, 0);
    }

    public ChoiceDialogFragment(ListAdapter listAdapter, DialogInterface.OnClickListener onClickListener, int footerResource) {
        mAdapter = listAdapter;
        mListener = onClickListener;
        mFooterResource = footerResource;
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAdapter == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MosaicDialogBuilder(getActivity())
                .addFooterView(mFooterResource)
                .setAdapter(mAdapter, mListener)
                .create();
    }

}
