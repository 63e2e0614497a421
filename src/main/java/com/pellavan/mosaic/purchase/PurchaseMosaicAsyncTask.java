/*
 * Places a mosaic order off the main thread and records the results locally. The constructor
 * builds the request from the order and keeps the order's address and album. doInBackground sends
 * the request, stores the returned account, the server address id and the receipt, marks the album
 * as ordered, syncs it and copies the change onto the application's current album, then tracks the
 * purchase. Any exception is caught instead of thrown, and the error and receipt pair goes to
 * onPostExecute, which calls the listener's error or success method on the main thread.
 */
package com.pellavan.mosaic.purchase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;

public class PurchaseMosaicAsyncTask extends AsyncTask<Context, Void, Pair<Exception, OrderReceipt>> {

    public interface PurchaseListener {
        void onPurchased(OrderReceipt orderReceipt);
        void onPurchaseError(Exception error);
    }

    private final PurchaseMosaicRequest mRequest;
    private final AddressRecord mRecord;
    private final Album mAlbum;
    private final PurchaseMosaicRequest.Order mOrder;
    /**
     * May be null. onPostExecute then reports nothing.
     */
    private PurchaseListener mListener;

    public PurchaseMosaicAsyncTask(PurchaseListener listener, PurchaseMosaicRequest.Order order) {
        mRequest = new PurchaseMosaicRequest(order);
        mRecord = order.getAddress();
        mAlbum = order.getAlbum();
        mListener = listener;
        mOrder = order;
    }

    @Override
    protected Pair<Exception, OrderReceipt> doInBackground(Context... params) {
        // execute must be given a Context as its first argument, or this throws before the try
        // block.
        Context context = params[0];
        OrderReceipt orderReceipt = null;
        Exception e = null;
        try {
            // Only the first element of the response is used: the updated user and the new
            // receipt.
            Pair<User, OrderReceipt> resp = mRequest.sendNow(context).get(0);
            MosaicApplication.get(context).updateMosaicAccount(resp.first);

            // The address id is set before the record is written, so the stored record carries the
            // server's id.
            mRecord.setMosaicAddressId(resp.second.getAddressId());
            MosaicApplication.get(context).getMetaData().write(mRecord);
            MosaicApplication.get(context).getMetaData().write(resp.second);

            // Long.MIN_VALUE marks an album with no order yet. Only the first order sets the id,
            // so later reorders keep the original one.
            if (mAlbum.getOriginalOrderId() == Long.MIN_VALUE) {
                //Set the first order
                mAlbum.setOriginalOrderId(resp.second.getOrderId());
            }

            // Decided from the status as it was before this order, so "Reorder Succeeded" is
            // tracked only on the second and later orders.
            boolean previouslyOrdered = false;
            if (mAlbum.getStatus() != Album.Status.PREVIOUSLY_ORDERED) {
                //First time being ordered
                mAlbum.setStatus(Album.Status.PREVIOUSLY_ORDERED);
            } else {
                previouslyOrdered = true;
            }
            java.util.Date orderedAt = resp.second.getOrderedAt();
            mAlbum.setLastUpdated(orderedAt);
            MosaicApplication.get(context).getBookMaker().sync(context, mAlbum);
            // Also update the in-memory album, which is saved again later and must not undo the order
            Album currentAlbum = MosaicApplication.get(context).getAlbum();
            if (currentAlbum != null && currentAlbum.getId() == mAlbum.getId()) {
                currentAlbum.setOriginalOrderId(mAlbum.getOriginalOrderId());
                currentAlbum.setStatus(mAlbum.getStatus());
                currentAlbum.setLastUpdated(orderedAt);
            }

            // The receipt handed to the listener is the refreshed copy from metadata, not the raw
            // server response.
            orderReceipt = MosaicApplication.get(context).getMetaData().refresh(resp.second);

            if (previouslyOrdered) {
                MosaicApplication.get(context).getTracker().track(context,
                        "Reorder Succeeded", "price_configuration", mOrder.getPriceConfiguration());
            }

            MosaicApplication.get(context).getTracker().trackPurchase(context, MosaicLocale.getCurrency(),
                    mOrder, orderReceipt);
        } catch (Exception ex) {
            // If tracking throws after the refresh, both the error and the receipt are set, and
            // onPostExecute still reports the error.
            e = ex;
        }

        return Pair.create(e, orderReceipt);
    }

    @Override
    protected void onPostExecute(Pair<Exception, OrderReceipt> result) {
        super.onPostExecute(result);
        if (null != mListener) {
            if (null != result.first) {
                mListener.onPurchaseError(result.first);
            } else {
                mListener.onPurchased(result.second);
            }
        }
    }
}
