/*
 * Hosts the past orders list: it inflates the layout, finds the ListOfPastOrdersFragment there and
 * passes it the receipts from the intent's "orders" extra, then tracks that the list was shown.
 */
package com.pellavan.mosaic.orders;

import android.os.Bundle;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.obj.OrderReceipt;

import java.util.List;

public class PastOrders extends MosaicActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_past_orders);
    ListOfPastOrdersFragment fragment = (ListOfPastOrdersFragment) getSupportFragmentManager()
        .findFragmentById(R.id.list);
    List<OrderReceipt> orders = getIntent().getParcelableArrayListExtra("orders");

    fragment.setOrders(orders);

    getTracker().track(this,"Past orders list shown");
  }
}
