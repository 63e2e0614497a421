/*
 * Shows one order's status with an animation or an image chosen by status, next to order details
 * and a price summary taken from the receipt. onCreate builds an android.resource URI for a raw
 * video, or for a drawable when the status is cancelled or problem. Video playback needs two
 * asynchronous steps: onPrepared sets mPrepared, and the TextureView surface arrives after
 * onVideoSizeChanged registers the surface listener. Each path calls playIfPossible, so playback
 * starts only after both are done, in either order. onPause releases the player and onResume
 * creates a new one. Taps on the email views open a mailto message naming the order.
 */
package com.pellavan.mosaic.orders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.purchase.OrderDetailsFragment;
import com.pellavan.mosaic.purchase.PaymentMethod;
import com.pellavan.mosaic.purchase.SummaryFragment;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OrderStatus extends MosaicActivity implements MediaPlayer.OnPreparedListener,
                                                           MediaPlayer.OnErrorListener,
                                                           MediaPlayer.OnVideoSizeChangedListener,
                                                           MediaPlayer.OnCompletionListener,
                                                           TextureView.SurfaceTextureListener,
                                                           View.OnClickListener {

  /**
   * Set to null in onPause and recreated in onResume, so a non-null value means a player exists
   * for the current resumed period.
   */
  MediaPlayer mPlayer;
  private Uri mUri;
  /**
   * True only between onPrepared and the next onPause, which keeps playIfPossible from starting an
   * unprepared player.
   */
  private boolean mPrepared;
  private Surface mSurface;

  /*package*/ OrderReceipt mOrder;
  /*package*/ Album mAlbum;

  /**
   * Starts true in onCreate and is cleared for statuses that show a still image, which also keeps
   * onResume from creating a player for them.
   */
  private boolean mUsingVideo;

  private OrderDetailsFragment orderDetailsFragment;

  /**
   * Packs the receipt and the album into the intent; onCreate unpacks both through IntentUtils.
   */
  public static Intent intentFor(Context context,
                                 OrderReceipt order,
                                 Album album) {
    Intent intent = new Intent(context, OrderStatus.class);
    IntentUtils.packOrderReceipt(intent, order);
    IntentUtils.packAlbum(intent, album);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mUsingVideo = true;

    setContentView(R.layout.activity_order_status);
    mAlbum = IntentUtils.getAlbum(this, getIntent());
    mOrder = IntentUtils.getOrderReceipt(getIntent());
    SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.order_status_date_format),
                                                      MosaicLocale.getLocale());
    // The title uses the creation time of the receipt as it came in the intent, before it is
    // refreshed below.
    setTitle(formatter.format(mOrder.getTimeCreated()));

    // Every step after this uses the receipt returned by the metadata refresh, including the
    // status that picks the media.
    mOrder = MosaicApplication.get(this).getMetaData().refresh(mOrder);

    findViewById(R.id.email_us).setOnClickListener(this);

    Uri.Builder uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                       .authority(getPackageName());
    switch (mOrder.getStatus()) {
      case PRINTING:
      case RECEIVED:
        uri.appendEncodedPath(getResources().getResourceTypeName(R.raw.factory))
           .appendEncodedPath(getResources().getResourceEntryName(R.raw.factory));
        break;
      case SHIPPING:
        uri.appendEncodedPath(getResources().getResourceTypeName(R.raw.plane))
           .appendEncodedPath(getResources().getResourceEntryName(R.raw.plane));
        break;
      case DELIVERING:
        // The truck video depends on the app's country setting and not on the order: only the US
        // country code selects truck_us.
        if (MosaicLocale.getCountry().equals(Locale.US.getCountry())) {
          uri.appendEncodedPath(getResources().getResourceTypeName(R.raw.truck_us))
             .appendEncodedPath(getResources().getResourceEntryName(R.raw.truck_us));
        } else {
          uri.appendEncodedPath(getResources().getResourceTypeName(R.raw.truck_intl))
             .appendEncodedPath(getResources().getResourceEntryName(R.raw.truck_intl));
        }
        break;
      case DELIVERED:
        uri.appendEncodedPath(getResources().getResourceTypeName(R.raw.packaging))
           .appendEncodedPath(getResources().getResourceEntryName(R.raw.packaging));
        break;
      case CANCELLED:
        mUsingVideo = false;
        uri.appendEncodedPath(getResources().getResourceTypeName(R.drawable.order_status_canceled))
           .appendEncodedPath(getResources().getResourceEntryName(R.drawable.order_status_canceled));
        break;
      case PROBLEM:
        mUsingVideo = false;
        uri.appendEncodedPath(getResources().getResourceTypeName(R.drawable.order_status_problem))
           .appendEncodedPath(getResources().getResourceEntryName(R.drawable.order_status_problem));
        // Only the problem status shows this overlay, and a tap on it opens the same email as the
        // email_us view.
        View problemOverlay = findViewById(R.id.problem_email_us);
        problemOverlay.setVisibility(View.VISIBLE);
        problemOverlay.setOnClickListener(this);
        break;
      // Other statuses append no resource path and turn the video off, so the image view gets the
      // URI as built so far.
      default:
        mUsingVideo = false;
        break;
    }
    mUri = uri.build();

    if (mUsingVideo) {
      createMediaPlayer();
    } else {
      ImageView imageView = (ImageView) findViewById(R.id.static_asset);
      imageView.setImageURI(mUri);
    }

    orderDetailsFragment = (OrderDetailsFragment)
        getSupportFragmentManager().findFragmentById(R.id.order_details_fragment);

    orderDetailsFragment.setQuantity(mOrder.getQuantity());
    // A receipt with no payment method is shown as paid by credit card.
    orderDetailsFragment.setPaymentMethod(mOrder.getPaymentMethod() != null ? mOrder.getPaymentMethod() : PaymentMethod.CreditCard);
    orderDetailsFragment.setAddress(mOrder.getAddress());
    orderDetailsFragment.setEstimatedDeliveryDate(mOrder.getEstimatedDeliveryAt());
    orderDetailsFragment.setStoredCreditCard(mOrder.getCreditCard());

    User account = MosaicApplication.get(this).getMosaicAccount();
    if (account != null) {
      orderDetailsFragment.setEmail(account.getEmail());
    }
    // The wallet badge is shown only for GoogleWallet payments.
    orderDetailsFragment.setWalletBadgeVisible(mOrder.getPaymentMethod() == PaymentMethod.GoogleWallet);
    orderDetailsFragment.setFundingSourceDescription(mOrder.getSourceDescription());

    SummaryFragment summary = (SummaryFragment) getSupportFragmentManager().findFragmentById(R.id.summary);
    summary.setCurrency(mOrder.getCurrency());
    // The summary is filled from stored receipt values, with additional shipping fixed at 0.0, and
    // then update is called once every value is set.
    summary.setAdditionalShipping(0.0);
    summary.setBookPrice(mOrder.getBookPrice());
    summary.setShippingPrice((double) mOrder.getShippingPrice());
    summary.setTax(mOrder.getTaxRate());
    summary.setQuantity(mOrder.getQuantity());
    summary.setBalance(mOrder.getBalanceUsed());
    summary.setTotalPrice(mOrder.getTotalPrice());
    summary.update();


    TextView title = (TextView) findViewById(R.id.status_title);
    title.setText(mOrder.getStatus().getTitle(this));
    TextView details = (TextView) findViewById(R.id.status_details);
    details.setText(mOrder.getStatus().getDetails(this));

    getTracker().track(this, "Order status shown");
  }

  @Override protected void onResume() {
    super.onResume();
    // After onCreate, mPlayer already exists, so this only rebuilds a player that onPause
    // released.
    if (mPlayer == null && mUsingVideo) {
      createMediaPlayer();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
    // Reset so that playback waits for the next player's own onPrepared.
    mPrepared = false;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (mSurface != null) {
      mSurface.release();
    }
  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // A surface left over from an earlier texture is released before a new one wraps the current
    // texture.
    if (mSurface != null) {
      mSurface.release();
      mSurface = null;
    }
    mSurface = new Surface(surface);
    playIfPossible();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * Returning true lets the TextureView release its SurfaceTexture; the player is stopped because
   * its surface is gone.
   */
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    if (mSurface != null) {
      mSurface.release();
    }
    mSurface = null;
    if (mPlayer != null) {
      mPlayer.stop();
    }
    return true;
  }

  @Override public void onPrepared(MediaPlayer mp) {
    mPrepared = true;
    playIfPossible();
  }

  /**
   * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
   * afterwards; the animation view is hidden and the rest of the screen stays.
   */
  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    trackError(what, extra);
    MosaicLog.e("VIDEO", "Something went wrong:what[" + what + "]extra[" + extra + "]");
    findViewById(R.id.status_animation).setVisibility(View.INVISIBLE);
    return true;
  }

  @Override public void onCompletion(MediaPlayer mp) {
    MosaicLog.i("VIDEO", "Completed?");
  }

  /**
   * Reached from both onPrepared and onSurfaceTextureAvailable, whichever comes last starts
   * looping playback; mPlayer is non-null here because mPrepared is only set by a live player.
   */
  public void playIfPossible() {
    if (mPrepared && mSurface != null) {
      mPlayer.setSurface(mSurface);
      mPlayer.setLooping(true);
      mPlayer.start();
    }
  }

  /**
   * Sizes the TextureView to the video's pixel size. It also registers the surface listener only
   * at this point, so no surface is created before the video size is known.
   */
  @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    TextureView playerView = (TextureView) findViewById(R.id.status_animation);
    ViewGroup.LayoutParams params = playerView.getLayoutParams();
    params.height = height;
    params.width = width;
    playerView.setLayoutParams(params);
    playerView.setVisibility(View.VISIBLE);
    playerView.setSurfaceTextureListener(this);
  }

  /**
   * The view stays invisible while preparing and becomes visible in onVideoSizeChanged; if setting
   * the data source or starting preparation throws, the view is removed with GONE.
   */
  private void createMediaPlayer() {
    mPlayer = new MediaPlayer();
    mPlayer.setOnPreparedListener(this);
    mPlayer.setOnErrorListener(this);
    mPlayer.setOnCompletionListener(this);
    mPlayer.setOnVideoSizeChangedListener(this);

    TextureView playerView = (TextureView) findViewById(R.id.status_animation);

    try {
      mPlayer.setDataSource(this, mUri);
      mPlayer.prepareAsync();
      playerView.setVisibility(View.INVISIBLE);
    } catch (Exception e) {
      MosaicLog.e("OMG", "Could not set datasource", e);
      playerView.setVisibility(View.GONE);
    }
  }

  /**
   * Used by both the email_us view and the problem overlay; the order's customer id goes into the
   * subject resource.
   */
  @Override public void onClick(View v) {
    Intent email = new Intent(Intent.ACTION_SENDTO);
    email.setType("text/plain");
    email.setData(Uri.fromParts("mailto", getString(R.string.email_us_to), ""));
    email.putExtra(Intent.EXTRA_EMAIL, getString(R.string.email_us_to));
    email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_us_subject, mOrder.getCustomerOrderId()));

    startActivity(email);

    getTracker().track(this, "Email us tapped");
  }

  /**
   * Known codes become readable labels, and any other code is recorded as "UNKNOWN" with its raw
   * number; for example, a what of MEDIA_ERROR_UNKNOWN (1) adds "UNKNOWN" plus what_value 1, and
   * an extra of MEDIA_ERROR_IO adds "I/O Error".
   */
  private void trackError(int what, int extra) {
    Map<String, Object> dimensions = new HashMap<>();

    switch (what) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        dimensions.put("what", "Media Server Died");
        break;
      default:
        dimensions.put("what", "UNKNOWN");
        dimensions.put("what_value", what);
        break;
    }
    switch (extra) {
      case MediaPlayer.MEDIA_ERROR_IO:
        dimensions.put("extra", "I/O Error");
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        dimensions.put("extra", "Malformed Video Stream");
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        dimensions.put("extra", "Media Timed Out");
        break;
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        dimensions.put("extra", "Unsupported Media Type");
        break;
      default:
        dimensions.put("extra", "UNKNOWN");
        dimensions.put("extra_value", extra);
        break;
    }

    getTracker().track(this, "Video Failed to load", dimensions);
  }
}
