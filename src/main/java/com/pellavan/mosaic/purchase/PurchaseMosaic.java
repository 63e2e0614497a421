/*
 * Runs a two-step checkout for an album. The first screen takes email, shipping address and
 * quantity, and the second takes the card, gift choice and coupon and shows the order summary. On
 * create it restarts an upload service tagged with a random request id, and a broadcast receiver
 * acts only on service reports carrying that id. A purchase needs a validated card from one loader
 * and an order from another loader, which starts only after the upload succeeds. The loader
 * callback that finishes second calls buildAndPurchaseOrder, which fills the order and runs
 * PurchaseMosaicAsyncTask. A Google Wallet path instead loads a masked wallet and hands off to
 * PurchaseMosaicWithSavedInformation.
 */
package com.pellavan.mosaic.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.ServiceUtils;
import com.pellavan.mosaic.app.SmartBroadcastReceiver;
import com.pellavan.mosaic.app.UploadPhotoService;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;
import com.pellavan.mosaic.database.loaders.ValidateCreditCardLoader;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseMosaic
	extends MosaicActivity
	implements Changable.ValueChangedListener, FragmentManager.OnBackStackChangedListener,
	LoaderManager.LoaderCallbacks<PurchaseMosaicRequest.Order>, PurchaseMosaicAsyncTask.PurchaseListener,
	GoogleWalletPaymentListener, SummaryFragment.CouponListener
{

	/**
	 * Tags under which the two step fragments are added to the container and found again after the
	 * activity is recreated.
	 */
	private static final String BUNDLE1 = "ONE";
	private static final String BUNDLE2 = "TWO";

	private FragmentBundleOne mBundleOne;
	private FragmentBundleTwo mBundleTwo;
	/**
	 * The one button shared by both steps; setup swaps its click listener and label for the step
	 * being shown.
	 */
	private View mButton;

	/**
	 * The card returned by the validation loader; stays null until a validation succeeds.
	 */
	private CreditCard mCreditCardData;
	/**
	 * Order produced by the loader with id R.id.button, which starts only after the upload
	 * succeeds; onLoaderReset sets it back to null.
	 */
	private PurchaseMosaicRequest.Order mOrder;
	/**
	 * Purchase task kept across configuration changes through
	 * onRetainCustomNonConfigurationInstance and read back in onCreate.
	 */
	private PurchaseMosaicAsyncTask mTask;

	/**
	 * Built on each wallet tap and disconnected and dropped in onStop.
	 */
	private GoogleApiClient googleApiClient;

	/**
	 * Key of the upload request id, used in the saved state and in the upload service intent
	 */
	private static final String NONCE = "NONCE";
	/**
	 * Random id put on the upload service intent. The receiver drops reports whose source intent
	 * carries another id, and it is saved in state so a recreated activity still matches the
	 * running upload.
	 */
	private ParcelUuid mUploadRequest;
	/**
	 * Set by the Complete order tap and cleared on any failure. It gates the progress display and
	 * the purchase, and it makes onResumeFragments leave the screens alone.
	 */
	private boolean mSending;
	/**
	 * Error reported by the upload service; while set, buildAndPurchaseOrder shows it instead of
	 * buying.
	 */
	private Throwable mBackgroundError;
	/**
	 * Registered through init in onCreate, and unregistered after an upload success or in
	 * onDestroy.
	 */
	private SmartBroadcastReceiver mReceiver = new SmartBroadcastReceiver(ServiceUtils.SUGGESTED_FILTER)
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The service's own intent is nested in the extra; its class loader is set so the
			// ParcelUuid in its extras can be read.
			Intent source = intent.getParcelableExtra("com.pellavan.mosaic.extra.source");
			source.setExtrasClassLoader(PurchaseMosaic.class.getClassLoader());
			ParcelUuid nonce = source.getParcelableExtra(NONCE);
			if ((nonce != null) && (mUploadRequest != null) && mUploadRequest.equals(nonce))
			{
				if (TextUtils.equals("com.pellavan.mosaic.action.SERVICE_ERROR", intent.getAction()))
				{
					mBackgroundError = (Throwable) intent.getSerializableExtra("com.pellavan.mosaic.extra.issue");
					// A card already validated for an order waiting on the upload ends with the error.
					if (mSending && (mCreditCardData != null))
					{
						buildAndPurchaseOrder();
					}
				}
				else if (TextUtils.equals("com.pellavan.mosaic.action.SERVICE_SUCCESS", intent.getAction()))
				{
					// Success starts the order loader, whose onLoadFinished may complete the
					// purchase, and stops any further reports from being handled.
					getSupportLoaderManager().restartLoader(R.id.button, null, PurchaseMosaic.this);
					unregister(PurchaseMosaic.this);
				}
				else if (TextUtils.equals("com.pellavan.mosaic.action.SERVICE_PROGRESS",
						intent.getAction()) && mSending)
				{
					// Missing extras default to 20 parts in total, with all of them still pending.
					int total = intent.getIntExtra("total_parts", 20);
					int left = intent.getIntExtra("total_pending_parts", total);
					boolean paused = intent.getBooleanExtra("paused", false);
					if (paused)
					{
						showFullScreenLoading(getString(R.string.waiting_for_network));
					}
					else if (left == 0)
					{
						showFullScreenLoading(getText(R.string.ordering));
					}
					else
					{
						// The photo being uploaded counts as the current one, capped at the total.
						// For example, total 20 and left 5 shows "16 of 20", and left 20 shows "1
						// of 20".
						int uploaded = Math.min(total, (total - left + 1));
						showFullScreenLoading(getString(
								R.string.uploading_x_of_n_photos, uploaded, total));
					}
					// Tracked on every progress report received while sending.
					getTracker().track(PurchaseMosaic.this, "Uploading photos shown",
							"user", MosaicApplication.get(context).getUserNewReturning());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// A saved locale that differs from the current one closes the activity instead of
			// restoring it.
			Locale locale = (Locale) savedInstanceState.getSerializable("locale");
			if ((locale != null) && !locale.equals(MosaicLocale.getLocale()))
			{
				finish();
				return;
			}
		}
		// Null on a fresh start; otherwise this is the purchase task retained before a
		// configuration change.
		mTask = getLastCustomNonConfigurationInstance();
		// In production on API 16 and up, FLAG_SECURE keeps screenshots and non-secure displays
		// from showing the card entry screens.
		if ((MosaicApplication.get(PurchaseMosaic.this).getEnvironment() == Environment.PRODUCTION) &&
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentViewWithProgress(R.layout.activity_order, 0.75f, 0.5f);

		// Reusing the saved id lets reports from the upload that is already running still match;
		// only a first start or a lost id gets a new one.
		if (savedInstanceState != null)
		{
			mUploadRequest = savedInstanceState.getParcelable(NONCE);
		}
		// we may have died
		if (mUploadRequest == null)
		{
			mUploadRequest = new ParcelUuid(UUID.randomUUID());
		}
		Album album = IntentUtils.getAlbum(this, getIntent());
		Intent intent = UploadPhotoService.createIntent(this, album);
		// The restarted upload reports back with this id, which is what the receiver compares.
		intent.putExtra(NONCE, mUploadRequest);

		// Kill and restart the service
		stopService(intent);
		startService(intent);

		// Register for future messages
		mReceiver.init(this, savedInstanceState);


		// Lets onBackStackChanged rewire the button for step one when back leaves step two.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Each fragment is created only if none with its tag exists, so a recreated activity keeps
		// the restored ones; the transaction is committed only if something was added.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(BUNDLE1);
		if (fragment == null)
		{
			fragment = Fragment.instantiate(this, FragmentBundleOne.class.getName());
			transaction.add(R.id.container, fragment, BUNDLE1);
		}
		fragment = getSupportFragmentManager().findFragmentByTag(BUNDLE2);
		if (fragment == null)
		{
			fragment = Fragment.instantiate(this, FragmentBundleTwo.class.getName());
			transaction.add(R.id.container, fragment, BUNDLE2);
		}
		if (!transaction.isEmpty())
		{
			transaction.commit();
		}
		mButton = findViewById(R.id.button);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		// The wallet client is not kept across a stop; onPayWithGoogleWallet builds a new one on
		// the next tap.
		super.onStop();
		if (googleApiClient != null)
		{
			googleApiClient.disconnect();
			googleApiClient = null;
		}
	}

	@Override
	protected void onResumeFragments()
	{
		// While an order is being sent nothing here runs, not even the superclass call, so the
		// loading state and the current step stay as they are.
		if (!mSending)
		{
			super.onResumeFragments();
			FragmentTransaction supportTransaction = getSupportFragmentManager()
					.beginTransaction();
			mBundleOne = (FragmentBundleOne) getSupportFragmentManager()
					.findFragmentByTag(BUNDLE1);

			// The wallet listener is set again on each resume because the fragment may be a new
			// instance.
			mBundleOne.setGoogleWalletPaymentListener(this);

			mBundleTwo = (FragmentBundleTwo) getSupportFragmentManager()
					.findFragmentByTag(BUNDLE2);

			// An empty back stack means step one. Any entry, such as the "payment" one added by
			// the step-one button, means step two is shown.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			{
				setup(mBundleOne, R.string.payment_information);
				supportTransaction.hide(mBundleTwo).show(mBundleOne);
			}
			else
			{
				setup(mBundleTwo, R.string.complete_order);
				supportTransaction.hide(mBundleOne).show(mBundleTwo);
			}
			if (!supportTransaction.isEmpty())
			{
				supportTransaction.commit();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Closes unless the album was ordered before or has at least 20 photos; for example, a new
		// album with 19 photos finishes the activity.
		if ((MosaicApplication.get(this).getAlbum().getStatus() != Album.Status.PREVIOUSLY_ORDERED)
				&& MosaicApplication.get(this).getPhotos().size() < 20)
		{
			finish();
		}
	}

	/**
	 * Wires the shared button for the given step and sets its label to text. The step-one click
	 * checks email and address and moves on; the step-two click checks the card and starts
	 * sending.
	 */
	public void setup(final Fragment fragment, int text)
	{
		if (fragment instanceof FragmentBundleOne)
		{
			setTitle(R.string.order_information);
			FragmentBundleOne one = (FragmentBundleOne) fragment;
			// Quantity changes come back through valueChanged.
			one.getQuantity().registerValueChangeListener(this);
			MosaicApplication app = MosaicApplication.get(this);
			one.getQuantity().setPriceInfo(app.getCurrentPriceInfo());
			one.getShippingAddress().requestFocus();
			one.setCouponMessage();
			mButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Email events are collected before address events, so the email's first
					// problem is the one shown.
					ArrayList<Validator.ValidationEvent> events =
							new ArrayList<Validator.ValidationEvent>();
					FragmentTransaction supportTransaction = getSupportFragmentManager()
							.beginTransaction();
					events.addAll(mBundleOne.getEmail().getValidationEvents());
					events.addAll(mBundleOne.getShippingAddress().getValidationEvents());
					if (!events.isEmpty())
					{
						showValidationDialog(events.get(0));
					}
					else
					{
						// The "payment" back stack entry lets back return to step one and triggers
						// onBackStackChanged.
						supportTransaction.addToBackStack("payment").show(mBundleTwo)
								.hide(mBundleOne).commit();
						setup(mBundleTwo, R.string.complete_order);
						MosaicApplication.get(v.getContext()).getTracker().track(v.getContext(),
								"Payment Information tapped");
						// The address premises value is passed as the user's name here and in
						// validateCreditCard.
						trackPurchasingUser(mBundleOne.getEmail().getEmailAddress(),
								mBundleOne.getShippingAddress().getAddress().getPremises());
					}
				}
			});

		}
		else if (fragment instanceof FragmentBundleTwo)
		{
			setTitle(R.string.payment_information);
			// The summary takes quantity and address from step one, so its total matches what was
			// entered there.
			int qty = mBundleOne.getQuantity().getQuantity();
			Address address = mBundleOne.getShippingAddress().getAddress();

			mBundleTwo.getCreditCardForm().requestFocus();
			mBundleTwo.getOrderSummaryFragment().setQuantity(qty);
			mBundleTwo.getOrderSummaryFragment().setPrices(address,
					MosaicApplication.get(this).getCurrentPriceInfo());
			loadCoupon();
			mButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					List<Validator.ValidationEvent> events = mBundleTwo.getCreditCardForm()
							.getValidationEvents();
					if (!events.isEmpty())
					{
						showValidationDialog(events.get(0));
					}
					else
					{
						// The loading screen goes up, sending starts and the button is disabled so
						// a second tap can't submit again. The purchase follows once both the card
						// and the order are ready.
						showFullScreenLoading(getText(R.string.ordering));
						mSending = true;
						v.setEnabled(false);
						getTracker().track(PurchaseMosaic.this, "Complete order tapped");
						validateCreditCard();
					}
				}
			});
		}
		((TextView) mButton).setText(text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
		// Request code passed to loadMaskedWallet in onPayWithGoogleWallet.
		case REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
			removeFullScreenLoading();
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				// The masked wallet is resolved, and the saved-information checkout opens for the
				// same album with Google Wallet as the payment method.
				MaskedWallet maskedWallet = intent
						.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
				resolveGoogleMaskedWallet(maskedWallet);
				getTracker().track(this, "Wallet successful");

				intent = new Intent(this, PurchaseMosaicWithSavedInformation.class);
				IntentUtils.packAlbum(intent, IntentUtils.getAlbum(this, getIntent()));
				intent.putExtra("com.pellavan.mosaic.extra.PaymentMethod", PaymentMethod.GoogleWallet.getCode());
				startActivity(intent);
				break;
			case Activity.RESULT_CANCELED:
				//TODO: user canceled
				break;
			default:
				// -1 when the result carries no error code.
				int errorCode = intent.getIntExtra(
						"com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
				Log.i("PurchaseMosaic", "errorCode=" + errorCode);
				// This code gets the spending-limit message; any other code is formatted into the
				// generic wallet error message.
				if (errorCode == 406)
				{
					showDialogWith(getSupportFragmentManager().beginTransaction(),
							getText(R.string.google_wallet_error_title),
							getText(R.string.google_wallet_error_message_spending_limit_exceeded),
							getText(android.R.string.yes),
							"google-wallet-error");
				}
				else
				{
					showDialogWith(getSupportFragmentManager().beginTransaction(),
							getText(R.string.google_wallet_error_title),
							String.format((String) getText(R.string.google_wallet_error_message),
									errorCode),
							getText(android.R.string.yes),
							"google-wallet-error");
				}
				getTracker().track(this, "Google Wallet error: " + errorCode);
				break;
			}
			break;
		default:
		}
	}

	@Override
	public void valueChanged(int id)
	{
		// Only a change to the shipping address is passed on, and it goes to the quantity
		// fragment.
		if (mBundleOne.getShippingAddress().getId() == id)
		{
			Address address = mBundleOne.getShippingAddress().getAddress();
			mBundleOne.getQuantity().setAddress(address);
		}

	}

	/**
	 * Restarts the validation loader with the current form values, so each Complete order tap
	 * validates what is entered now. Success stores the card and may start the purchase; failure
	 * ends the sending and shows the error.
	 */
	public void validateCreditCard()
	{
		final CreditCardFormFragment creditCardForm = mBundleTwo.getCreditCardForm();
		final String emailAddress = mBundleOne.getEmail().getEmailAddress();
		final String name = mBundleOne.getShippingAddress().getAddress().getPremises();
		getSupportLoaderManager().restartLoader(R.id.validate_card, null,
				new LoaderManager.LoaderCallbacks<Pair<Exception, CreditCard>>()
				{
					// Loader id remembered in onCreateLoader so the failure path can destroy the
					// same loader.
					private Integer id;

					@Override
					public Loader<Pair<Exception, CreditCard>>
							onCreateLoader(int id, Bundle arguments)
							{
								this.id = id;
								return new ValidateCreditCardLoader(PurchaseMosaic.this,
										creditCardForm.getCardType(),
										creditCardForm.getLastFourDigits(),
										getMosaicApplication().getMosaicAccount(),
										name,
										emailAddress,
										creditCardForm.getCreditCardNumber(),
										creditCardForm.getExpirationDate(),
										creditCardForm.getCvv());
							}

					@Override
					public void onLoaderReset(Loader<Pair<Exception, CreditCard>> loader)
					{
					}

					@Override
					public void onLoadFinished(Loader<Pair<Exception, CreditCard>> loader,
							Pair<Exception, CreditCard> data)
					{
						// A failed validation ends the sending. The loading screen goes away, the
						// button is enabled again and the error is shown.
						if (data.first != null)
						{
							if (this.id != null)
							{
								getSupportLoaderManager().destroyLoader(this.id);
							}
							removeFullScreenLoading();
							MosaicLog.e("Verification", "Failed to verify %s", data.first);
							mSending = false;
							findViewById(R.id.button).setEnabled(true);
							postErrorMessage(data.first);
							getTracker().track(PurchaseMosaic.this,
									"Braintree card validation error");
							return;
						}
						getSupportLoaderManager().destroyLoader(R.id.validate_card);
						mCreditCardData = data.second;
						// The purchase needs both the validated card and the loaded order, and
						// these arrive in either order. Whichever callback finishes second calls
						// buildAndPurchaseOrder. The same check appears in onLoadFinished. After an
						// upload error no order loads, and buildAndPurchaseOrder reports the error.
						if (mSending)
						{
							if ((mCreditCardData != null) && ((mOrder != null) || (mBackgroundError != null)))
							{
								buildAndPurchaseOrder();
							}
						}
					}

				});
	}

	@Override
	public void onBackPressed()
	{
		if (mBundleOne != null)
		{
			QuantityFragment quantityFragment = mBundleOne.getQuantity();
			if (quantityFragment != null)
			{
				// The quantity fragment can consume the back press to close its own windows.
				if (quantityFragment.dismissWindows())
					return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onBackStackChanged()
	{
		// Back has returned to step one, so the button is wired for step one again.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			setup(mBundleOne, R.string.payment_information);
		}
	}

	@Override
	public void onPurchased(OrderReceipt receipt)
	{
		// Receives the receipt from the purchase task and shows the confirmation for the album.
		removeFullScreenLoading();
		Album album = IntentUtils.getAlbum(getApplicationContext(), getIntent());
		PurchaseUtils.showConfirmations(this, album, receipt);
	}

	public void buildAndPurchaseOrder()
	{
		// Callers reach here with mCreditCardData and mOrder set, or with mBackgroundError set.
		Log.i("PurchaseMosaic", "buildAndPurchaseOrder");
		// Nothing is sent once the upload service has reported an error; the error is shown.
		if (mBackgroundError == null)
		{
			// The expected total in cents comes from the summary shown on step two.
			mOrder.setExpectedPrice(mBundleTwo.getOrderSummaryFragment().getTotalPriceInCents());
			mOrder.setToken(mCreditCardData.getToken());
			mOrder.setCustomerId(MosaicApplication.get(this)
					.getMosaicAccount().getCustomerId());
			mOrder.setQuantity(mBundleOne.getQuantity().getQuantity());
			mOrder.setAddress(new AddressRecord(mBundleOne.getShippingAddress().getAddress()));
			mOrder.setCreditBalance(MosaicApplication.get(this).getCurrentPriceInfo().getBalance());
			mOrder.setPriceConfiguration(
					MosaicApplication.get(this).getCurrentPriceInfo().getPriceConfiguration());
			final CreditCardFormFragment cc = mBundleTwo.getCreditCardForm();
			mOrder.setEmail(mBundleOne.getEmail().getEmailAddress());

			Album album = IntentUtils.getAlbum(this, getIntent());
			MosaicApplication app = MosaicApplication.get(this);

			// The photos come from the book maker for the album in the intent.
			mOrder.setPhotos(app.getBookMaker().getPhotos(album));
			mOrder.setLastFourDigits(cc.getLastFourDigits());
			mOrder.setCardType(cc.getCardType());
			if (mBundleTwo.getGiftFragment().isGift())
			{
				mOrder.sendAsGift();
			}

			mOrder.setCouponCode(mBundleTwo.getOrderSummaryFragment().getCouponCode());
			// Kept in mTask so the running task survives a configuration change; it runs on the
			// thread pool executor with this activity as its parameter.
			mTask = new PurchaseMosaicAsyncTask(this, mOrder);
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		else
		{
			// The sending ends as on any other error, with the upload's error shown.
			removeFullScreenLoading();
			mSending = false;
			findViewById(R.id.button).setEnabled(true);
			postErrorMessage(mBackgroundError);
		}
	}

	@Override
	public void onPurchaseError(Exception exception)
	{
		// Clears the sending state like every other failure path, so the user can tap Complete
		// order again.
		removeFullScreenLoading();
		findViewById(R.id.button).setEnabled(true);
		mSending = false;
		// A refused purchase is a 200 reply with an error instead of the order, so it arrives as a
		// ParseError. The server's message in its body is shown, not a network error.
		String refusal = null;
		if ((exception instanceof ParseError) && (((ParseError) exception).networkResponse != null))
		{
			try
			{
				// The body is read as UTF-8 JSON and its "message" field is used. If the body is
				// not JSON or has no message, refusal stays null and the generic error is shown.
				refusal = new JSONObject(new String(((ParseError) exception).networkResponse.data,
						Charset.forName("UTF-8"))).optString("message", null);
			}
			catch (JSONException e)
			{
			}
		}
		if (refusal != null)
		{
			showDialogWith(getSupportFragmentManager().beginTransaction(), getText(R.string.generic_error_title),
					refusal, getText(android.R.string.yes), "error-dialog");
		}
		else
		{
			postErrorMessage(exception);
		}
		// Each purchase failure is tracked with "using stored" set to "NO".
		getTracker().track(this, "Payment Failed",
				"using stored", "NO");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaches the back stack listener and the upload receiver added in onCreate.
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
		mReceiver.unregister(this);
	}

	@Override
	public Loader<PurchaseMosaicRequest.Order> onCreateLoader(int id, Bundle arguments)
	{
		Loader<PurchaseMosaicRequest.Order> loader = null;
		// Only the order loader is built here; any other id returns null.
		switch (id)
		{
		case R.id.button:
			loader = new SmartAsyncTaskLoader<PurchaseMosaicRequest.Order>(this)
			{

				@Override
				public PurchaseMosaicRequest.Order loadInBackground()
				{
					// Builds a fresh order for the album, keeps it with setLastLoad and returns
					// what getLastLoad gives back.
					Album album = IntentUtils.getAlbum(getContext(), PurchaseMosaic.this.getIntent());
					setLastLoad(new PurchaseMosaicRequest.Order(album));
					return getLastLoad();
				}
			};
			break;
		default:
			break;

		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<PurchaseMosaicRequest.Order> loader)
	{
		// Dropping the order keeps a stale one from being purchased.
		mOrder = null;
	}

	@Override
	public void onLoadFinished(Loader<PurchaseMosaicRequest.Order> loader, PurchaseMosaicRequest.Order data)
	{
		// A null result keeps any order loaded earlier.
		if (data != null)
		{
			mOrder = data;
		}
		// Other half of the join with the card callback in validateCreditCard; it purchases only
		// when a card has already been validated.
		if (mSending)
		{
			if ((mCreditCardData != null) && (mOrder != null))
			{
				buildAndPurchaseOrder();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The locale and the upload id are read back in onCreate.
		super.onSaveInstanceState(outState);
		outState.putSerializable("locale", MosaicLocale.getLocale());
		outState.putParcelable(NONCE, mUploadRequest);
	}

	/**
	 * Both coupon callbacks clear the loading screen that loadCoupon showed.
	 */
	@Override
	public void onCouponLoaded()
	{
		removeFullScreenLoading();
	}

	@Override
	public void onCouponLoadFail()
	{
		removeFullScreenLoading();
	}

	/**
	 * Any earlier validation dialog is removed in the same transaction, so only one is shown.
	 */
	public void showValidationDialog(Validator.ValidationEvent event)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("validation");
		if (dialog != null)
		{
			transaction.remove(dialog);
		}
		showDialogWith(transaction, event.mDataMissing, event.mDescription,
				getText(android.R.string.yes), "validation");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Handed back by getLastCustomNonConfigurationInstance in the next instance's onCreate.
		return mTask;
	}

	@Override
	public PurchaseMosaicAsyncTask getLastCustomNonConfigurationInstance()
	{
		return (PurchaseMosaicAsyncTask) super.getLastCustomNonConfigurationInstance();
	}

	/**
	 * Shows a loading screen, then connects a Wallet client with the app's wallet environment. On
	 * connect it requests a masked wallet for the step-one quantity, and the result arrives in
	 * onActivityResult. A suspended or failed connection only removes the loading screen.
	 */
	@Override
	public void onPayWithGoogleWallet()
	{
		showFullScreenLoading();
		// A client from an earlier tap is disconnected before it is replaced.
		if (googleApiClient != null)
		{
			googleApiClient.disconnect();
		}
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(
						MosaicApplication.get(PurchaseMosaic.this).getGoogleWalletEnvironment())
							.setTheme(0).build())
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
				{

					@Override
					public void onConnected(Bundle bundle)
					{
						int quantity =
								mBundleOne.getQuantity().getQuantity();

						MaskedWalletRequest maskedWalletRequest = buildGoogleMaskedWalletRequest(quantity);
						Wallet.Payments.loadMaskedWallet(googleApiClient, maskedWalletRequest,
								REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET);
					}

					@Override
					public void onConnectionSuspended(int i)
					{
						// TODO: probably needs to retry connecting to service?
						removeFullScreenLoading();
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
				{
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult)
					{
						// TODO: handle connectionResult.getResolution()?
						removeFullScreenLoading();
					}
				}).build();

		googleApiClient.connect();
	}

	/**
	 * Builds an order only for checking a coupon. It has no card, token or photos, just customer,
	 * quantity, address, expected price, price configuration and email.
	 */
	private PurchaseMosaicRequest.Order buildOrderForCouponRequest()
	{
		PurchaseMosaicRequest.Order req = new PurchaseMosaicRequest.Order(IntentUtils.getAlbum(this, getIntent()));
		req.setCustomerId(MosaicApplication.get(this)
				.getMosaicAccount().getCustomerId());
		req.setQuantity(mBundleOne.getQuantity().getQuantity());
		req.setAddress(new AddressRecord(mBundleOne.getShippingAddress().getAddress()));
		req.setExpectedPrice(mBundleTwo.getOrderSummaryFragment().getTotalPriceInCents());
		req.setPriceConfiguration(
				MosaicApplication.get(this).getCurrentPriceInfo().getPriceConfiguration());
		req.setEmail(mBundleOne.getEmail().getEmailAddress());
		return req;
	}

	private void loadCoupon()
	{
		// The code comes from the "currCouponCode" default preference. With no stored code nothing
		// is shown; otherwise the loading screen stays up until onCouponLoaded or
		// onCouponLoadFail.
		String couponCode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("currCouponCode", null);

		if (couponCode != null)
		{
			showFullScreenLoading(getText(R.string.appyling_coupon));
			mBundleTwo.getOrderSummaryFragment().loadCoupon(buildOrderForCouponRequest(), this);
		}
	}

}
