/*
 * Confirms a placed order. It shows the estimated delivery date and fills the day-ordinal
 * placeholder that the shipping date pattern leaves in the text. Once the screen is set up, it
 * clears the new-user flag, cancels the cart notification alarm and schedules the user
 * notification alarm. The yes and no buttons both close the screen, and only yes is tracked.
 */
package com.pellavan.mosaic.orders;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.notifications.NotificationService;
import com.pellavan.mosaic.notifications.NotificationType;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity that is displayed after an order has been placed.
 */
public class OrderConfirmation extends MosaicActivity implements View.OnClickListener {

  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentViewWithProgress(R.layout.activity_order_confirmation, 0.999999f, 0.75f);

    SimpleDateFormat format = new SimpleDateFormat(getString(R.string.shipping_date_format),
                                                   MosaicLocale.getLocale());
    // The receipt comes from this activity's intent, and its estimated delivery time drives both
    // the formatted text and the day number for the ordinal.
    OrderReceipt receipt = IntentUtils.getOrderReceipt(getIntent());
    String shippingDate = format.format(receipt.getEstimatedDeliveryAt());

    Calendar calendar = Calendar.getInstance(MosaicLocale.getLocale());
    calendar.setTime(receipt.getEstimatedDeliveryAt());
    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    // The formatted date holds a placeholder for the day's ordinal suffix.
    shippingDate = String.format(shippingDate,
                                 StringUtils.getOrdinalForDay(getResources(),
                                                              dayOfMonth,
                                                              MosaicLocale.getLocale()));

    TextView details = (TextView) findViewById(R.id.confirmation_details);
    // The filled-in date goes into the confirmation message resource as its argument.
    details.setText(getString(R.string.your_order_is_printing_and_arrive_by_x, shippingDate));

    findViewById(R.id.yes).setOnClickListener(this);
    findViewById(R.id.no).setOnClickListener(this);

    // Once an order is confirmed, the application no longer counts the user as new.
    MosaicApplication.get(this).invalidateNewUser();

    // The cart alarm is cancelled before the user alarm is set, with both the new-user and
    // existing-user notification data.
    NotificationService.cancelServiceAlarm(this, NotificationType.CART);

    // Start the push alarm
    NotificationService.setUserAlarm(this,
                                     MosaicConstants.getNewUserNotificationData(),
                                     MosaicConstants.getExistingUserNotificationData());
  }

  /**
   * Both buttons end the activity; the tracking call runs only for the yes button.
   */
  @Override public void onClick(final View view) {
    if (R.id.yes == view.getId()) {
      MosaicApplication.get(this)
                       .getTracker()
                       .track(this, "Tapped Enable notifications");
    }
    finish();
  }
}
