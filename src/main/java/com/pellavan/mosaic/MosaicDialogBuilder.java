/*
 * Builds an AlertDialog whose body is a ListView over a caller-given adapter, with an optional
 * one-line footer row. The setters only store settings, and create() assembles them. Item clicks
 * and footer clicks both go through one item listener. It passes the clicked position, with the
 * dialog, to the caller's OnClickListener and then dismisses the dialog.
 */
package com.pellavan.mosaic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Builds a dialog that lists an adapter's items, optionally followed by a footer row such as "Add
 * new ...". A click on an item reports its position to the listener and a click on the footer
 * reports adapter.getCount(); either dismisses the dialog.
 */
public class MosaicDialogBuilder {
    private final Context mContext;
    private final AlertDialog.Builder mBuilder;
    private int mFooterResource;
    private ListAdapter mAdapter;
    private DialogInterface.OnClickListener mListener;

    public MosaicDialogBuilder(Context context) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
    }

    /**
     * @param stringRes text of the footer row; 0 for no footer.
     */
    public MosaicDialogBuilder addFooterView(int stringRes) {
        mFooterResource = stringRes;
        return this;
    }

    public MosaicDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        mAdapter = adapter;
        mListener = listener;
        return this;
    }

    public AlertDialog create() {
        ListView list = new ListView(mContext);
        // Footers must be added before the adapter is set on older platforms. The footer then
        // follows the items, at position adapter.getCount().
        if (mFooterResource != 0) {
            // Inflated against the list without attaching it, so the row takes the list's layout
            // parameters. The platform's simple_list_item_1 is a single TextView, hence the cast.
            TextView footer = (TextView) LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_1, list, false);
            footer.setText(mFooterResource);
            list.addFooterView(footer);
        }
        list.setAdapter(mAdapter);

        final AlertDialog dialog = mBuilder.setView(list).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The footer counts as one past the last item: with 3 items the rows give
                    // positions 0, 1 and 2, and the footer gives 3. With a null listener a click
                    // only dismisses the dialog.
                    mListener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
