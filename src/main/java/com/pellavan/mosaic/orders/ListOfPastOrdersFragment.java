/*
 * Shows past order receipts as a list and opens an order's status screen when a row is tapped. The
 * receipts travel as a parcelable list under the key "orders": newInstance puts them in the
 * arguments, onSaveInstanceState writes the adapter's contents, and onViewCreated reads the saved
 * state first and the arguments second. setOrders builds a new adapter for each list it gets. Each
 * row shows the recipient's premises, the last status date with its day ordinal raised and shrunk,
 * and the status title.
 */
package com.pellavan.mosaic.orders;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ListBackedAdapter;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.books.MosaicListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A list fragment representing a list of Orders. Tapping an item opens its
 * {@link OrderStatus}.
 */
public class ListOfPastOrdersFragment extends MosaicListFragment {

  private ListBackedAdapter<OrderReceipt> mOrders;

  /**
   * Copies the given list into an ArrayList under the "orders" argument, the same key
   * onViewCreated and onSaveInstanceState use.
   */
  public static ListOfPastOrdersFragment newInstance(Context context,
                                                     List<OrderReceipt> orders) {
    Bundle arguments = new Bundle();
    arguments.putParcelableArrayList("orders", new ArrayList<>(orders));
    return (ListOfPastOrdersFragment) instantiate(context, ListOfPastOrdersFragment.class.getName(), arguments);
  }

  @Override public int getEmptyLayout() {
    return 0;
  }

  @Override public void setupEmptyView(View emptyView) {
  }

  /**
   * Saved state is checked before the arguments, so a list written by onSaveInstanceState wins
   * over the one the fragment was first created with; if both are missing, no adapter is set.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    List<OrderReceipt> orders = getStoredOrders(savedInstanceState);
    if (orders == null) {
      orders = getStoredOrders(getArguments());
    }
    if (orders != null) {
      setOrders(orders);
    }
  }

  /**
   * Each call replaces the adapter, so rows from an earlier call are not kept.
   */
  public void setOrders(List<OrderReceipt> orders) {
    mOrders = new ListBackedAdapter<OrderReceipt>() {
      // The quoted '%s' passes through the date pattern as literal text, leaving a placeholder
      // after the day number that String.format fills with the ordinal.
      SimpleDateFormat format = new SimpleDateFormat("MMMM d'%s' yyyy", MosaicLocale.getLocale());

      @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_past_order,
                                                                         parent,
                                                                         false);
        }

        OrderReceipt receipt = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.name_of_recipient);
        // A receipt without an address shows no recipient name, not the one of the row recycled.
        if (receipt.getAddress() != null) {
          name.setText(receipt.getAddress().getAddress().getPremises());
        } else {
          name.setText(null);
        }

        TextView date = (TextView) convertView.findViewById(R.id.date_of_order);

        // A Calendar in the app locale gives the day of month of the last status time, and that
        // day selects the ordinal text.
        Calendar cal = Calendar.getInstance(MosaicLocale.getLocale());
        cal.setTime(receipt.getLastStatusAt());

        String ordinal = StringUtils.getOrdinalForDay(parent.getResources(),
                                                      cal.get(Calendar.DAY_OF_MONTH),
                                                      MosaicLocale.getLocale());

        String fancyDate = String.format(format.format(cal.getTime()), ordinal);

        SpannableStringBuilder dateText = SpannableStringBuilder.valueOf(fancyDate);
        // The span covers the ordinal where the pattern's '%s' stood, right after the day.
        int start = format.format(cal.getTime()).indexOf("%s");
        // The index is taken from the text before the ordinal is filled in, and it matches the
        // final text because the ordinal starts where '%s' stood; for "March 3%s", start is 7, and
        // a two-character ordinal gives an end of 9.
        int end = start + ordinal.length();

        // The superscript span and the 0.65 size span cover the same range, so the ordinal is both
        // raised and shrunk.
        dateText.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        dateText.setSpan(new RelativeSizeSpan(0.65F), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        date.setText(dateText);

        TextView status = (TextView) convertView.findViewById(R.id.order_status);
        // getItem(position) returns the same receipt as the one used above, so the status title
        // matches the name and date in this row.
        status.setText(getItem(position).getStatus().getTitle(parent.getContext()));
        return convertView;
      }
    };
    mOrders.addAll(orders);
    setListAdapter(mOrders);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mOrders != null) {
      // The adapter's rows are copied into an ArrayList under "orders", and onViewCreated restores
      // them from there.
      outState.putParcelableArrayList("orders", new ArrayList<>(mOrders));
    }
  }

  /**
   * Returns null when there is no bundle or it has no "orders" entry, which lets onViewCreated
   * fall back to the next source.
   */
  private ArrayList<OrderReceipt> getStoredOrders(Bundle state) {
    ArrayList<OrderReceipt> orders = null;
    if (state != null) {
      orders = state.getParcelableArrayList("orders");
    }
    return orders;
  }


  /**
   * The order is read from the list's own adapter and passed with the application's album to
   * OrderStatus.intentFor.
   */
  @Override public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    OrderReceipt order = (OrderReceipt) l.getAdapter().getItem(position);
    MosaicApplication.get(v.getContext())
                     .getTracker()
                     .track(v.getContext(), "Tapped Order");
    startActivity(OrderStatus.intentFor(v.getContext(),
                                        order,
                                        MosaicApplication.get(v.getContext()).getAlbum()));
  }
}
