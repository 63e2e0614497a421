/*
 * Robolectric tests of the list dialogs that MosaicDialogBuilder creates. A plain activity hosts
 * each dialog, show finds its ListView with Start.find, and click drives a row through
 * performItemClick, so the builder's listener records the reported index in mClicks. The tests
 * check that a footer adds a row reported as the adapter's count and closes the dialog, and that a
 * footer resource of 0 adds no row.
 */
package com.pellavan.mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MosaicDialogBuilderTest {

    private Activity mActivity;
    private ArrayAdapter<String> mAdapter;
    private final List<Integer> mClicks = new ArrayList<Integer>();
    private final DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mClicks.add(which);
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                new String[]{"first", "second", "third"});
    }

    private ListView show(AlertDialog dialog) {
        dialog.show();
        ListView list = Start.find(dialog.getWindow().getDecorView(), ListView.class);
        assertNotNull(list);
        return list;
    }

    private static void click(ListView list, int position) {
        // The list's own adapter includes the footer row, so position 3 gives the footer. getView
        // builds a fresh row, because performItemClick needs a view but not one on screen.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void footerClickReportsTheAdapterCount() {
        AlertDialog dialog = new MosaicDialogBuilder(mActivity)
                .addFooterView(android.R.string.ok)
                .setAdapter(mAdapter, mListener)
                .create();
        ListView list = show(dialog);
        // Three adapter items plus the footer row.
        assertEquals(4, list.getCount());

        click(list, 3);
        assertEquals(1, mClicks.size());
        // The footer's index is the adapter count, 3 here, one past the last item.
        assertEquals(mAdapter.getCount(), (int) mClicks.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void itemClicksReportTheirPosition() {
        ListView list = show(new MosaicDialogBuilder(mActivity)
                .addFooterView(android.R.string.ok)
                .setAdapter(mAdapter, mListener)
                .create());
        click(list, 1);
        assertEquals(1, (int) mClicks.get(0));

        // Footer resource 0: no footer row.
        list = show(new MosaicDialogBuilder(mActivity)
                .addFooterView(0)
                .setAdapter(mAdapter, mListener)
                .create());
        // Only the three adapter items, so position 2 is the last item.
        assertEquals(3, list.getCount());
        click(list, 2);
        // mClicks still holds the first dialog's click at index 0, so this click is at index 1.
        assertEquals(2, (int) mClicks.get(1));
    }
}
