package com.pellavan.mosaic.purchase;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.support.v4.app.ActivityCompat;

import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.ValidateCreditCard;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.orders.OrderConfirmation;
import com.pellavan.mosaic.orders.OrderStatus;
import com.pellavan.mosaic.share.ActivityReferAFriend;

import java.util.Locale;

/**
 * Helpers shared by the checkout screens.
 */
public class PurchaseUtils {
    /**
     * Update our local copy with the results from the server.
     *
     * @param context
     * Context for the application
     * @param validCreditCardResp
     * Response from server containing the payment customer id
     * @param email
     * Current email entered by user.
     */
    public static void updateUser(Context context, ValidateCreditCard.ValidateCreditCardResponse validCreditCardResp, String email) {
        // The current account is changed in place and then written back.
        MosaicApplication mosaic = MosaicApplication.get(context);
        User user = mosaic.getMosaicAccount();
        user.setCustomerId(validCreditCardResp.customerId);
        user.setEmail(email);

        mosaic.updateMosaicAccount(user);
    }

    /**
     * Show confirmation page and allow the user to share this photo mosaic.
     *
     * @param activity
     * The current activity doing the checkout
     * @param album
     * The album being checked out
     * @param orderReceipt
     * Results of the purchase
     */
    public static void showConfirmations(MosaicActivity activity, Album album, OrderReceipt orderReceipt) {
        // The status and refer-a-friend intents are copies, so all three carry the same album and
        // receipt extras.
        Intent orderConfirmationIntent = new Intent(activity, OrderConfirmation.class);
        IntentUtils.packAlbum(orderConfirmationIntent, album);
        IntentUtils.packOrderReceipt(orderConfirmationIntent, orderReceipt);

        // Refer a friend activity
        Intent referAFriendIntent = new Intent(orderConfirmationIntent);
        referAFriendIntent.putExtra("CHECKOUT", true);
        referAFriendIntent.setClass(activity, ActivityReferAFriend.class);

        Intent statusIntent = new Intent(orderConfirmationIntent);
        statusIntent.setClass(activity, OrderStatus.class);

        // This intent has only the receipt, not the album.
        Intent backIntent = new Intent(activity, ListOfBooks.class);
        IntentUtils.packOrderReceipt(backIntent, orderReceipt);
        // If a ListOfBooks is already on the stack, the activities above it are cleared.
        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (MosaicConstants.useReferAFriendCheckout) {
            // Each intent is stacked on the one before it. The confirmation is shown first, and
            // Back then walks through refer-a-friend (if enabled), order status, then the book
            // list.
            ActivityCompat.startActivities(activity, new Intent[] { backIntent, statusIntent, referAFriendIntent, orderConfirmationIntent });
        } else {
            ActivityCompat.startActivities(activity, new Intent[] { backIntent, statusIntent, orderConfirmationIntent });
        }

        // Removes the checkout screen so Back cannot return to it.
        activity.finish();
    }

    public static Locale localeOfAddress(Address address) {
        // The language comes from the app, the country from the address and the variant from the
        // admin area. For example, English with a US address in California gives Locale("en",
        // "US", "California"). A missing country code or admin area is left empty, as the Locale
        // constructor throws on null.
        return new Locale(MosaicLocale.getLocale().getLanguage(),
                address.getCountryCode() == null ? "" : address.getCountryCode(),
                address.getAdminArea() == null ? "" : address.getAdminArea());
    }
}
