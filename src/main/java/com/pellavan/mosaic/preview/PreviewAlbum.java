/*
 * Runs the preview screen for a photo mosaic, where the user pages through a curling 3D book and
 * can then order it. At start the activity gets the album's photos, either from the application's
 * cache or from a background loader. It then attaches a PageProvider to the AlbumView. The
 * provider renders each page face on demand into pooled bitmaps: the cover thumbnail, one photo
 * per interior face, or a logo on the back. Tapping order runs a price loader, then tries Google
 * Wallet pre-authorization, and finally opens a purchase screen chosen by which saved card and
 * address are available.
 */
package com.pellavan.mosaic.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.PricePayLoad;
import com.pellavan.mosaic.app.Tracker;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.PageColor;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;
import com.pellavan.mosaic.orders.OrderStatus;
import com.pellavan.mosaic.orders.PastOrders;
import com.pellavan.mosaic.purchase.PaymentMethod;
import com.pellavan.mosaic.purchase.PurchaseMosaic;
import com.pellavan.mosaic.purchase.PurchaseMosaicWithSavedInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the callback for the photo loader, the pre-draw listener, the price
 * loader listener, the button click listener and the album view listener, so all of those events
 * meet in this one object's fields.
 */
public class PreviewAlbum extends MosaicActivity
		implements LoaderManager.LoaderCallbacks<ArrayList<Photo>>, ViewTreeObserver.OnPreDrawListener,
		PricePayLoad.PriceLoadListener, View.OnClickListener, AlbumActivityListener {
	/**
	 * Bounds of this view are read in onPreDraw and passed to the album view.
	 */
	private View mActionBarView;

	private AlbumView mAlbumView;

	private PageProvider mAlbumPageProvider;

	/**
	 * True while the front cover is open; updateActionbar shows the color toggle and hides shuffle
	 * when it is set.
	 */
	private boolean mOpened;

	/**
	 * Set by the back-cover callbacks; while true, updateActionbar hides the color toggle.
	 */
	private boolean mBackOpened;

	private Button mShuffleButton;

	private Button mPastOrderButton;

	private Button mOrderButton;

	private ImageButton mChangeColorButton;

	/**
	 * Receipts passed in the "orders" extra, or an empty list when there are none. Its size picks
	 * the tracking event names and the past-orders target.
	 */
	private List<OrderReceipt> mOrders;

	/**
	 * Background bitmap decoded once per activity instance and reused by later
	 * getBackgroundDrawable calls.
	 */
	private Bitmap mBackground = null;

	/**
	 * Reads the album from the application on every call, so changes made through PageProvider,
	 * which uses the same application album, are seen here.
	 */
	private Album getAlbum() {
		return MosaicApplication.get(this).getAlbum();
	}


	@Override
	protected boolean showHomeOrUpButton() {
		return false;
	}

	/**
	 * Set while the photo loader runs; onResume skips its too-few-photos check until the load
	 * finishes.
	 */
	private boolean mLoadingPhotos = false;

	/**
	 * Bitmap cache handed to the cover page builder when the cover is shuffled; cleared in onStop
	 * to release the bitmaps.
	 */
	private Map<MosaicUUID, Bitmap> mBitmaps = new HashMap<MosaicUUID, Bitmap>();

	@Override
	public void pricePayLoadCreated(Loader priceLoader) {
		showFullScreenLoading(R.string.finalizing_your_mosaic);
	}

	@Override
	public void pricePayloadError(Loader priceLoader, Exception error) {
		getTracker().track(this, mOrders.size() > 1 ? "Order more tapped" : "Place Order Tapped", "price_error", error != null ? error.getMessage() : "null");
		removeFullScreenLoading();
		if (error != null)
			postErrorMessage(error);
	}

	@Override
	public void pricePayLoadUpdated(Loader priceLoader) {
		getTracker().track(this, mOrders.size() > 1 ? "Order more tapped" : "Place Order Tapped", "price_configuration",
				MosaicApplication.get(this).getCurrentPriceInfo().getPriceConfiguration());
		// Only a live loader may start a purchase. Destroying it right away stops this loader from
		// delivering again, so one order tap leads to one purchase flow.
		if (!priceLoader.isAbandoned() && !priceLoader.isReset()) {
			getSupportLoaderManager().destroyLoader(priceLoader.getId());
			startPurchase();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the application's shared state is handled before any
		// fragment or loader restoration runs.
		MosaicApplication.clear();

		super.onCreate(savedInstanceState);
		loadPaymentMethodsAndAddresses();
		MosaicApplication.get(this).getTracker().track(this, "Show Preview");

		WindowManager wm = (WindowManager)getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The background has to be set up before the content view is inflated, so the window never
		// shows without it.
		Drawable drawable = getBackgroundDrawable(display);
		getWindow().setBackgroundDrawable(drawable);

		// mOrders must be assigned before setContentView, because onContentChanged runs from it
		// and reads mOrders.size().
		mOrders = getIntent().getParcelableArrayListExtra("orders");
		if (mOrders == null)
			mOrders = Collections.emptyList();
		else {

			// Refreshes the application's metadata for each passed receipt off the main thread.
			// The result is not used by the empty callbacks below, so the refresh itself is the
			// point of this loader.
			getSupportLoaderManager().initLoader(R.id.order_status, null, new LoaderManager.LoaderCallbacks<List<OrderReceipt>>() {
				@Override
				public Loader<List<OrderReceipt>> onCreateLoader(int id, Bundle args) {
					return new SmartAsyncTaskLoader<List<OrderReceipt>>(getApplicationContext()) {
						@Override
						public List<OrderReceipt> loadInBackground() {
							MosaicApplication app = MosaicApplication.get(getContext());

							for (OrderReceipt receipt : mOrders) {
								app.getMetaData().refresh(receipt);
							}
							setLastLoad(mOrders);
							return mOrders;
						}

					};
				}

				@Override
				public void onLoaderReset(Loader<List<OrderReceipt>> loader) {

				}

				@Override
				public void onLoadFinished(Loader<List<OrderReceipt>> loader, List<OrderReceipt> data) {

				}
			});
		}

		setContentView(R.layout.activity_preview_album);

		// When the application already holds photos, the preview is shown at once. Otherwise the
		// loader fetches them and onLoadFinished shows the preview.
		if (MosaicApplication.get(this).getPhotos() == null || MosaicApplication.get(this).getPhotos().isEmpty()) {
			mLoadingPhotos = true;
			getSupportLoaderManager().initLoader(R.id.load_all_photos_in_bucket, null, this);
		} else {
			mLoadingPhotos = false;
			showPreview();
		}


	}

	/**
	 * Starts the application's loader for saved cards and addresses only when no usable pair is
	 * cached. A usable entry needs both a key and a value: startPurchase puts null values under
	 * GoogleWallet, so a map can be non-empty yet hold nothing usable.
	 */
	private void loadPaymentMethodsAndAddresses() {
		// Check about loading a credit card here.
		Map<PaymentMethod, CreditCard> ccMap = MosaicApplication.get(this).getLastCreditCards();
		Map<PaymentMethod, AddressRecord> addyMap = MosaicApplication.get(this).getLastAddresses();

		boolean needLoad = ccMap.size() == 0 || addyMap.size() == 0;

		if (!needLoad) {
			boolean foundCard = false;
			for (Map.Entry<PaymentMethod, CreditCard> rec : ccMap.entrySet()) {
				if (rec.getKey() != null && rec.getValue() != null) {
					foundCard = true;
					break;
				}
			}

			boolean foundAddy = false;
			for (Map.Entry<PaymentMethod, AddressRecord> rec : addyMap.entrySet()) {
				if (rec.getKey() != null && rec.getValue() != null) {
					foundAddy = true;
					break;
				}
			}
			needLoad = !foundCard || !foundAddy;
		}

		if (needLoad) {
			// The application object serves as the loader callbacks, so the loaded cards and
			// addresses land in its maps and not in this activity.
			getSupportLoaderManager().initLoader(0, null, MosaicApplication.get(this));
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The Wallet client lives only while the activity is visible. Nulling it here means a new
		// purchase tap builds a fresh client through initAndroidPay.
		if (googleApiClient != null) {
			googleApiClient.disconnect();
			googleApiClient = null;
		}
		mBitmaps.clear();
	}


	@SuppressLint("NewApi")
	private Drawable getBackgroundDrawable(Display display) {
		final int width, height;
		if (mBackground == null) {
			Point size = new Point();
			display.getSize(size);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inScaled = false;
			// Only the dimensions are read here; no pixel memory is allocated for this decode.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(
					getResources(),
					R.drawable.previewer_bg,
					o);
			float fsx = o.outWidth / (float)size.x;
			float fsy = o.outHeight / (float)size.y;
			float scale = 1.f / (fsx < fsy ? fsx : fsy);
			width = Math.round(o.outWidth * scale);
			height = Math.round(o.outHeight * scale);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inScaled = false;
			// Under memory pressure (trim level at or above RUNNING_MODERATE, or a memory class of
			// 48 MB or less on older releases), a sample size of 2 decodes at half width and half
			// height, a quarter of the pixels.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ActivityManager.RunningAppProcessInfo ainfo =
						new ActivityManager.RunningAppProcessInfo();
				ActivityManager.getMyMemoryState(ainfo);
				o2.inSampleSize = ainfo.lastTrimLevel >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
						? 2 : 1;
			} else {
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				o2.inSampleSize = am.getMemoryClass() <= 48 ? 2 : 1;
			}
			try {
				mBackground = BitmapFactory.decodeResource(
						getResources(), R.drawable.previewer_bg, o2);
			} catch (OutOfMemoryError e) {
				mBackground = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				mBackground.setPixel(0, 0, getResources().getColor(R.color.oom_preview));
			}
		} else {
			width = mBackground.getWidth();
			height = mBackground.getHeight();
		}
		BitmapDrawable drawable = new BitmapDrawable(getResources(), mBackground);
		// The bounds come from the scaled source size, not from the decoded bitmap, so a
		// half-sampled bitmap still fills the same area.
		drawable.setBounds(new Rect(0, 0, width, height));
		return drawable;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		boolean previouslyOrdered = getAlbum().getStatus() == Album.Status.PREVIOUSLY_ORDERED;
		mActionBarView = findViewById(R.id.fake_action_bar);
		mOrderButton = (Button)findViewById(R.id.order);
		mOrderButton.setOnClickListener(this);
		mPastOrderButton = (Button)findViewById(R.id.past_orders);
		mPastOrderButton.setOnClickListener(this);

		// With exactly one order the button opens that order's status, so its label is changed to
		// match.
		if (mOrders.size() == 1) {
			mPastOrderButton.setText(R.string.show_order);
		}

		mChangeColorButton = (ImageButton)findViewById(R.id.change_color);
		mChangeColorButton.setOnClickListener(this);

		mShuffleButton = (Button)findViewById(R.id.shuffle_cover);
		mShuffleButton.setOnClickListener(this);


		mAlbumView = (AlbumView)findViewById(R.id.album);

		// Provide contextual button text and visibility for previously ordered mosaics
		if (previouslyOrdered) {
			mOrderButton.setText(R.string.order_more);
			mShuffleButton.setVisibility(View.GONE);
			mPastOrderButton.setVisibility(View.VISIBLE);
			mChangeColorButton.setVisibility(View.GONE);
		}


		updateActionbar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the loading overlay so it does not stay attached to a destroyed activity.
		removeFullScreenLoading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAlbumView.onPause();
		// Recycles every pooled page texture under the same lock that loadPageBitmap uses to take
		// from the pool. After a resume, pages are drawn again into newly allocated bitmaps.
		synchronized (CurlMesh.gCachedBitmaps) {
			while (CurlMesh.gCachedBitmaps.size() > 0) {
				Bitmap b = CurlMesh.gCachedBitmaps.remove(0);
				b.recycle();
			}
		}
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the photos are loaded, an album that has not been ordered before needs at least 20
		// photos to be previewed; with fewer the screen closes. An album that was ordered before
		// is always shown.
		if (!mLoadingPhotos
				&& !(getAlbum().getStatus() == Album.Status.PREVIOUSLY_ORDERED)
				&& (MosaicApplication.get(this).getPhotos()).size() < 20) {

			finish();
		} else {
			mAlbumView.onResume();
			updateActionbar();
			checkForCrashes();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		updateActionbar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the current album, including cover and page color changes, through the book maker
		// before the activity may be killed.
		syncAlbum();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Loader<ArrayList<Photo>> onCreateLoader(int id, Bundle args) {
		// The overlay is shown as the loader is created and removed in onLoadFinished or
		// onLoaderReset.
		showFullScreenLoading();
		return new SmartAsyncTaskLoader<ArrayList<Photo>>(this) {
			@Override
			public ArrayList<Photo> loadInBackground() {
				// Decoding each thumbnail here, off the main thread, means the first page turns
				// hit a warm cache.
				ArrayList<Photo> photos = MosaicApplication.get(getContext()).getBookMaker().getPhotos(PreviewAlbum.this.getAlbum(), true);
				for (Photo photo : photos) { // warm up cache
					photo.loadThumb(getContext());
				}
				setLastLoad(photos);
				return getLastLoad();
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Photo>> loader) {
		removeFullScreenLoading();
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Photo>> loader, ArrayList<Photo> data) {
		mLoadingPhotos = false;
		removeFullScreenLoading();
		// The photos are stored in the application before showPreview, because PageProvider reads
		// them from there for the page count and page content.
		MosaicApplication.get(this).setPhotos(data);
		updateActionbar();
		showPreview();
	}

	public void showPreview() {
		mAlbumPageProvider = new PageProvider(this);
		mAlbumView.setPageProvider(mAlbumPageProvider);
		mAlbumView.setSizeChangedObserver(mAlbumPageProvider);
		mAlbumView.setAlbumActivityListener(this);
	}

	/**
	 * Sets the toggle icon and the button visibility. The color toggle shows only on a
	 * not-yet-ordered album whose front cover is open and mBackOpened is false. Shuffle shows only
	 * while the front cover is closed. Past orders shows only for a previously ordered album.
	 */
	public void updateActionbar() {
		boolean previouslyOrdered = getAlbum().getStatus() == Album.Status.PREVIOUSLY_ORDERED;

		if (!previouslyOrdered) {
			int color = getAlbum().getPageDrawColor();
			Drawable d = getResources().getDrawable(color == Color.BLACK ? R.drawable.toggle_black : R.drawable.toggle_white);
			mChangeColorButton.setImageDrawable(d);
		}

		mChangeColorButton.setVisibility(previouslyOrdered || !mOpened
				|| mBackOpened ? View.GONE : View.VISIBLE);
		mShuffleButton.setVisibility(previouslyOrdered || mOpened ? View.GONE
				: View.VISIBLE);
		mPastOrderButton.setVisibility(previouslyOrdered ? View.VISIBLE : View.GONE);

		// Re-registers the pre-draw listener, so the action bar bounds are measured again after
		// the visibility changes.
		mAlbumView.getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	public boolean onPreDraw() {
		Rect actionBarRect = new Rect();
		actionBarRect.left = mActionBarView.getLeft();
		actionBarRect.right = mActionBarView.getRight();
		actionBarRect.top = mActionBarView.getTop();
		actionBarRect.bottom = mActionBarView.getBottom();
		mAlbumView.setActionBarSize(actionBarRect);
		// Before layout the rectangle is empty. The listener stays registered until a real size is
		// seen, so the album view gets the laid-out bounds.
		if (!actionBarRect.isEmpty()) {
			mAlbumView.getViewTreeObserver().removeOnPreDrawListener(this);
		}
		// Returning true lets the current frame draw.
		return true;
	}

	@Override
	public void onClick(View v) {
		Tracker tracker = getTracker();
		switch (v.getId()) {
			case R.id.order:
				// restartLoader discards any earlier price load, so each tap fetches fresh prices.
				// The result comes back through the PriceLoadListener methods above.
				getSupportLoaderManager().restartLoader(R.id.price_and_estimates, null, PricePayLoad.getCallback(this, this));
				break;
			case R.id.past_orders:

				getTracker().track(this, "Past orders tapped");

				Intent orderIntent;
				// Several orders open the list screen; otherwise the status screen for the first
				// receipt is opened.
				if (mOrders.size() > 1) {
					orderIntent = new Intent(this, PastOrders.class);
					orderIntent.putParcelableArrayListExtra("orders", new ArrayList<OrderReceipt>(mOrders)) ;

				} else {
					orderIntent = OrderStatus.intentFor(this, mOrders.get(0), getAlbum());
				}

				startActivity(orderIntent);
				break;
			case R.id.change_color:
				int color = getAlbum().getPageDrawColor();
				tracker.track(
						this, color == Color.BLACK ? "White page button tapped" : "Black page button tapped");

				// The current color is still the old one here, so each of these branches picks the
				// opposite: a black page switches to white, and the button shows the toggle for
				// the new state.
				Drawable d = getResources().getDrawable(color == Color.BLACK ? R.drawable.toggle_white : R.drawable.toggle_black);
				mChangeColorButton.setImageDrawable(d);

				mAlbumView.changePageColor(color == Color.BLACK ?
						Color.WHITE : Color.BLACK);
				mAlbumView.getViewTreeObserver().addOnPreDrawListener(this);
				break;
			case R.id.shuffle_cover:
				tracker.track(
						this, "Shuffle Tapped");
				mAlbumView.shuffleCover();
				break;
		}
	}

	/**
	 * Supplies the AlbumView with page count and page textures. Page n carries faces 2n and 2n+1.
	 * Face 0 is the cover, faces 1 to 20 are photos 0 to 19, and face 21 is the back. Rendering is
	 * deferred until a face's texture is actually requested.
	 */
	static class PageProvider implements AlbumView.PageProvider, AlbumView.SizeChangedObserver {
		private static final int BACK_PAGE_INDEX = 21;

		private static final int COVER_PAGE_INDEX = 0;

		private PreviewAlbum mContext;

		public PageProvider(PreviewAlbum context) {
			mContext = context;
		}

		@Override
		public int getPageCount() {
			// Two faces per page, plus one for the cover and one for the back, rounded down. With
			// 20 photos that is (20+2)/2 = 11 pages and faces 0 to 21.
			return (MosaicApplication.get(mContext).getPhotos().size()+2) / 2;
		}

		/**
		 * Returns a target area in {@link android.graphics.Rect} that Photo should be drawn.
		 *
		 * @return {@link android.graphics.Rect} for the calculated target area of the Photo.
		 */
		private Rect calculatePictureBounds(int pageIndex, Rect pageBounds, int side) {
			int photoWidth;
			int photoHeight;

			int midX;
			int midY;

			// The returned fields named midX and midY are in fact the left and top of the photo
			// box. Cover example with a 600x800 page at left 0: the box is 312x417 at (153,191),
			// then the final inset grows it by 3 px per side to (150,188,468,611).
			if (pageIndex == COVER_PAGE_INDEX) {
				photoWidth = (int) (pageBounds.width() * 52.13f / 100);
				photoHeight = (int) (pageBounds.height() * 52.17f / 100);
				midX = (int) (pageBounds.width() * 25.64f / 100)
						+ pageBounds.left;
				midY = (int) (pageBounds.height() * 23.91f / 100);
			} else {
				// Interior faces get a square box. For a 589x800 front face whose left is 11, the
				// side is 427 and the box starts at (67+11, 104), giving (78,104,505,531).
				photoWidth = photoHeight = (int) (pageBounds.width() * 72.64f / 100);
				midY = (int) (pageBounds.height() * 13.04f / 100);
				if (side == CurlPage.SIDE_FRONT) {
					midX = (int) (pageBounds.width() * 11.53f / 100)
							+ pageBounds.left;
				} else {
					midX = (int) (pageBounds.width() * 15.81f / 100);
				}
			}

			int left = midX;
			int top = midY;
			int right = left + photoWidth;
			int bottom = top + photoHeight;

			// The back face reuses the interior box only to find its horizontal center. For a
			// 589x800 back face, the interior box is x 93..520. The small box is 76x113, so its
			// left is 93+213-38 = 268 and it spans 268..344, with its bottom at 800-41 = 759.
			if (pageIndex == BACK_PAGE_INDEX) {
				photoWidth = (int) (pageBounds.width() * 13.00f / 100);
				photoHeight = (int) (pageBounds.height() * 14.13f / 100);
				int halfWidth = (right - left) / 2;
				left = halfWidth + left - photoWidth / 2;
				right = left + photoWidth;
				bottom = pageBounds.height() - (int) (pageBounds.height() * 5.21 / 100);
				top = bottom - photoHeight;
			}


			Rect r = new Rect(left, top, right, bottom);
			if (pageIndex == COVER_PAGE_INDEX) {
				int off = (int)(pageBounds.width() * 0.64f / 100);
				r.inset(-off, -off);
			}
			return r;
		}

		/**
		 * Taking the smaller of the two ratios fits the whole image inside the box. A 400x300
		 * image in a 435x435 box gets min(1.0875, 1.45) = 1.0875.
		 */
		private float calculateScaleFactor(int nativeWidth, int nativeHeight, int maxWidth, int maxHeight) {
			float wf = maxWidth / (float) nativeWidth;
			float hf = maxHeight / (float) nativeHeight;
			return Math.min(wf, hf);
		}

		/**
		 * Fits the image inside desiredDimensions, keeping aspect ratio and center. The passed
		 * rectangle is changed in place and returned. In the 400x300 into 435x435 case the result
		 * is 435x326, centered on the old center.
		 */
		private Rect calculateScaleRect(int nativeWidth, int nativeHeight, Rect desiredDimensions) {
			// Target Rect is the final Rect in the drawing space
			float sf = calculateScaleFactor(nativeWidth, nativeHeight, desiredDimensions.width(), desiredDimensions.height());

			int fwidth = (int) (nativeWidth * sf);
			int fheight = (int) (nativeHeight * sf);
			Rect outRect = new Rect(desiredDimensions);
			desiredDimensions.left = outRect.centerX() - fwidth / 2;
			desiredDimensions.top = outRect.centerY() - fheight / 2;
			desiredDimensions.right = desiredDimensions.left + fwidth;
			desiredDimensions.bottom = desiredDimensions.top + fheight;
			return desiredDimensions;
		}


		/**
		 * Fills the whole canvas with the side's page gradient. Black pages draw it at alpha 0xbf,
		 * 191 of 255, over the page color. The gradient is stretched only horizontally, and only
		 * when the page is wider than the bitmap. CLAMP repeats edge pixels past the bitmap.
		 */
		private void drawBackground(Canvas canvas, RectF bounds, int side) {
			Paint p = new Paint();
			p.setDither(true);

			Resources res = mContext.getResources();
			BitmapDrawable bg;
			if (MosaicApplication.get(mContext).getAlbum().getPageDrawColor() == Color.WHITE) {
				bg = (BitmapDrawable) res.getDrawable(side == CurlPage.SIDE_FRONT
						? R.drawable.white_right_page_gradient :
						R.drawable.white_left_page_gradient);
			} else {
				p.setAlpha(0xbf);

				bg = (BitmapDrawable) res.getDrawable(side == CurlPage.SIDE_FRONT
						? R.drawable.black_right_page_gradient :
						R.drawable.black_left_page_gradient);
			}

			Bitmap bgBmp = bg.getBitmap();
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			if (bounds.width() > bgBmp.getWidth()) {
				canvas.scale(bounds.width() / bgBmp.getWidth(), 1);
			}
			p.setFilterBitmap(true);
			p.setShader(new BitmapShader(bgBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			canvas.drawPaint(p);
			canvas.restore();
		}

		/**
		 * Renders one face. It takes a pooled texture or allocates one with power-of-two
		 * dimensions, fills it with the page color and gradient, then draws the face's content
		 * clipped to a rounded rectangle. When the content is missing, the face is returned with
		 * its background only.
		 */
		final Bitmap loadPageBitmap(int width, int height, int pageIndex, int side) {

			Bitmap textureBitmap = null;
			synchronized (CurlMesh.gCachedBitmaps) {
				if (CurlMesh.gCachedBitmaps.size() > 0) {
					textureBitmap = CurlMesh.gCachedBitmaps.remove(0);
				}
			}

			// Allocate new texture if necessary.
			if (textureBitmap == null) {
				textureBitmap = Bitmap.createBitmap(Utils.nextPowerOf2(width),
						Utils.nextPowerOf2(height), Bitmap.Config.ARGB_8888);
			}


			// A reused texture still holds an old face, so it is cleared to the page color before
			// drawing.
			textureBitmap.eraseColor(MosaicApplication.get(mContext).getAlbum().getPageDrawColor());
			Canvas canvas = new Canvas(textureBitmap);
			RectF r = new RectF(0, 0, width, height);
			drawBackground(canvas, r, side);

			Rect paperBounds = new Rect(0, 0, width, height);
			// A 1.88% strip is trimmed from the binding edge. This is the left edge on a
			// right-hand face (SIDE_FRONT) and the right edge otherwise. At a width of 600 that strip
			// is 11 px.
			int gutterX = (int) (paperBounds.width() * 1.88f / 100);
			Rect pageBounds = new Rect(paperBounds);

			if (side == CurlPage.SIDE_FRONT) {
				pageBounds.left += gutterX;
			} else {
				pageBounds.right -= gutterX;
			}

			/// Calculated Photo target area with in pageBounds
			Rect pictureArea = calculatePictureBounds(pageIndex, pageBounds, side);

			Bitmap pageContext = getPhotoContentOfPage(pageIndex, pictureArea);

			if (pageContext == null) {
				mContext.getTracker().track(mContext, "Page Context Null");
				return textureBitmap;
			}

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setFilterBitmap(true);
			p.setShader(new BitmapShader(pageContext, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			float radius = mContext.getResources().getDimension(R.dimen.previewer_page_corner_radius);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			RectF photoFrame = new RectF(0, 0, pageContext.getWidth(), pageContext.getHeight());
			// On the cover, a fixed sub-region of the cover thumbnail is moved to the center of
			// the picture area. It is then scaled so it spans coverCoverage of the paper's width
			// and height.
			if (pageIndex == COVER_PAGE_INDEX) {
				Resources resources = mContext.getResources();
				TypedValue temp = new TypedValue();
				//Find center of cover page. offset the center of the image so the primary image of the cover
				//is centered on the cover itself.
				float midX = 0.29695886f * pageContext.getWidth();
				float midY = 0.2647585f * pageContext.getHeight();
				photoFrame = new RectF(midX, midY, 0.46690518f * pageContext.getWidth() + midX, 0.46690518f * pageContext.getHeight() + midY);

				canvas.translate(pictureArea.centerX() - photoFrame.centerX(), pictureArea.centerY() - photoFrame.centerY());
				resources.getValue(R.dimen.preview_cover_coverage, temp, true);
				float coverCoverage = temp.getFloat();
				float scaleX =  paperBounds.width() * coverCoverage / photoFrame.width();
				float scaleY =  paperBounds.height() * coverCoverage / photoFrame.height();
				canvas.scale(scaleX, scaleY,
						photoFrame.centerX(), photoFrame.centerY());
				// Cover Page
			} else if (pageIndex < BACK_PAGE_INDEX) {
				// Calculate Internal Pages

				Rect scaleRect = calculateScaleRect((int) photoFrame.width(), (int) photoFrame.height(), pictureArea);
				canvas.translate(pageBounds.width() / 2 - photoFrame.width() / 2,
						pageBounds.height() / 2 - photoFrame.height() / 2);
				canvas.scale(scaleRect.width() / photoFrame.width(), scaleRect.height() / photoFrame.height(),
						photoFrame.centerX(), photoFrame.centerY());
			} else {
				// Back face: the logo is placed at the picture area's horizontal center, aligned
				// to the page bottom, and drawn at the fixed 0.75 scale.
				canvas.translate(pictureArea.centerX() - photoFrame.centerX(), pageBounds.height() - photoFrame.height());
				float scale = getScale();
				canvas.scale(scale, scale,
						photoFrame.centerX(), photoFrame.centerY());
			}
			// The shader paints the content bitmap, and the rounded rectangle clips it to the
			// frame's corners. The transform set above positions it.
			canvas.drawRoundRect(photoFrame, radius, radius, p);
			canvas.restore();

			return textureBitmap;
		}

		/**
		 * Chooses the content bitmap for a face. The cover uses the album thumbnail, fetched by
		 * mosaic id when missing. Face i below the back uses photo i-1, requested at the picture
		 * area's size. The back uses a logo that contrasts with the page: a white page gets the
		 * black logo.
		 */
		private Bitmap getPhotoContentOfPage(int pageIndex, Rect pictureArea) {

			Bitmap pageContext;
			if (pageIndex == COVER_PAGE_INDEX) {
				MosaicApplication app = MosaicApplication.get(mContext);
				Album a = app.getAlbum();
				if (a.getThumb() == null) {
					a.setThumb(app.getBookMaker().getAlbumThumbByMosaicId(a.getMosaicId()));
				}
				pageContext = a.getDeferredBitmap(null).get();
			} else if (pageIndex < BACK_PAGE_INDEX) {
				// Pictures of the pages.
				Photo photo = MosaicApplication.get(mContext).getPhotos().get(pageIndex - 1);

				DeferredBitmap db = photo.getDeferredBitmap(pictureArea.width(), pictureArea.height());
				pageContext = db.get();
			} else {
				int color = MosaicApplication.get(mContext).getAlbum().getPageDrawColor();
				pageContext = ((BitmapDrawable) mContext.getResources().getDrawable( color == Color.WHITE ?
								R.drawable.logo_black : R.drawable.logo_white)).getBitmap();
			}
			return pageContext;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, final int index) {
			// Page Bounds for the way the paper is filling the view.

			final int scaledWidth = (int) (width * getScale());
			final int scaledHeight = (int) (height * getScale());

			final int bitmapIndex1 = index * 2;
			final int bitmapIndex2 = bitmapIndex1 + 1;

			RectF pageBounds = new RectF(0, 0, scaledWidth, scaledHeight);

			// Bitmaps for the page. Two faces for each page object.
			DeferredBitmap front = new DeferredBitmap() {
				@Override
				public Bitmap get() {
					return loadPageBitmap(scaledWidth, scaledHeight, bitmapIndex1, CurlPage.SIDE_FRONT);
				}
			};
			DeferredBitmap back = new DeferredBitmap() {
				@Override
				public Bitmap get() {
					return loadPageBitmap(scaledWidth, scaledHeight, bitmapIndex2, CurlPage.SIDE_BACK);
				}
			};

			page.setTexture(pageBounds, front, CurlPage.SIDE_FRONT);
			page.setTexture(pageBounds, back, CurlPage.SIDE_BACK);
		}

		/**
		 * Shared by updatePage for texture size and by the back-face logo scale; changing it
		 * affects both.
		 */
		private float getScale() {
			return .75f;
		}

		@Override
		public void onSizeChanged(int width, int height) {

		}

		@Override
		public void shuffleCover() {
			Album album = MosaicApplication.get(mContext).getAlbum();
			ArrayList<Photo> photos = MosaicApplication.get(mContext).getPhotos();
			album.shuffleCover(photos);
			// After reshuffling, the cover thumbnail is rebuilt with the activity's bitmap cache,
			// so the new cover appears in the preview.
			MosaicApplication.get(mContext).getCoverPageBuilder().buildThumb(mContext, album, photos, mContext.mBitmaps);
		}

		@Override
		public void changePageColor(int albumPageColor) {
			Album album = MosaicApplication.get(mContext).getAlbum();
			// Any value other than WHITE is stored as black.
			album.setPageColor(albumPageColor == Color.WHITE ? PageColor.WHITE
					: PageColor.BLACK);
		}
	}

	@Override
	public void onFrontCoverOpened() {
		mOpened = true;
		updateActionbar();
		getTracker().track(this, "Front cover opened");
	}

	@Override
	public void onFrontCoverClosed() {
		mOpened = false;
		updateActionbar();
	}

	@Override
	public void onBackCoverOpened() {
		// Clears mBackOpened, which lets updateActionbar show the color toggle again while the
		// front cover is open.
		mBackOpened = false;
		updateActionbar();
	}

	@Override
	public void onBackCoverClosed() {
		// Sets mBackOpened, which makes updateActionbar hide the color toggle.
		mBackOpened = true;
		updateActionbar();
		getTracker().track(this, "Back cover closed");
	}

	@Override
	public void onPageTurned() {
		// trackUnique is used so that page turns are not recorded as separate events each time.
		getTracker().trackUnique(this, "Page turned");
	}

	@Override
	public void onLastPageTurned() {
		getTracker().track(this, "Last page turned");
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Returning false keeps the options menu panel from appearing.
		return false;
	}

	private void syncAlbum() {
		Album album = MosaicApplication.get(this).getAlbum();
		// Used before saving state and before handing the album to the purchase screen, so the
		// persisted album matches the preview.
		MosaicApplication.get(this).getBookMaker().sync(this, album);
	}

	/**
	 * Created per purchase attempt in initAndroidPay; disconnected and cleared in onStop.
	 */
	private GoogleApiClient googleApiClient;

	// Google Wallet Specific Code
	public void startPurchase() {
		// Reset the Google Wallet credit card and address.
		MosaicApplication.get(this).getLastAddresses().put(PaymentMethod.GoogleWallet, null);

		MosaicApplication.get(this).getLastCreditCards().put(PaymentMethod.GoogleWallet, null);

		MosaicApplication.get(this).setGoogleWalletAvailable(false);
		MosaicApplication.get(this).setGoogleWalletPreauth(false);
		MosaicApplication.get(this).setGoogleWalletTransactionId(null);

		initAndroidPay();
	}

	private void initAndroidPay() {
		// Once connected, the client asks Wallet whether the user is pre-authorized; the answer
		// arrives in onActivityResult. If the connection fails, the flow goes straight to the card
		// purchase screen.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wallet.API, new Wallet.WalletOptions.Builder()
						.setEnvironment(MosaicApplication.get(this).getGoogleWalletEnvironment())
						.setTheme(0)
						.build())
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle bundle) {
						MosaicApplication.get(getApplicationContext()).setGoogleWalletAvailable(true);
						Wallet.Payments.checkForPreAuthorization(googleApiClient, REQUEST_CODE_CHECK_PREAUTHORIZATION);
					}

					@Override
					public void onConnectionSuspended(int i) {

					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {
						creditFlow();
					}
				}).build();
		googleApiClient.connect();
	}

	/**
	 * These codes route Wallet results in onActivityResult: first the pre-authorization check,
	 * then the masked wallet load.
	 */
	private static final int REQUEST_CODE_CHECK_PREAUTHORIZATION = 1234;
	private static final int REQUEST_CODE_LOAD_MASKED_WALLET = 2345;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_CHECK_PREAUTHORIZATION:
				switch (resultCode) {
					case Activity.RESULT_OK:
						boolean userIsPreAuthorized = data.getBooleanExtra("com.google.android.gm.wallet.EXTRA_IS_USER_PREAUTHORIZED", false);
						MosaicApplication.get(this).setGoogleWalletPreauth(userIsPreAuthorized);
						Log.i("PreviewAlbum", "preauth=" + userIsPreAuthorized);
						// A pre-authorized user moves on to loading the masked wallet. Any other
						// result, including a cancel, falls through to the card flow below.
						if (userIsPreAuthorized) {
							MaskedWalletRequest maskedWalletRequest = buildGoogleMaskedWalletRequest(1);
							Wallet.Payments.loadMaskedWallet(googleApiClient, maskedWalletRequest, REQUEST_CODE_LOAD_MASKED_WALLET);
							return; // the purchase flow continues once the masked wallet is returned
						}
						break;
					case Activity.RESULT_CANCELED:
						break;
					default:
						int errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
						Log.i("PreviewAlbum", "errorCode=" + errorCode);
						break;
				}
				creditFlow();
				break;
			case REQUEST_CODE_LOAD_MASKED_WALLET:
				switch (resultCode) {
					case Activity.RESULT_OK:
						MaskedWallet maskedWallet =
								data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
						resolveGoogleMaskedWallet(maskedWallet);
						creditFlow();
						return;
					case Activity.RESULT_CANCELED:
						break;
					default:
						int errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
						Log.i("PreviewAlbum", "errorCode=" + errorCode);
						break;
				}
				// Without a masked wallet, pre-authorization is cleared, so creditFlow does not
				// add the Wallet extras.
				MosaicApplication.get(this).setGoogleWalletPreauth(false);
				creditFlow();
				break;
			default:
				break;
		}
	}

	/**
	 * Picks the purchase screen. Saved order information selects the saved-information screen,
	 * which gets Wallet extras when pre-authorization stands; otherwise the plain purchase screen
	 * opens. The album is synced and packed into the intent in both cases.
	 */
	private void creditFlow() {
		removeFullScreenLoading();
		Class<? extends Activity> nextActivity = PurchaseMosaic.class;
		final Tracker tracker = getTracker();

		Intent intent;

		if (isPreviouslySavedOrderInformationAvailable()) {
			nextActivity = PurchaseMosaicWithSavedInformation.class;
			intent = new Intent(this, nextActivity);
			if (MosaicApplication.get(this).isGoogleWalletPreauth()) {
				intent.putExtra("com.pellavan.mosaic.extra.PaymentMethod", PaymentMethod.GoogleWallet.getCode());
				intent.putExtra("com.pellavan.mosaic.extra.WalletPreauthorized", true);
				tracker.track(this, "Show Order");
			} else {
				tracker.track(this, "Show Return Order");
			}

		} else {
			intent = new Intent(this, nextActivity);
			tracker.track(this, "Show Order");
		}

		syncAlbum();
		IntentUtils.packAlbum(intent, getAlbum());
		startActivity(intent);
	}

	/**
	 * True when a card and an address are both saved under the same payment method, card or
	 * Wallet. A card from one method with an address from the other does not count.
	 */
	private boolean isPreviouslySavedOrderInformationAvailable() {
		final MosaicApplication app = MosaicApplication.get(this);

		return (app.getLastAddresses().get(PaymentMethod.CreditCard) != null
				&& app.getLastCreditCards().get(PaymentMethod.CreditCard) != null)
				|| (app.getLastAddresses().get(PaymentMethod.GoogleWallet) != null
				&& app.getLastCreditCards().get(PaymentMethod.GoogleWallet) != null);

	}

}
