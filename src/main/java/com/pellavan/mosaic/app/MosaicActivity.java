/*
 * Base activity for the app's screens. It keeps the application-wide state (prices, album, photos,
 * last addresses and cards, and the Variable-annotated statics of MosaicConstants) across process
 * death by copying it into and out of the saved-instance bundle. Its lifecycle callbacks drive the
 * rest: onCreate registers the album-download receiver and restores state, onResume registers the
 * version-update receiver, prunes unsaved photos and re-shows or removes the loading dialog, and
 * onPause sets the paused flag that gates every dialog shown here. Loading state lives in the
 * application object, so a recreated activity shows the same dialog again. Wallet requests are
 * built from the current price info with one shared total formula.
 */
package com.pellavan.mosaic.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.annotations.Variable;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.AllInOneResponse;
import com.pellavan.mosaic.app.obj.CreditCardValidationError;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.app.obj.MosaicWebError;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.obj.VersionUpdateDetails;
import com.pellavan.mosaic.app.reqs.CreateProjectRequest;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.app.reqs.PurchasingUserRequest;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.PaymentMethod;
import com.pellavan.mosaic.view.LoadingDialogFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.CrashManager;

public class MosaicActivity extends ActionBarActivity {
	private static final String TAG = "MosaicActivity";
	/**
	 * Set true only in onPause and cleared in onCreate, onStart, onResume and onActivityResult;
	 * isPaused exposes it so dialogs are not shown and the loading fragment is not removed while
	 * the activity is paused.
	 */
	private boolean mPaused;

	/**
	 * Created lazily by getLeanplumHelper. Every lifecycle forward, resource lookup and
	 * setContentView goes through that getter, so none of them sees null.
	 */
	private LeanplumActivityHelper leanplumHelper;

	/**
	 * Request codes kept for subclasses handling wallet resolution results; onActivityResult in
	 * this class does not branch on them.
	 */
	protected static final int REQUEST_CODE_RESOLVE_PRE_AUTH = 1234;
	protected static final int REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET = 2345;
	protected static final int REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET = 3456;
	protected static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 4567;

	/**
	 * Local broadcast action: createNewAlbum sends it when the server returns version update
	 * details, and versionUpdateBroadcastReceiver listens for it only between onResume and
	 * onPause.
	 */
	public static final String VERSION_UPDATE_BROADCAST = "com.pellavan.mosaic.broadcast.VersionUpdate";

	/**
	 * Shows a dialog that cannot be dismissed. Its only button opens the details URL and then
	 * finishes this activity.
	 */
	private BroadcastReceiver versionUpdateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final VersionUpdateDetails details = intent.getParcelableExtra("details");
			// A broadcast without the details extra shows nothing.
			if (details == null) {
				return;
			}

			// Built on the activity rather than on the receiver's context, because an AlertDialog
			// needs an activity window.
			AlertDialog.Builder builder = new AlertDialog.Builder(MosaicActivity.this);
			builder.setTitle(details.getTitle(context));
			builder.setMessage(details.getMessage(context));
			builder.setCancelable(false);
			builder.setPositiveButton(details.getButtonLabel(context), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.getUrl()));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// The same intent is reused with a fixed store page when no installed
						// activity can open the given URL.
						intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.pellavan.mosaic"));
						startActivity(intent);
					}
					finish();
				}
			});
			builder.create().show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, not in onResume and onPause, so download
		// progress still reaches the activity while it is in the background.
		registerReceiver(mAlbumCounter, AlbumPhotoDownloadService.FILTER);
		MosaicLocale.init(this);
		// Must run before anything reads the application state; a null bundle on a fresh start
		// leaves that state as it is.
		restore(savedInstanceState);
		initActionBar();
		mPaused = false;
		MosaicLog.logHeap();
	}

	/**
	 * Returns the per-app heap limit in megabytes as reported by ActivityManager.
	 */
	public int getMemoryClass() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}

	/**
	 * Each saved object is written back to the application only when its key is present, so values
	 * missing from the bundle keep whatever the application already holds. The key names must
	 * match those used in onSaveInstanceState.
	 */
	private void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			PriceInfo priceInfo = (PriceInfo) savedInstanceState.getSerializable("currentPriceInfo");
			if (priceInfo != null) {
				MosaicApplication.get(this).setCurrentPriceInfo(priceInfo);
			}

			LocaleMap<Date> estimatedDelivery = savedInstanceState.getParcelable("estimatedDelivery");
			if (estimatedDelivery != null) {
				MosaicApplication.get(this).setEstimatedDelivery(estimatedDelivery);
			}

			ArrayList<String> supportedCountries = savedInstanceState.getStringArrayList("supportedCountries");
			if (supportedCountries != null) {
				MosaicApplication.get(this).setSupportedCountries(supportedCountries);
			}

			Album album = savedInstanceState.getParcelable("album");
			if (album != null) {
				MosaicApplication.get(this).setAlbum(album);
			}

			ArrayList<Photo> photos = savedInstanceState.getParcelableArrayList("photos");
			if (photos != null) {
				MosaicApplication.get(this).setPhotos(photos);
			}

			// Unchecked cast: it relies on onSaveInstanceState having stored a HashMap under this
			// key.
			HashMap<PaymentMethod, AddressRecord> lastAddresses = (HashMap<PaymentMethod, AddressRecord>) savedInstanceState
					.getSerializable("lastAddresses");
			if (lastAddresses != null) {
				MosaicApplication.get(this).setLastAddresses(lastAddresses);
			}

			HashMap<PaymentMethod, CreditCard> lastCreditCards = (HashMap<PaymentMethod, CreditCard>) savedInstanceState
					.getSerializable("lastCreditCards");
			if (lastCreditCards != null) {
				MosaicApplication.get(this).setLastCreditCards(lastCreditCards);
			}

			// Restores each static field of MosaicConstants that carries Variable, looked up by
			// field name and read with the getter for its type; fields of other types are skipped.
			// Unlike the objects above, a missing key here is not skipped: it writes the bundle
			// default (false, 0, 0L or null) into the field.
			MosaicConstants.leanPlumStarted = savedInstanceState.getBoolean("leanPlumStarted");
			Field[] fields = MosaicConstants.class.getDeclaredFields();
			for (int i = 0; i < fields.length; ++i) {
				if (fields[i].getAnnotation(Variable.class) != null) {
					try {
						if (fields[i].getType() == boolean.class) {
							fields[i].setBoolean(null, savedInstanceState.getBoolean(fields[i].getName()));
						} else if (fields[i].getType() == int.class) {
							fields[i].setInt(null, savedInstanceState.getInt(fields[i].getName()));
						} else if (fields[i].getType() == long.class) {
							fields[i].setLong(null, savedInstanceState.getLong(fields[i].getName()));
						} else if (fields[i].getType() == String.class) {
							fields[i].set(null, savedInstanceState.getString(fields[i].getName()));
						}
					} catch (IllegalAccessException e) {
						Log.i(TAG, fields[i].getName() + " could not be restored");
					}
				}
			}
		}

	}

	/**
	 * Writes the same keys that restore reads. Null values are stored as null and are then skipped
	 * on restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("currentPriceInfo", MosaicApplication.get(this).getCurrentPriceInfo());
		outState.putParcelable("estimatedDelivery", MosaicApplication.get(this).getEstimatedDelivery());
		outState.putStringArrayList("supportedCountries", MosaicApplication.get(this).getSupportedCountries());
		outState.putParcelable("album", MosaicApplication.get(this).getAlbum());
		outState.putParcelableArrayList("photos", MosaicApplication.get(this).getPhotos());
		outState.putSerializable("lastAddresses", MosaicApplication.get(this).getLastAddresses());
		outState.putSerializable("lastCreditCards", MosaicApplication.get(this).getLastCreditCards());

		outState.putBoolean("leanPlumStarted", MosaicConstants.leanPlumStarted);
		// Mirrors the loop in restore, using the same types and the field name as the key, so a
		// Variable field of any other type is neither saved nor restored.
		Field[] fields = MosaicConstants.class.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].getAnnotation(Variable.class) != null) {
				try {
					if (fields[i].getType() == boolean.class) {
						outState.putBoolean(fields[i].getName(), fields[i].getBoolean(null));
					} else if (fields[i].getType() == int.class) {
						outState.putInt(fields[i].getName(), fields[i].getInt(null));
					} else if (fields[i].getType() == long.class) {
						outState.putLong(fields[i].getName(), fields[i].getLong(null));
					} else if (fields[i].getType() == String.class) {
						outState.putString(fields[i].getName(), (String) fields[i].get(null));
					}
				} catch (IllegalAccessException e) {
					Log.i(TAG, fields[i].getName() + " could not be saved");
				}
			}
		}
	}

	/**
	 * Hooks for subclasses. When this returns false, initActionBar skips all three setters below
	 * and the action bar keeps its defaults.
	 */
	protected boolean showHomeOrUpButton() {
		return true;
	}

	protected boolean showHomeButton() {
		return true;
	}

	protected boolean showHomeButtonEnabled() {
		return true;
	}

	protected boolean showHomeAsUpButton() {
		return true;
	}

	/**
	 * The framework action bar takes precedence; the support action bar is consulted only when the
	 * framework one is null. Both are configured from the same hooks.
	 */
	protected void initActionBar() {
		if (getActionBar() != null) {
			if (showHomeOrUpButton()) {
				getActionBar().setDisplayShowHomeEnabled(showHomeButton());
				getActionBar().setHomeButtonEnabled(showHomeButtonEnabled());
				getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUpButton());
			}
		} else if (getSupportActionBar() != null) {
			if (showHomeOrUpButton()) {
				getSupportActionBar().setDisplayShowHomeEnabled(showHomeButton());
				getSupportActionBar().setHomeButtonEnabled(showHomeButtonEnabled());
				getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUpButton());
			}
		}
	}

	private LeanplumActivityHelper getLeanplumHelper() {
		if (leanplumHelper == null) {
			leanplumHelper = new LeanplumActivityHelper(this);
		}
		return leanplumHelper;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPaused = false;
	}

	/**
	 * The receiver registered here is unregistered in onPause, so update dialogs appear only while
	 * this activity is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		getLeanplumHelper().onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(versionUpdateBroadcastReceiver,
				new IntentFilter(VERSION_UPDATE_BROADCAST));
		Album album = MosaicApplication.get(this).getAlbum();
		// Albums already ordered are skipped, and their photos are never pruned.
		if (album != null && album.getStatus() != Album.Status.PREVIOUSLY_ORDERED) {
			ArrayList<Photo> photos = MosaicApplication.get(this).getPhotos();
			if (photos != null) {
				// Drop unsaved photos whose files were deleted or modified in the meantime
				int i = 0;
				// The index advances only when nothing was removed, because remove shifts the next
				// photo into slot i. For example, with [A (file missing), B], A is removed, B
				// moves to index 0 and is checked on the next pass.
				while (i < photos.size()) {
					Photo photo = photos.get(i);
					if (photo.getStatus() == Photo.Status.UNSAVED) {
						File file = new File(photo.getPath().getPath());
						if (!file.exists()) {
							Log.i("MosaicActivity", "file deleted " + file.getPath());
							// Only error flags are set on the application; this method shows
							// nothing about the dropped photo itself.
							MosaicApplication.get(this).setPhotoDeletedError(true);
							photos.remove(i);
							getTracker().track(this, "Missing Photo");
						} else if (file.lastModified() != photo.getFileLastModified()) {
							Log.i("MosaicActivity", "file changed " + file.getPath());
							MosaicApplication.get(this).setPhotoChangedError(true);
							photos.remove(i);
							getTracker().track(this, "Edited Photo");
						} else {
							++i;
						}
					} else {
						++i;
					}
				}
			}
		}

		// The flag is kept in the application, so a loading dialog that was showing before
		// recreation or a pause is shown again with the same text.
		if (MosaicApplication.get(this).isFullScreenLoading()) {
			showFullScreenLoading(MosaicApplication.get(this).getFullScreenLoadingText());
		} else {
			removeFullScreenLoading();
		}
	}

	/**
	 * Results can arrive before onResume, so the paused flag is cleared here so that subclasses
	 * can show dialogs while handling a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		getLeanplumHelper().onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(versionUpdateBroadcastReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getLeanplumHelper().onStop();
	}

	/**
	 * Every resource lookup goes through the helper, which is given the real Resources to wrap.
	 */
	@Override
	public Resources getResources() {
		return getLeanplumHelper().getLeanplumResources(super.getResources());
	}

	/**
	 * super.setContentView is not called directly; inflating the layout is left to the helper.
	 */
	@Override
	public void setContentView(int layoutResID) {
		getLeanplumHelper().setContentView(layoutResID);
	}

	/**
	 * progress and lastProgress are fractions of the bar's maximum. The bar animates from the old
	 * value to the new one with an accelerating curve over about one second. For example, with max
	 * 100, last 0.2 and new 0.5: the start is 20 and the distance is 30. At 0.5 s the
	 * interpolation gives 0.5^2.4 ≈ 0.19, so the bar shows 25. From 1 s on, the value is clamped
	 * to 1 and the bar shows 50.
	 */
	protected void setContentViewWithProgress(int layout, float progress, float lastProgress) {
		setContentView(R.layout.special_contentview_progress_with_indicator);
		// The screen's own layout is inflated into the wrapper's content container, below the
		// progress indicator.
		getLayoutInflater().inflate(layout, (ViewGroup) findViewById(R.id.window_content));
		final ProgressBar progressbar = (ProgressBar) findViewById(R.id.screen_progress);
		final int originalProgress = (int) (progressbar.getMax() * lastProgress);
		final AccelerateInterpolator interpolator = new AccelerateInterpolator(1.2f);

		final int distance = (int) (progressbar.getMax() * progress - originalProgress);
		final long time = SystemClock.uptimeMillis();
		progressbar.post(new Runnable() {
			@Override
			public void run() {
				float timeProgress = Math.min(1.0f, interpolator
						.getInterpolation(((SystemClock.uptimeMillis() - time) / 1000f)));
				progressbar.setProgress((int) (originalProgress + distance * timeProgress));
				// Reposts itself so it runs once per UI loop pass until the bar reaches the target
				// value.
				if (progressbar.getProgress() < originalProgress + distance) {
					progressbar.post(this);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mAlbumCounter);
	}

	/**
	 * Resolving this intent needs an activity that filters for ACTION_INSERT on this URI scheme.
	 */
	public Intent getAuthIntent() {
		Uri uri = Uri.parse("frost:///user/create");
		return new Intent(Intent.ACTION_INSERT, uri);
	}

	/**
	 * Show the loading screen with no text
	 */
	public void showFullScreenLoading() {
		showFullScreenLoading((CharSequence) null);
	}

	/**
	 * Show the loading screen with @param res text
	 */
	public void showFullScreenLoading(int res) {
		showFullScreenLoading(getText(res));
	}

	/**
	 * Show the loading screen with @param text
	 */
	public void showFullScreenLoading(CharSequence text) {
		// The flag and text are stored first, so onResume can show the dialog again even if
		// showing it below fails.
		MosaicApplication.get(this).setFullScreenLoading(true);
		MosaicApplication.get(this).setFullScreenLoadingText(text);

		// The fixed tag "loading" means an existing dialog only gets new text, so repeated calls
		// never stack dialogs.
		LoadingDialogFragment f = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("loading");
		if (f != null) {
			f.setText(text);
		} else {
			FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
			LoadingDialogFragment fragment = LoadingDialogFragment.newInstance(this, text);
			// show throws once the state has been saved. The exception is swallowed, but the
			// stored flag makes the next onResume call this method again.
			try {
				fragment.show(txn, "loading");
			} catch (IllegalStateException ise) {

			}
		}
	}

	/**
	 * Affects only a dialog already attached under the "loading" tag; with no such dialog the
	 * listener is dropped.
	 */
	public void setFullScreenLoadingOnCancelListener(final DialogInterface.OnCancelListener listener) {

		LoadingDialogFragment f = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("loading");
		if (f != null) {
			f.setOnCancelledListener(listener);
		}

	}

	/**
	 * Remove the loading dialog fragment
	 */
	public void removeFullScreenLoading() {
		// Posted to the main looper, so this can be called from any thread and runs after
		// transactions already queued. If removal is skipped because the activity is paused, the
		// flag is still cleared, so the next onResume calls this method again and removes the
		// dialog then.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
				Fragment f = getSupportFragmentManager().findFragmentByTag("loading");
				if (f != null && f.isVisible() && !isPaused()) {
					txn.remove(f).commitAllowingStateLoss();
				}

				MosaicApplication.get(MosaicActivity.this).setFullScreenLoading(false);
				MosaicApplication.get(MosaicActivity.this).setFullScreenLoadingText(null);
			}
		});
	}

	protected void showDialogWith(FragmentTransaction txn, CharSequence title, CharSequence message,
			CharSequence buttonMessage, String tag) {
		// Nothing is done when the activity is finishing or paused, not even tracking. In that
		// case the caller's transaction is never committed.
		if (!isFinishing() && !isPaused()) {
			Tracker tracker = MosaicApplication.get(this).getTracker();
			// The tag both names the fragment and is reported as the dialog type.
			tracker.track(this, "Dialog Shown", Collections.singletonMap("DialogType", tag));
			GenericErrorDialogFragment newDialog = GenericErrorDialogFragment.newInstance(this, title, message,
					buttonMessage);
			newDialog.show(txn, tag);
		}
	}

	/**
	 * Both the platform's and the app's home ids act as Back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Turns success broadcasts from the album download service into progress or completion
	 * callbacks; broadcasts with any other action are ignored.
	 */
	public final static class AlbumCounter extends BroadcastReceiver {
		public static interface Done {
			public void onDone();

			public void onProgress(int progress, int max);
		}

		private final Done mObserver;

		public AlbumCounter(Done observer) {
			mObserver = observer;
		}

		public void onReceive(Context context, Intent intent) {
			MosaicLog.i("AlbumCounter", "onReceive");
			if (TextUtils.equals(intent.getAction(), "com.pellavan.mosaic.app.AlbumPhotoDownloadService.SUCCESS")) {
				int current = intent.getIntExtra("current", 1);
				// Both counts default to 1, so a success broadcast without counts is treated as
				// completion (1 == 1). With current 3 and total 5, onProgress(3, 5) is called
				// instead.
				int total = intent.getIntExtra("total", 1);
				if (current == total) {
					mObserver.onDone();
				} else {
					mObserver.onProgress(current, total);
				}
			}
		}
	}

	/**
	 * Created when the activity is constructed, so it already exists when onCreate registers it.
	 */
	private final AlbumCounter mAlbumCounter = new AlbumCounter(new AlbumCounter.Done() {

		public void onProgress(int progress, int max) {
			// The first argument is progress + 1, so progress 3 of 5 is shown as 4 and 5.
			showFullScreenLoading(getString(R.string.reauth_progress_albums, progress + 1, max));
		}

		public void onDone() {
			getMosaicApplication().invalidateNewUser();
			removeFullScreenLoading();
			// Restarts the launcher entry activity as a new task, clearing every activity in the
			// current task, and then finishes this one.
			Intent intent = new Intent(MosaicActivity.this, Root.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
			finish();
		}
	});

	/**
	 * The text is kept in fragment arguments, so the framework can recreate the dialog with the
	 * same content. The button has no listener and only dismisses the dialog.
	 */
	public static class GenericErrorDialogFragment extends DialogFragment {

		public static GenericErrorDialogFragment newInstance(Context context, CharSequence title,
				CharSequence message, CharSequence button) {
			Bundle bundle = new Bundle();
			bundle.putCharSequence("title", title);
			bundle.putCharSequence("message", message);
			bundle.putCharSequence("button", button);
			// instantiate creates the fragment by class name, which needs the public no-argument
			// constructor this static class has by default.
			return (GenericErrorDialogFragment) instantiate(context, GenericErrorDialogFragment.class.getName(),
					bundle);
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			CharSequence title = getArguments().getCharSequence("title");
			CharSequence message = getArguments().getCharSequence("message");
			CharSequence button = getArguments().getCharSequence("button");

			return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(button,
					null).create();
		}
	}

	public Tracker getTracker() {
		return getMosaicApplication().getTracker();
	}

	public MosaicApplication getMosaicApplication() {
		return MosaicApplication.get(this);
	}

	/**
	 * Posting to the content view lets background threads call this. The paused and finishing
	 * checks run when the post executes, not when it is queued. Without a content view, nothing is
	 * shown.
	 */
	public void postErrorMessage(final Throwable throwable) {
		Runnable r = new Runnable() {
			public void run() {
				if (!isPaused() && !isFinishing()) {
					showErrorMessage(throwable);
				}
			}
		};
		View root = findViewById(android.R.id.content);
		if (root != null) {
			root.post(r);
		}
	}

	/**
	 * Server errors and card validation errors get their own messages; any other throwable is
	 * reported as a network error.
	 */
	public void showErrorMessage(Throwable throwable) {
		if (throwable instanceof MosaicWebError) {
			showErrorMessage(R.string.generic_error_title, R.string.generic_error_message);
		} else if (throwable instanceof CreditCardValidationError) {
			showErrorMessage(R.string.generic_error_title, R.string.credit_card_verification_error);
		} else {
			showErrorMessage(R.string.oops, R.string.generic_network_error_message);
		}
	}

	/**
	 * The previous error dialog is removed in the same transaction as the new one is added, so
	 * only one "error-dialog" exists at a time. If showDialogWith skips, the old dialog stays.
	 */
	protected void showErrorMessage(int title, int error) {
		FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
		Fragment old = getSupportFragmentManager().findFragmentByTag("error-dialog");
		if (old != null) {
			txn.remove(old);
		}
		showDialogWith(txn, getText(title), getText(error), getText(android.R.string.yes), "error-dialog");
	}

	protected boolean isPaused() {
		return mPaused;
	}

	/**
	 * When the default factory returns null for a plain TextView tag, the view is built here. A
	 * failure is tracked and leaves the view null, so the inflater falls back to its own creation.
	 * Any TextView, including subclasses such as Button, then gets the custom typeface.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View v = super.onCreateView(parent, name, context, attrs);
		if (v == null && TextUtils.equals("TextView", name)) {
			try {
				v = new TextView(context, attrs);
			} catch (Exception e) {
				getTracker().track(context, "new TextView failed " + e.getClass().getName());
			}
		}

		if (v instanceof TextView) {
			TypefaceUtil.applyTextToView((TextView) v, attrs);
		}

		return v;
	}

	public String centsToString(long cents) {
		// Two decimal places with a decimal point whatever the default locale, as the wallet reads
		// amounts.
		return String.format(Locale.US, "%.2f", MosaicLocale.centsToDollars(cents));
	}

	/**
	 * Prices, shipping and tax come from the current price info for the current locale and are
	 * treated as cents. With book 2000, shipping 500, additional shipping 200, tax 0.1 and
	 * quantity 3: books come to 6000, shipping to 500 + 2 × 200 = 900, tax to 690 and the total to
	 * 7590. A balance of 1000 leaves 6590.
	 */
	public MaskedWalletRequest buildGoogleMaskedWalletRequest(int quantity) {

		double bookPrice = getMosaicApplication().getCurrentPriceInfo().getIntlBookPrice().getIntlDefaultingFor(
				MosaicLocale.getLocale());
		double shipPrice = getMosaicApplication().getCurrentPriceInfo().getIntlShippingPrice().getIntlDefaultingFor(
				MosaicLocale.getLocale());
		double addShipPrice = getMosaicApplication().getCurrentPriceInfo().getIntlAdditionalShipping()
				.getIntlDefaultingFor(MosaicLocale.getLocale());
		double taxRate = getMosaicApplication().getCurrentPriceInfo().getIntlTax().getIntlDefaultingFor(
				MosaicLocale.getLocale());

		double bookTotal = bookPrice * quantity;
		double shippingTotal = shipPrice + (quantity - 1) * addShipPrice;
		double total = bookTotal + shippingTotal;
		double taxValue = total * taxRate;
		total += taxValue;

		double balance = getMosaicApplication().getCurrentPriceInfo().getBalance();
		// The balance is capped at the total, so the credit line never exceeds it and the
		// estimated total never goes below zero. A balance of 9000 would give a credit of 7590 and
		// a total of 0.
		if (balance > total)
			balance = total;
		total -= balance;

		String currencyCode = MosaicLocale.getCurrency().getCurrencyCode();
		// Each amount is truncated to whole cents by the long cast before it is formatted.
		Cart.Builder cart = Cart.newBuilder().setCurrencyCode(currencyCode).setTotalPrice(centsToString((long) total))
				.addLineItem(
						LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Mosaic").setQuantity(
								String.valueOf(quantity)).setUnitPrice(centsToString((long) bookPrice)).setTotalPrice(
								centsToString((long) bookTotal)).build()).addLineItem(
						LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Shipping").setRole(
								LineItem.Role.SHIPPING).setTotalPrice(centsToString((long) shippingTotal)).build())
				.addLineItem(
						LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Tax").setRole(
								LineItem.Role.TAX).setTotalPrice(centsToString((long) taxValue)).build());
		// The credit appears as a negative line only when some balance applies.
		if (balance > 0)
			cart.addLineItem(LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Credit").setTotalPrice(
					centsToString((long) -balance)).build());
		return MaskedWalletRequest.newBuilder().setMerchantName("Mosaic Photo Books")
				.setMerchantTransactionId(null)
				.setPhoneNumberRequired(false).setShippingAddressRequired(true).setCurrencyCode(currencyCode).setCart(
						cart.build()).setEstimatedTotalPrice(centsToString((long) total)).build();
	}

	/**
	 * Uses the same arithmetic as the masked request, but prices come from the given locale while
	 * the currency still comes from MosaicLocale. The transaction id is the one stored by
	 * resolveGoogleMaskedWallet, so that must run first. When the balance covers the whole total,
	 * no wallet charge is built and null is returned, which callers must handle.
	 */
	public FullWalletRequest buildGoogleFullWalletRequest(int quantity, Locale locale) {
		String googleTransactionId = getMosaicApplication().getGoogleWalletTransactionId();

		double bookPrice = getMosaicApplication().getCurrentPriceInfo().getIntlBookPrice().getIntlDefaultingFor(locale);
		double shipPrice = getMosaicApplication().getCurrentPriceInfo().getIntlShippingPrice().getIntlDefaultingFor(
				locale);
		double addShipPrice = getMosaicApplication().getCurrentPriceInfo().getIntlAdditionalShipping()
				.getIntlDefaultingFor(locale);
		double taxRate = getMosaicApplication().getCurrentPriceInfo().getIntlTax().getIntlDefaultingFor(locale);

		double bookTotal = bookPrice * quantity;
		double shippingTotal = shipPrice + (quantity - 1) * addShipPrice;
		double total = bookTotal + shippingTotal;
		double taxValue = total * taxRate;
		total += taxValue;

		double balance = getMosaicApplication().getCurrentPriceInfo().getBalance();
		if (balance >= total)
			return null;
		total -= balance;

		String currencyCode = MosaicLocale.getCurrency().getCurrencyCode();
		Cart.Builder cart = Cart.newBuilder().setCurrencyCode(currencyCode).setTotalPrice(centsToString((long) total))
				.addLineItem(
						LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Mosaic").setQuantity(
								String.valueOf(quantity)).setUnitPrice(centsToString((long) bookPrice)).setTotalPrice(
								centsToString((long) bookTotal)).build()).addLineItem(
						LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Shipping").setRole(
								LineItem.Role.SHIPPING).setTotalPrice(centsToString((long) shippingTotal)).build())
				.addLineItem(
						LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Tax").setRole(
								LineItem.Role.TAX).setTotalPrice(centsToString((long) taxValue)).build());
		if (balance > 0)
			cart.addLineItem(LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Credit").setTotalPrice(
					centsToString((long) -balance)).build());
		return FullWalletRequest.newBuilder().setGoogleTransactionId(googleTransactionId)
				.setMerchantTransactionId(null).setCart(cart.build()).build();
	}

	/**
	 * Stores the wallet transaction id for the full request and copies the wallet email into the
	 * account. The shipping address is stored under GoogleWallet, with the recipient name in the
	 * premises field. A card record is flagged as wallet, given a fixed card type and null
	 * details, and carries the wallet's payment descriptions.
	 */
	public void resolveGoogleMaskedWallet(MaskedWallet maskedWallet) {
		getMosaicApplication().setGoogleWalletTransactionId(maskedWallet.getGoogleTransactionId());

		User user = getMosaicApplication().getMosaicAccount();
		user.setEmail(maskedWallet.getEmail());
		getMosaicApplication().updateMosaicAccount(user);

		Address addr = new Address(MosaicLocale.getLocale());
		addr.setPremises(maskedWallet.getShippingAddress().getName());
		addr.setAddressLine(0, maskedWallet.getShippingAddress().getAddress1());
		addr.setAddressLine(1, maskedWallet.getShippingAddress().getAddress2());
		addr.setAddressLine(2, maskedWallet.getShippingAddress().getAddress3());
		addr.setLocality(maskedWallet.getShippingAddress().getCity());
		addr.setAdminArea(maskedWallet.getShippingAddress().getState());
		addr.setCountryCode(maskedWallet.getShippingAddress().getCountryCode());
		addr.setPostalCode(maskedWallet.getShippingAddress().getPostalCode());
		AddressRecord record = new AddressRecord(Long.MIN_VALUE, new Date(), new Date(), Long.MIN_VALUE, addr);

		getMosaicApplication().getLastAddresses().put(PaymentMethod.GoogleWallet, record);

		CreditCard creditCard = new CreditCard(Long.MIN_VALUE, new Date(), new Date(), CardType.MASTERCARD, null, null);

		creditCard.setGoogleWallet(true);
		creditCard.setGooglePaymentDescriptions(maskedWallet.getPaymentDescriptions());
		getMosaicApplication().getLastCreditCards().put(PaymentMethod.GoogleWallet, creditCard);
	}

	/**
	 * Does the same as resolveGoogleMaskedWallet but from the full wallet, replacing the
	 * GoogleWallet entries that call stored.
	 */
	public void resolveGoogleFullWallet(FullWallet fullWallet) {
		getMosaicApplication().setGoogleWalletTransactionId(fullWallet.getGoogleTransactionId());

		User user = getMosaicApplication().getMosaicAccount();
		user.setEmail(fullWallet.getEmail());
		getMosaicApplication().updateMosaicAccount(user);

		Address addr = new Address(MosaicLocale.getLocale());
		addr.setPremises(fullWallet.getShippingAddress().getName());
		addr.setAddressLine(0, fullWallet.getShippingAddress().getAddress1());
		addr.setAddressLine(1, fullWallet.getShippingAddress().getAddress2());
		addr.setAddressLine(2, fullWallet.getShippingAddress().getAddress3());
		addr.setLocality(fullWallet.getShippingAddress().getCity());
		addr.setAdminArea(fullWallet.getShippingAddress().getState());
		addr.setCountryCode(fullWallet.getShippingAddress().getCountryCode());
		addr.setPostalCode(fullWallet.getShippingAddress().getPostalCode());
		AddressRecord record = new AddressRecord(Long.MIN_VALUE, new Date(), new Date(), Long.MIN_VALUE, addr);

		getMosaicApplication().getLastAddresses().put(PaymentMethod.GoogleWallet, record);

		CreditCard creditCard = new CreditCard(Long.MIN_VALUE, new Date(), new Date(), CardType.MASTERCARD, null, null);

		creditCard.setGoogleWallet(true);
		creditCard.setGooglePaymentDescriptions(fullWallet.getPaymentDescriptions());
		getMosaicApplication().getLastCreditCards().put(PaymentMethod.GoogleWallet, creditCard);
	}

	protected void trackPurchasingUser(String email, String username) {
		// Nothing is sent unless both email and name are present; the request is submitted with no
		// observers.
		if (email != null && username != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", email);
			params.put("full_name", username);

			new PurchasingUserRequest(getApplicationContext(), params).submit();
		}
	}

	/**
	 * The local album and an empty photo list are set at once, before the server replies. On
	 * success the album gets the server project id, is marked unfinished and is synced, and
	 * prices, delivery estimates, countries and account are refreshed. A failure is only logged,
	 * leaving the album without a server id.
	 */
	public void createNewAlbum() {
		final MosaicApplication app = MosaicApplication.get(this);
		app.setAlbum(app.getBookMaker().createAlbum(this));
		app.setPhotos(new ArrayList<Photo>());

		MosaicLog.i("Create Project", "Creating new mosaic project with the server");
		new CreateProjectRequest().send(this).notifyWhenComplete(new MosaicBaseRequest.SuccessObserver<AllInOneResponse>() {

			@Override
			public void onComplete(AllInOneResponse value) {
				MosaicLog.i("Create Project", "Created new project successfully");
				app.setCurrentPriceInfo(value.mPriceInfo);
				app.setEstimatedDelivery(value.mIntlEstimatedDeliveryAt);
				app.setSupportedCountries(value.mSupportedCountries);
				app.updateMosaicAccount(value.mUser);
				app.getAlbum().setMosaicId(value.mProject.getId());
				app.getAlbum().setStatus(Album.Status.UNFINISHED);
				app.getAlbum().setLastUpdated(new Date());
				app.getBookMaker().sync(app, app.getAlbum());

				if (value.versionUpdateDetails != null) {
					// Received only by an activity currently resumed, because the receiver is
					// registered in onResume.
					Intent intent = new Intent(VERSION_UPDATE_BROADCAST);
					intent.putExtra("details", value.versionUpdateDetails);
					LocalBroadcastManager.getInstance(MosaicActivity.this).sendBroadcast(intent);
				}
			}

		}).notifyWhenFails(new MosaicBaseRequest.FailureObserver<AllInOneResponse>() {
			public void onFailure(MosaicBaseRequest<AllInOneResponse> originatingRequest, Throwable throwable) {
				MosaicLog.e("Create Project", "Error: " + throwable.getLocalizedMessage());
			}
		});
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Not called anywhere in this class; subclasses invoke it to register crash reporting.
	 */
	protected void checkForCrashes() {
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}
}
