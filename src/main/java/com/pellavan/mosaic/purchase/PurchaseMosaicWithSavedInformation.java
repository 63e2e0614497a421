package com.pellavan.mosaic.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.NotifyTransactionStatusRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.ListBackedAdapter;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.ServiceUtils;
import com.pellavan.mosaic.app.SmartBroadcastReceiver;
import com.pellavan.mosaic.app.UploadPhotoService;
import com.pellavan.mosaic.app.obj.CreditCardValidationError;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;
import com.pellavan.mosaic.database.loaders.ValidateCreditCardLoader;
import com.pellavan.mosaic.execute.Execute;
import com.pellavan.mosaic.execute.ExecuteQueue;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Placing order after user choose input shipping address and payment option.
 */
public class PurchaseMosaicWithSavedInformation extends MosaicActivity implements
    LoaderManager.LoaderCallbacks<PurchaseMosaicRequest.Order>, PurchaseMosaicAsyncTask.PurchaseListener,
    DialogInterface.OnClickListener, SummaryFragment.CouponListener {
    /**
     * Intent extra holding a PaymentMethod code; onCreate parses it with PaymentMethod.fromCode,
     * and the result picks the layout and the key under which the stored address and card are
     * looked up.
     */
    public static final String EXTRA_PAYMENT_METHOD = "com.pellavan.mosaic.extra.PaymentMethod";
    /**
     * Intent extra read into walletAlreadyPreauthorized; when it is true, the wallet update
     * payment button starts a new checkout screen instead of going back.
     */
    public static final String EXTRA_WALLET_PREAUTHORIZED = "com.pellavan.mosaic.extra.WalletPreauthorized";

    /**
     * Extra used by synchViewToGoogleWallet to hand previousEmail to the wallet instance of this
     * activity, which then restores the account email from it in onBackPressed.
     */
    private static final String EXTRA_PREVIOUS_EMAIL = "com.pellavan.mosaic.extra.PreviousEmail";
    /**
     * Serves both as the intent extra that tags upload requests and as the saved state key for
     * mUploadRequest.
     */
    private static final String NONCE = "NONCE";
    private static final String TAG = "PurchaseMosaicWithSavedInformation";

    /**
     * Purchase task of the latest send; each send creates a new task and overwrites this
     * reference.
     */
    private PurchaseMosaicAsyncTask mTask;
    /**
     * Holds the pending wallet calls; every posted Execute checks googleApiClient itself before
     * calling the wallet.
     */
    private ExecuteQueue mExecuteQueue;
    /**
     * Error reported by the upload service for this activity's nonce. onLoadFinished clears it
     * when it starts a new upload, and buildOrderAndSend shows it instead of sending while it is
     * set.
     */
    private Throwable mBackgroundError;
    /**
     * Nonce identifying this activity's upload requests. It is saved in onSaveInstanceState and
     * restored in onCreate, so a recreated activity keeps matching broadcasts from the upload it
     * started earlier.
     */
    private ParcelUuid mUploadRequest;
    /**
     * Order produced by the loader; buildOrderAndSend or the full wallet result fills in customer,
     * address, card and price before it is sent.
     */
    private PurchaseMosaicRequest.Order mOrder;
    /**
     * Looked up only in setEditHandlers on the wallet path, so it stays null for credit card
     * payment; that path reads the quantity from orderDetailsFragment instead.
     */
    private QuantityFragment quantityFragment;
    /**
     * On the wallet layout this is the fragment nested in walletOrderDetailsFragment; on the card
     * layout it is found by id directly.
     */
    private OrderDetailsFragment orderDetailsFragment;
    private WalletOrderDetailsFragment walletOrderDetailsFragment;
    private GiftFragment giftFragment;
    private SummaryFragment summaryFragment;
    /**
     * Set once in onCreate from the intent extra; each branch below compares against CreditCard or
     * GoogleWallet.
     */
    private PaymentMethod paymentMethod;
    /**
     * Built in onStart only when the wallet is available and disconnected in onStop; it stays null
     * otherwise, so wallet calls are only posted on screens where the wallet is available.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Account email before this screen changes it: the account's current email on the card path,
     * or the value passed in the intent on the wallet path.
     */
    private String previousEmail;
    /**
     * This and the collapsed container below form the wallet banner; showCollapsedBanner shows the
     * collapsed one only while neither is visible.
     */
    private View expandedWalletContainer;
    private View collapsedWalletContainer;
    private boolean walletAlreadyPreauthorized;
    private Button submitButton;
    /**
     * True from a submit tap or a CVV dialog submit until the order fails or an error is shown. It
     * decides whether a finished load or an upload broadcast goes on to send, and it stops
     * onResumeFragments from refreshing during a send.
     */
    private boolean isSending;

    /**
     * True from the moment loadCoupon starts a request until onCouponLoaded or onCouponLoadFail;
     * onResumeFragments skips starting a second coupon load while it is set.
     */
    private boolean mIsCouponLoading;
    /**
     * Receives the upload service's broadcasts; each carries the service's own intent in the
     * source extra, and the nonce is read from that intent's extras.
     */
    private SmartBroadcastReceiver mReceiver = new SmartBroadcastReceiver(ServiceUtils.SUGGESTED_FILTER) {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wrapped intent's extras class loader is set before any parcelable is read from
            // them.
            Intent source = intent.getParcelableExtra("com.pellavan.mosaic.extra.source");
            source.setExtrasClassLoader(PurchaseMosaic.class.getClassLoader());

            ParcelUuid nonce = source.getParcelableExtra(NONCE);
            // A broadcast without a nonce, or with another activity's nonce, or arriving after
            // mUploadRequest is gone, is ignored.
            if (nonce == null || mUploadRequest == null || !mUploadRequest.equals(nonce)) {
                return;
            }

            if (TextUtils.equals("com.pellavan.mosaic.action.SERVICE_ERROR", intent.getAction())) {
                // The error is only stored here; it is shown when buildOrderAndSend runs, either
                // now if an order is waiting or at the next submit.
                mBackgroundError = (Throwable) intent.getSerializableExtra("com.pellavan.mosaic.extra.issue");
                // An order waiting on the upload ends with the error.
                if (isSending) {
                    buildOrderAndSend();
                }
            } else if (TextUtils.equals("com.pellavan.mosaic.action.SERVICE_SUCCESS", intent.getAction())) {
                // On success the loader is restarted with loading set to false, so onCreateLoader
                // shows no overlay; the new order then reaches onLoadFinished, which sends it if
                // isSending is set. The receiver unregisters after this first success.
                Bundle bundle = new Bundle();
                bundle.putBoolean("loading", false);
                getSupportLoaderManager().restartLoader(R.id.button, bundle, PurchaseMosaicWithSavedInformation.this);
                unregister(PurchaseMosaicWithSavedInformation.this);
            } else if (TextUtils.equals("com.pellavan.mosaic.action.SERVICE_PROGRESS", intent.getAction())) {
                // Upload progress is only shown while an order is waiting on the upload; otherwise
                // the upload runs without an overlay.
                if (isSending) {
                    int total = intent.getIntExtra("total_parts", 20);
                    int photosLeft = intent.getIntExtra("total_pending_parts", total);
                    boolean paused = intent.getBooleanExtra("paused", false);
                    // While the service reports itself paused, the overlay shows a waiting for
                    // network message instead of a count.
                    if (paused) {
                        showFullScreenLoading(getString(R.string.waiting_for_network));
                    } else {
                        // The shown index starts at 1 and is capped at the total. For example,
                        // total 8 with 3 pending gives 8 - 3 + 1 = 6, shown as "6 of 8". Missing
                        // extras default to 20 total and all parts pending, which shows 1.
                        int current = Math.min(total, total - photosLeft + 1);

                        showFullScreenLoading(getString(R.string.uploading_x_of_n_photos, current, total));
                    }

                    // Tracked once for every progress broadcast shown while sending, tagged with
                    // whether the user is new or returning.
                    getTracker().track(PurchaseMosaicWithSavedInformation.this, "Uploading photos shown", "user",
                        MosaicApplication.get(context).getUserNewReturning());
                }
            }
        }
    };

    /**
     * Availability comes from the application object, which onStart also checks before building
     * the wallet client.
     */
    private boolean isWalletAvailable() {
        return MosaicApplication.get(this).isGoogleWalletAvailable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = null;
        // When the saved locale differs from the current one, the activity finishes at once
        // instead of rebuilding; the upload, fragments and handlers below are then never set up.
        if (savedInstanceState != null) {
            locale = (Locale) savedInstanceState.getSerializable("locale");
            if (locale != null && !locale.equals(MosaicLocale.getLocale())) {
                finish();
                return;
            }
        }
        // Not kept across recreation: its wallet calls hold the activity that posted them.
        mExecuteQueue = new ExecuteQueue();

        // A code other than the two handled here leaves no content view set by this method.
        paymentMethod = PaymentMethod.fromCode(getIntent().getStringExtra(EXTRA_PAYMENT_METHOD));
        if (paymentMethod == PaymentMethod.CreditCard) {
            setContentViewWithProgress(R.layout.activity_order_with_returning_customer, 0.75f, 0.5f);
            previousEmail = MosaicApplication.get(this).getMosaicAccount() != null ? MosaicApplication.get(this).getMosaicAccount().getEmail() : null;
        } else if (paymentMethod == PaymentMethod.GoogleWallet) {
            setContentViewWithProgress(R.layout.activity_order_with_wallet_payment, 0.75f, 0.5f);
            previousEmail = getIntent().getStringExtra(EXTRA_PREVIOUS_EMAIL);
        }

        walletAlreadyPreauthorized = getIntent().getBooleanExtra(EXTRA_WALLET_PREAUTHORIZED, false);

        Album album = IntentUtils.getAlbum(this, getIntent());
        // Albums already ordered need no upload, so neither the receiver nor the upload service is
        // started for them.
        if (album.getStatus() != Album.Status.PREVIOUSLY_ORDERED) {
            // The receiver is given the saved state, which onSaveInstanceState fills through
            // mReceiver.onSaveInstanceState.
            mReceiver.init(this, savedInstanceState);

            if (savedInstanceState != null) {
                mUploadRequest = savedInstanceState.getParcelable(NONCE);
            }

            // A fresh random nonce is made only when none was restored, so a recreated activity
            // still matches broadcasts from its earlier upload.
            if (mUploadRequest == null) {
                mUploadRequest = new ParcelUuid(UUID.randomUUID());
            }

            Intent uploadIntent = UploadPhotoService.createIntent(this, album);
            uploadIntent.putExtra(NONCE, mUploadRequest);
            // The upload service is stopped and then started again with this activity's nonce
            // attached to its intent.
            stopService(uploadIntent);
            startService(uploadIntent);
        }

        // On the wallet layout the order details fragment sits inside WalletOrderDetailsFragment;
        // on the card layout the quantity row inside it is made visible instead.
        if (paymentMethod == PaymentMethod.GoogleWallet) {
            walletOrderDetailsFragment = (WalletOrderDetailsFragment)
                getSupportFragmentManager().findFragmentById(R.id.wallet_order_details);
            orderDetailsFragment = walletOrderDetailsFragment.getOrderDetailsFragment();
        } else {
            orderDetailsFragment = (OrderDetailsFragment)
                getSupportFragmentManager().findFragmentById(R.id.order_details_fragment);
            orderDetailsFragment.getView().findViewById(R.id.order_details_quantity_container).setVisibility(View.VISIBLE);
        }
        // The wallet badge in the details fragment is hidden on both payment paths.
        orderDetailsFragment.setWalletBadgeVisible(false);

        giftFragment = (GiftFragment) getSupportFragmentManager().findFragmentById(R.id.gift);
        summaryFragment = (SummaryFragment) getSupportFragmentManager().findFragmentById(R.id.summary);

        submitButton = (Button) findViewById(R.id.order_submit_button);
        // The submit tap disables the button and restarts the order loader with null args, so
        // onCreateLoader shows the ordering overlay and builds a fresh Order; onLoadFinished then
        // uploads remaining photos or sends.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).isNewUser()) {
                    getTracker().track(PurchaseMosaicWithSavedInformation.this, "Tapped Return Order");
                }

                isSending = true;
                v.setEnabled(false);

                getSupportLoaderManager().restartLoader(R.id.button, null, PurchaseMosaicWithSavedInformation.this);
            }
        });
        expandedWalletContainer = findViewById(R.id.wallet_expanded_container);
        collapsedWalletContainer = findViewById(R.id.wallet_collapsed_container);
        // With the wallet available, the card screen gets a banner whose buttons toggle between
        // expanded and collapsed, and whose expanded button asks for a masked wallet; the wallet
        // screen instead gets change and update payment actions.
        if (isWalletAvailable()) {
            if (paymentMethod != PaymentMethod.GoogleWallet) {
                ImageButton expandedButton = (ImageButton) findViewById(R.id.wallet_expanded_button);
                ImageButton closeButton = (ImageButton) findViewById(R.id.wallet_close_button);
                ImageButton collapsedButton = (ImageButton) findViewById(R.id.wallet_collapsed_button);
                expandedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity comes from the details fragment because the card layout has
                        // no quantityFragment.
                        makeMaskedWalletRequest(orderDetailsFragment.getQuantity());
                        getTracker().track(PurchaseMosaicWithSavedInformation.this, "Wallet tapped");
                    }
                });
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapsedWalletContainer.setVisibility(View.VISIBLE);
                        expandedWalletContainer.setVisibility(View.GONE);
                    }
                });
                collapsedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandedWalletContainer.setVisibility(View.VISIBLE);
                        collapsedWalletContainer.setVisibility(View.GONE);
                    }
                });
            } else {
                walletOrderDetailsFragment.getChangeTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks the wallet to change the masked wallet of the stored transaction
                        // id; the result arrives in onActivityResult under
                        // REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET.
                        mExecuteQueue.post(new Execute() {
                            @Override
                            public boolean execute() {
                                if (googleApiClient.isConnected()) {
                                    String transactionId = MosaicApplication.get(PurchaseMosaicWithSavedInformation.this)
                                        .getGoogleWalletTransactionId();
                                    Wallet.Payments.changeMaskedWallet(
                                        googleApiClient,
                                        transactionId,
                                        null,
                                        REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET
                                    );
                                    return true;
                                } else {
                                    if (!googleApiClient.isConnecting()) {
                                        googleApiClient.connect();
                                    }
                                    return false;
                                }
                            }
                        });
                    }
                });

                walletOrderDetailsFragment.getUpdatePaymentButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A preauthorized wallet restarts checkout for the same album: this
                        // activity when both an address and a card are stored for CreditCard,
                        // otherwise PurchaseMosaic, and this screen finishes. Without
                        // preauthorization the tap acts as back, which also restores the account
                        // email.
                        if (walletAlreadyPreauthorized) {
                            Class clazz = PurchaseMosaic.class;
                            if (MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getLastAddresses().get(PaymentMethod.CreditCard) != null &&
                                MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getLastCreditCards().get(PaymentMethod.CreditCard) != null) {
                                clazz = PurchaseMosaicWithSavedInformation.class;
                            }
                            Intent intent = new Intent(PurchaseMosaicWithSavedInformation.this, clazz);
                            IntentUtils.packAlbum(intent, IntentUtils.getAlbum(PurchaseMosaicWithSavedInformation.this, getIntent()));
                            startActivity(intent);
                            finish();
                        } else {
                            onBackPressed();
                        }
                    }
                });
            }
        }

        // Only returning users are tracked as seeing this checkout.
        if (!MosaicApplication.get(this).isNewUser()) {
            getTracker().track(this, "Return user checkout shown");
        }

        // Handlers are set before updateOrderDetails fills the fragments and starts any coupon
        // load.
        setEditHandlers();
        updateOrderDetails();
    }

    /**
     * Shows the overlay and asks the wallet for a masked wallet for this quantity. The result
     * arrives in onActivityResult with REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET, which removes the
     * overlay.
     */
    private void makeMaskedWalletRequest(final int quantity) {
        showFullScreenLoading();
        // The quantity is written to the details fragment right away, before the asynchronous
        // wallet request is made with it.
        orderDetailsFragment.setQuantity(quantity);

        mExecuteQueue.post(new Execute() {
            @Override
            public boolean execute() {
                // Runs from the queue; while disconnected it starts a connection unless one is
                // already in progress and reports the call as not made.
                if (googleApiClient.isConnected()) {
                    MaskedWalletRequest maskedWalletRequest = buildGoogleMaskedWalletRequest(quantity);
                    Wallet.Payments.loadMaskedWallet(googleApiClient, maskedWalletRequest, REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET);
                    return true;
                } else {
                    if (!googleApiClient.isConnecting()) {
                        googleApiClient.connect();
                    }
                    return false;
                }
            }
        });

    }

    /**
     * Posts the purchase outcome for the current wallet transaction through the queue, waiting on
     * the connection in the same way as the other wallet calls.
     */
    private void notifyWalletRequestStatus(final NotifyTransactionStatusRequest notifyTxRequest) {
        mExecuteQueue.post(new Execute() {
            @Override
            public boolean execute() {
                if (googleApiClient.isConnected()) {
                    Wallet.Payments.notifyTransactionStatus(googleApiClient, notifyTxRequest);
                    return true;
                } else {
                    if (!googleApiClient.isConnecting()) {
                        googleApiClient.connect();
                    }
                    return false;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new client is built on each start to pair with the disconnect in onStop. Connecting
        // shows the collapsed banner, and a failed connection removes any overlay left by a wallet
        // request.
        if (MosaicApplication.get(this).isGoogleWalletAvailable()) {
            googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                    .setEnvironment(MosaicApplication.get(this).getGoogleWalletEnvironment())
                    .setTheme(0)
                    .build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        showCollapsedBanner();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.i(TAG, "WalletClient onDisconnected");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        removeFullScreenLoading();
                    }
                })
                .build();
            googleApiClient.connect();
        }
    }

    /**
     * Card payment gets an edit link that opens a chooser of the four detail sections; wallet
     * payment instead requests a new masked wallet whenever the quantity changes.
     */
    private void setEditHandlers() {
        if (paymentMethod == PaymentMethod.CreditCard) {
            View editText = findViewById(R.id.edit_order_details);
            if (editText != null) {
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditOrderDetailsAdapter adapter = new EditOrderDetailsAdapter();
                        // Rows must stay in Section declaration order, because both onClick and
                        // EditOrderDetailsAdapter turn a row index into a section through
                        // Section.values().
                        String[] details = {
                            orderDetailsFragment.getSectionDescription(OrderDetailsFragment.Section.Quantity),
                            orderDetailsFragment.getSectionDescription(OrderDetailsFragment.Section.Address),
                            orderDetailsFragment.getSectionDescription(OrderDetailsFragment.Section.Payment),
                            orderDetailsFragment.getSectionDescription(OrderDetailsFragment.Section.Email),
                        };
                        adapter.addAll(Arrays.asList(details));

                        DialogFragment dialog = new ChoiceDialogFragment(adapter, PurchaseMosaicWithSavedInformation.this);
                        dialog.show(getSupportFragmentManager(), "edit_form_selection");
                    }
                });
            }
        } else if (paymentMethod == PaymentMethod.GoogleWallet) {
            // The quantity fragment is looked up only here, and only for wallet payment.
            if (quantityFragment == null) {
                quantityFragment = (QuantityFragment)
                    getSupportFragmentManager().findFragmentById(R.id.quantity);
            }
            quantityFragment.registerValueChangeListener(new Changable.ValueChangedListener() {
                @Override
                public void valueChanged(int id) {
                    makeMaskedWalletRequest(quantityFragment.getQuantity());
                }
            });
        }

        // Only the wallet path sets quantityFragment, so the card path skips this call.
        if (quantityFragment != null) {
            quantityFragment.setPaymentMethod(paymentMethod);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OrderDetailsFragment.Section item = OrderDetailsFragment.Section.values()[which];
        Intent intent = new Intent(this, EditWithFormFragment.class);
        intent.putExtra("com.pellavan.mosaic.PaymentMethod", paymentMethod.getCode());

        switch (item) {
            case Address:
                getTracker().track(this, "Edit shipping information tapped");
                intent.setDataAndType(new Uri.Builder().scheme("frost").path("shipping_address/new").build(),
                    "application/shipping_address");
                startActivityForResult(intent, OrderDetailsFragment.Section.Address.ordinal());
                break;
            case Email:
                getTracker().track(this, "Edit email tapped");
                intent.setDataAndType(new Uri.Builder().scheme("frost").path("email/new").build(),
                    "application/email");
                startActivityForResult(intent, OrderDetailsFragment.Section.Email.ordinal());
                break;
            case Payment:
                getTracker().track(this, "Edit payment information tapped");
                intent.setDataAndType(new Uri.Builder().scheme("frost").path("credit_card/new").build(),
                    "application/credit_card");
                startActivityForResult(intent, OrderDetailsFragment.Section.Payment.ordinal());
                break;
            case Quantity:
                getTracker().track(this, "Edit quantity tapped");
                intent.setDataAndType(new Uri.Builder().scheme("frost").path("quantity/new").build(),
                    "application/quantity");
                startActivityForResult(intent, OrderDetailsFragment.Section.Quantity.ordinal());
                break;
        }
    }

    /**
     * Fills the details fragment from the application's last address and card stored for this
     * payment method and from the account email, then tracks the purchasing user and reloads any
     * coupon.
     */
    private void updateOrderDetails() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MosaicApplication application = MosaicApplication.get(this);
        orderDetailsFragment.setPaymentMethod(paymentMethod);
        orderDetailsFragment.setAddress(application.getLastAddresses().get(paymentMethod));
        orderDetailsFragment.updateDeliveryEstimateFromAddress();
        orderDetailsFragment.setAllEstimatedDeliveryDates(application.getEstimatedDelivery());
        orderDetailsFragment.setStoredCreditCard(application.getLastCreditCards().get(paymentMethod));
        orderDetailsFragment.setEmail(application.getMosaicAccount().getEmail());
        orderDetailsFragment.setQuantityVisible(paymentMethod == PaymentMethod.CreditCard);

        // A wallet card with payment descriptions shows them one per line as the funding source;
        // any other case clears that description.
        if (paymentMethod == PaymentMethod.GoogleWallet &&
            application.getLastCreditCards().get(paymentMethod) != null &&
            application.getLastCreditCards().get(paymentMethod).getGooglePaymentDescriptions() != null) {
            orderDetailsFragment.setFundingSourceDescription(
                TextUtils.join("\n",
                    application.getLastCreditCards().get(paymentMethod).getGooglePaymentDescriptions()));
        } else {
            orderDetailsFragment.setFundingSourceDescription(null);
        }

        // Detaching and attaching in one transaction makes the fragment rebuild its view, so the
        // values set above are drawn.
        transaction.detach(orderDetailsFragment);
        transaction.attach(orderDetailsFragment);
        transaction.commit();

        trackPurchasingUser(orderDetailsFragment.getEmail(), orderDetailsFragment.getAddress().getAddress().getPremises());
        loadCoupon();
    }


    private void showCollapsedBanner() {
        // Posted to the main looper because this runs both from onLoadFinished and from the wallet
        // client's onConnected callback.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The collapsed banner appears only while neither banner is visible, so a banner
                // the user already expanded or collapsed is left as it is.
                if (expandedWalletContainer != null &&
                    collapsedWalletContainer != null &&
                    expandedWalletContainer.getVisibility() != View.VISIBLE &&
                    collapsedWalletContainer.getVisibility() != View.VISIBLE) {
                    collapsedWalletContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client is null when the wallet is unavailable, since onStart then builds none.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    private void synchViewToGoogleWallet() {
        // From the card screen this opens a new wallet instance of this activity for the same
        // album, passing previousEmail along, and leaves this instance in place; on the wallet
        // screen it refreshes the details in place.
        if (paymentMethod != PaymentMethod.GoogleWallet) {
            Intent intent = new Intent(this, PurchaseMosaicWithSavedInformation.class);
            IntentUtils.packAlbum(intent, IntentUtils.getAlbum(this, getIntent()));
            intent.putExtra(PurchaseMosaicWithSavedInformation.EXTRA_PAYMENT_METHOD, PaymentMethod.GoogleWallet.getCode());
            intent.putExtra(EXTRA_PREVIOUS_EMAIL, previousEmail);
            startActivity(intent);
        } else {
            updateOrderDetails();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result whose RESULT bundle names a section is an order details edit and ends here; any
        // other result falls through to the wallet request codes.
        if (data != null) {
            Bundle bundle = data.getParcelableExtra("RESULT");
            if (handleOrderDetailsEdit(bundle)) {
                return;
            }
        }

        switch (requestCode) {
            case REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
                // The overlay from makeMaskedWalletRequest is removed for every outcome of loading
                // the masked wallet; the change request shows no overlay, so its branch has none
                // to remove.
                removeFullScreenLoading();
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                        // After the masked wallet is resolved, the view moves to, or refreshes,
                        // the wallet payment screen.
                        resolveGoogleMaskedWallet(maskedWallet);
                        synchViewToGoogleWallet();
                        getTracker().track(this, "Wallet successful");
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        // -1 stands for a result with no error code extra and is shown through the
                        // generic error message.
                        int errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
                        displayErrorMessage(errorCode);
                        break;
                }
                break;
            case REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                        resolveGoogleMaskedWallet(maskedWallet);
                        synchViewToGoogleWallet();
                        getTracker().track(this, "Wallet successful");
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        int errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
                        displayErrorMessage(errorCode);
                        break;
                }
                break;
            case REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                        // After resolving the full wallet, the order takes the address and card
                        // stored under GoogleWallet, the quantity from quantityFragment, and
                        // total, balance and coupon from the summary fragment.
                        resolveGoogleFullWallet(fullWallet);
                        mOrder.setCustomerId(MosaicApplication.get(this).getMosaicAccount().getCustomerId());
                        mOrder.setAddress(MosaicApplication.get(this).getLastAddresses().get(PaymentMethod.GoogleWallet));
                        mOrder.setCreditCard(MosaicApplication.get(this).getLastCreditCards().get(PaymentMethod.GoogleWallet));
                        mOrder.setQuantity(quantityFragment.getQuantity());
                        mOrder.setExpectedPrice(summaryFragment.getTotalPriceInCents());
                        mOrder.setCreditBalance(summaryFragment.getBalance());
                        mOrder.setPriceConfiguration(MosaicApplication.get(this).getCurrentPriceInfo().getPriceConfiguration());
                        mOrder.setEmail(MosaicApplication.get(this).getMosaicAccount().getEmail());
                        // The wallet's payment descriptions become the order's source description,
                        // one per line.
                        mOrder.setSourceDescription(TextUtils.join("\n", fullWallet.getPaymentDescriptions()));
                        mOrder.setCouponCode(summaryFragment.getCouponCode());

                        if (giftFragment.isGift()) {
                            mOrder.sendAsGift();
                        }

                        Environment environment = MosaicApplication.get(this).getEnvironment();
                        // In production the proxy card's number, expiry and CVN are each wrapped
                        // in an EncryptedString for the environment, and the card type is derived
                        // from the number. The expiry format pads the month to two digits and the
                        // year to four, so month 3 is written as 03 followed by a slash and the
                        // year.
                        if (environment == Environment.PRODUCTION) {
                            EncryptedString creditCardNumber = new EncryptedString(fullWallet.getProxyCard().getPan(), environment);
                            CardType cardType = CardType.getCardType(fullWallet.getProxyCard().getPan());
                            String exp = String.format("%02d/%04d", fullWallet.getProxyCard().getExpirationMonth(), fullWallet.getProxyCard().getExpirationYear());
                            EncryptedString expirationDate = new EncryptedString(exp, environment);
                            EncryptedString cvv = new EncryptedString(fullWallet.getProxyCard().getCvn(), environment);
                            mOrder.setEncryptedCard(creditCardNumber, expirationDate, cvv);
                            mOrder.setCardType(cardType);
                        } else {
                            EncryptedString creditCardNumber = new EncryptedString("6011111111111117", environment);
                            CardType cardType = CardType.getCardType("6011111111111117");
                            String exp = String.format("%02d/%04d", 12, 2020);
                            EncryptedString expirationDate = new EncryptedString(exp, environment);
                            EncryptedString cvv = new EncryptedString("111", environment);
                            mOrder.setEncryptedCard(creditCardNumber, expirationDate, cvv);
                            mOrder.setCardType(cardType);
                        }

                        // The task runs on the thread pool executor and reports back to this
                        // activity through onPurchased or onPurchaseError.
                        mTask = new PurchaseMosaicAsyncTask(this, mOrder);
                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

                        break;
                    // A cancelled or failed full wallet load removes the overlay shown for the
                    // send; the failure path also shows the error through displayErrorMessage.
                    case Activity.RESULT_CANCELED:
                        removeFullScreenLoading();
                        break;
                    default:
                        removeFullScreenLoading();
                        int errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
                        displayErrorMessage(errorCode);
                        break;
                }
        }
    }

    /**
     * Returns true when the bundle names a section, meaning the result was an edit; a missing
     * section key gives -1 and returns false. Address and card edits are also stored in the
     * application under the CreditCard key.
     */
    private boolean handleOrderDetailsEdit(Bundle bundle) {
        if (bundle != null) {
            int sectionOrdinal = bundle.getInt("com.pellavan.mosaic.Section", -1);
            if (sectionOrdinal != -1) {
                OrderDetailsFragment.Section section = OrderDetailsFragment.Section.values()[sectionOrdinal];
                switch (section) {
                    case Address:
                        Address address = bundle.getParcelable("address");
                        AddressRecord storedAddress = new AddressRecord(address);
                        orderDetailsFragment.setAddress(storedAddress);
                        orderDetailsFragment.updateDeliveryEstimateFromAddress();
                        MosaicApplication.get(this).getLastAddresses().put(PaymentMethod.CreditCard, storedAddress);
                        getTracker().track(this, "New address added");
                        break;
                    case Email:
                        // The email arrives as a CharSequence and is stored both in the fragment
                        // and on the account.
                        String email = bundle.getCharSequence("email").toString();
                        orderDetailsFragment.setEmail(email);
                        MosaicApplication.get(this).getMosaicAccount().setEmail(email);
                        getTracker().track(this, "Email address changed");
                        break;
                    case Payment:
                        CreditCard storedCreditCard = bundle.getParcelable("card");
                        orderDetailsFragment.setStoredCreditCard(storedCreditCard);
                        // The encrypted number, expiry and CVV are kept in the fragment, where
                        // validateCreditCard reads them when the card is not yet saved.
                        orderDetailsFragment.setEncryptedCreditCardNumber((EncryptedString) bundle.getParcelable("ccnumber"));
                        orderDetailsFragment.setEncryptedCreditCardExpirationDate((EncryptedString) bundle.getParcelable("expiration"));
                        orderDetailsFragment.setEncryptedCreditCardCVV((EncryptedString) bundle.getParcelable("cvv"));
                        MosaicApplication.get(this).getLastCreditCards().put(PaymentMethod.CreditCard, storedCreditCard);
                        getTracker().track(this, "Card added");
                        break;
                    case Quantity:
                        int quantity = bundle.getInt("quantity");
                        orderDetailsFragment.setQuantity(quantity);

                        // On the wallet path a quantity change needs a new masked wallet for that
                        // quantity.
                        if (paymentMethod == PaymentMethod.GoogleWallet) {
                            showFullScreenLoading();
                            makeMaskedWalletRequest(quantity);
                        }
                        break;
                    default:
                        break;
                }

                // The coupon request is built from the address and quantity, so it is reloaded
                // after any edit.
                loadCoupon();

                // The purchasing user is tracked again only when the address or email changed.
                if (section == OrderDetailsFragment.Section.Address || section == OrderDetailsFragment.Section.Email) {
                    trackPurchasingUser(orderDetailsFragment.getEmail(), orderDetailsFragment.getAddress().getAddress().getPremises());
                }
                return true;
            }
        }
        return false;
    }

    private void displayErrorMessage(final int errorCode) {
        // Posted to the main looper, it shows the wallet error dialog and ends the send, enabling
        // submit and clearing isSending.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "errorCode=" + errorCode);
                // 406: spending limit exceeded
                if (errorCode == 406) {
                    showDialogWith(
                        getSupportFragmentManager().beginTransaction(),
                        getText(R.string.google_wallet_error_title),
                        getText(R.string.google_wallet_error_message_spending_limit_exceeded),
                        getText(android.R.string.yes),
                        "google-wallet-error"
                    );
                } else {
                    showDialogWith(
                        getSupportFragmentManager().beginTransaction(),
                        getText(R.string.google_wallet_error_title),
                        String.format((String) getText(R.string.google_wallet_error_message), errorCode),
                        getText(android.R.string.yes),
                        "google-wallet-error"
                    );
                }
                getTracker().track(PurchaseMosaicWithSavedInformation.this, "Google Wallet error: " + errorCode);
                submitButton.setEnabled(true);
                isSending = false;
            }
        });
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Fragments are refreshed only when no send is in progress, so values read by the send are
        // not replaced during it.
        if (!isSending) {
            FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
            // The summary's quantity comes from quantityFragment on the wallet path and from the
            // details fragment on the card path.
            summaryFragment.setQuantity(paymentMethod == PaymentMethod.GoogleWallet ?
                quantityFragment.getQuantity() : orderDetailsFragment.getQuantity());
            AddressRecord record = orderDetailsFragment.getAddress();
            // The card path keeps the address already in the fragment and falls back to the stored
            // one only when it is null; the wallet path always takes the stored wallet address.
            if (record == null || paymentMethod == PaymentMethod.GoogleWallet) {
                record = MosaicApplication.get(this).getLastAddresses().get(paymentMethod);
            }
            orderDetailsFragment.setAddress(record);
            orderDetailsFragment.setAllEstimatedDeliveryDates(MosaicApplication.get(this).getEstimatedDelivery());
            PriceInfo priceInfo = MosaicApplication.get(this).getCurrentPriceInfo();
            // Prices are set only once the application has price information.
            if (priceInfo != null) {
                summaryFragment.setPrices(record.getAddress(), priceInfo);
            }

            if (paymentMethod == PaymentMethod.GoogleWallet) {
                CreditCard card = MosaicApplication.get(this).getLastCreditCards().get(paymentMethod);
                if (card != null) {
                    orderDetailsFragment.setStoredCreditCard(card);
                    orderDetailsFragment.setEmail(MosaicApplication.get(this).getMosaicAccount().getEmail());
                }
            }

            if (!txn.isEmpty()) {
                txn.commit();
            }

            // A coupon load already running is not started again.
            if (!mIsCouponLoading) {
                loadCoupon();
            }
        }
    }

    @Override
    public Loader<PurchaseMosaicRequest.Order> onCreateLoader(int loaderId, Bundle args) {
        final String cvv = args != null ? args.getString("cvv") : null;

        if (args == null || args.getBoolean("loading", true)) {
            showFullScreenLoading(getText(R.string.ordering));
        }
        return new SmartAsyncTaskLoader<PurchaseMosaicRequest.Order>(this) {
            @Override
            public PurchaseMosaicRequest.Order loadInBackground() {
                // Runs off the main thread: builds an order for the intent's album with the photos
                // the application's book maker lists for it.
                PurchaseMosaicRequest.Order order = new PurchaseMosaicRequest.Order(IntentUtils.getAlbum(getContext(), getIntent()));
                List<Photo> photos = MosaicApplication.get(getApplicationContext()).getBookMaker().getPhotos(order.album);
                order.setPhotos(photos);

                if (!TextUtils.isEmpty(cvv)) {
                    order.setVerifyCvv(cvv);
                }

                setLastLoad(order);
                return getLastLoad();
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<PurchaseMosaicRequest.Order> loader) {

    }

    @Override
    public void onLoadFinished(Loader<PurchaseMosaicRequest.Order> loader, PurchaseMosaicRequest.Order order) {
        mOrder = order;
        if (order.album.getStatus() != Album.Status.PREVIOUSLY_ORDERED) {
            for (Photo photo : mOrder.photos) {
                if (photo.getStatus() == Photo.Status.UNSAVED || photo.getStatus() == Photo.Status.REMOTE) {
                    // An error of an earlier upload no longer holds; this one reports its own.
                    mBackgroundError = null;
                    Intent intent = UploadPhotoService.createIntent(getApplicationContext(), order.album);
                    intent.putExtra(NONCE, mUploadRequest);
                    startService(intent);

                    // Still some outstanding photos to upload first. Let the broadcast
                    // receiver handle the response.
                    return;
                }
            }
        }

        // With no send pending, a finished load only removes the overlay and, on the card screen,
        // offers the wallet banner.
        if (isSending) { // success, either loaded from previous order, or just completed uploading
            buildOrderAndSend();
        } else {
            removeFullScreenLoading();
            if (isWalletAvailable() && paymentMethod != PaymentMethod.GoogleWallet) {
                showCollapsedBanner();
            }
        }
    }

    /**
     * Only runs after photos are uploaded or none are pending. The wallet path asks for a full
     * wallet, or sends without card details when no full wallet request is built; the card path
     * validates an unsaved card first and sends a saved one.
     */
    private void buildOrderAndSend() {
        Log.i("PurchaseMosaic", "buildOrderAndSend");

        // After the upload service has reported an error, nothing is sent; the error is shown.
        if (mBackgroundError == null) {
            if (paymentMethod == PaymentMethod.GoogleWallet) {
                mExecuteQueue.post(new Execute() {
                    @Override
                    public boolean execute() {
                        if (googleApiClient.isConnected()) {
                            // The full wallet request uses the quantity and the locale of the
                            // stored wallet address; its result arrives in onActivityResult under
                            // REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET.
                            int quantity = quantityFragment.getQuantity();
                            Locale locale = PurchaseUtils.localeOfAddress(MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).
                                getLastAddresses().get(paymentMethod).getAddress());
                            FullWalletRequest fullWalletRequest = buildGoogleFullWalletRequest(quantity, locale);
                            if (fullWalletRequest != null) {
                                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
                            } else { // No full wallet request: send the order without card details.
                                mOrder.setCustomerId(MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getMosaicAccount().getCustomerId());
                                mOrder.setAddress(MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getLastAddresses().get(paymentMethod));
                                mOrder.setCreditCard(MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getLastCreditCards().get(paymentMethod));
                                mOrder.setQuantity(quantityFragment.getQuantity());
                                mOrder.setExpectedPrice(summaryFragment.getTotalPriceInCents());
                                mOrder.setCreditBalance(summaryFragment.getBalance());
                                mOrder.setPriceConfiguration(MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getCurrentPriceInfo().getPriceConfiguration());
                                mOrder.setEmail(MosaicApplication.get(PurchaseMosaicWithSavedInformation.this).getMosaicAccount().getEmail());
                                if (giftFragment.isGift()) {
                                    mOrder.sendAsGift();
                                }

                                mOrder.setCouponCode(summaryFragment.getCouponCode());
                                mOrder.setEncryptedCard(null, null, null);

                                mTask = new PurchaseMosaicAsyncTask(PurchaseMosaicWithSavedInformation.this, mOrder);
                                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PurchaseMosaicWithSavedInformation.this);
                            }
                            return true;
                        } else {
                            if (!googleApiClient.isConnecting()) {
                                googleApiClient.connect();
                            }
                            return false;
                        }
                    }
                });
            } else {
                CreditCard card = orderDetailsFragment.getStoredCreditCard();
                // An unsaved card goes through validateCreditCard, whose success stores the
                // returned card and calls this method again while isSending holds.
                if (!card.isSaved()) {
                    validateCreditCard();
                } else {
                    // A saved card is sent with the address and quantity shown in the details
                    // fragment and the price, balance and coupon from the summary.
                    mOrder.setCustomerId(MosaicApplication.get(this).getMosaicAccount().getCustomerId());
                    mOrder.setAddress(orderDetailsFragment.getAddress());
                    mOrder.setCreditCard(card);
                    mOrder.setQuantity(orderDetailsFragment.getQuantity());
                    mOrder.setExpectedPrice(summaryFragment.getTotalPriceInCents());
                    mOrder.setCreditBalance(summaryFragment.getBalance());
                    mOrder.setPriceConfiguration(MosaicApplication.get(this).getCurrentPriceInfo().getPriceConfiguration());
                    mOrder.setEmail(MosaicApplication.get(this).getMosaicAccount().getEmail());
                    if (giftFragment.isGift()) {
                        mOrder.sendAsGift();
                    }

                    mOrder.setCouponCode(summaryFragment.getCouponCode());
                    mTask = new PurchaseMosaicAsyncTask(PurchaseMosaicWithSavedInformation.this, mOrder);
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PurchaseMosaicWithSavedInformation.this);
                }
            }
        } else {
            // The sending ends as on any other error, with the upload's error shown.
            removeFullScreenLoading();
            isSending = false;
            submitButton.setEnabled(true);
            postErrorMessage(mBackgroundError);
        }
    }

    @Override
    public void onPurchased(OrderReceipt receipt) {
        removeFullScreenLoading();
        if (mOrder.isGoogleWallet()) {
            String googleWalletTransactionId = MosaicApplication.get(this).getGoogleWalletTransactionId();
            NotifyTransactionStatusRequest notifyTxRequest = NotifyTransactionStatusRequest.newBuilder()
                .setGoogleTransactionId(googleWalletTransactionId)
                .setStatus(NotifyTransactionStatusRequest.Status.SUCCESS)
                .build();
            notifyWalletRequestStatus(notifyTxRequest);
        }

        Album album = IntentUtils.getAlbum(this, getIntent());
        PurchaseUtils.showConfirmations(this, album, receipt);
    }

    /**
     * Starts the card validation loader with the card type, last four, account, address premises,
     * email and the encrypted card fields held by the details fragment.
     */
    public void validateCreditCard() {
        getSupportLoaderManager().restartLoader(R.id.validate_card, null,
            new LoaderManager.LoaderCallbacks<Pair<Exception, CreditCard>>() {
                // Captured in onCreateLoader so the error path destroys the loader it started.
                private Integer id;

                @Override
                public Loader<Pair<Exception, CreditCard>> onCreateLoader(int loaderId, Bundle args) {
                    id = loaderId;
                    return new ValidateCreditCardLoader(PurchaseMosaicWithSavedInformation.this,
                        orderDetailsFragment.getStoredCreditCard().getType(),
                        orderDetailsFragment.getStoredCreditCard().getLastFour(),
                        getMosaicApplication().getMosaicAccount(),
                        orderDetailsFragment.getAddress().getAddress().getPremises(),
                        String.valueOf(orderDetailsFragment.getEmail()),
                        orderDetailsFragment.getCreditCardNumber(),
                        orderDetailsFragment.getCreditCardExpirationDate(),
                        orderDetailsFragment.getCreditCardCVV()
                    );
                }

                @Override
                public void onLoaderReset(Loader<Pair<Exception, CreditCard>> loader) {
                }

                @Override
                public void onLoadFinished(Loader<Pair<Exception, CreditCard>> loader, Pair<Exception, CreditCard> result) {
                    // A failed validation ends the send: the loader is destroyed, the overlay
                    // removed, submit enabled and the error shown.
                    if (result.first != null) {
                        if (id != null) {
                            getSupportLoaderManager().destroyLoader(id);
                        }
                        removeFullScreenLoading();
                        MosaicLog.e("Verification", "Failed to verify %s", result.first);
                        isSending = false;
                        submitButton.setEnabled(true);
                        postErrorMessage(result.first);
                        getTracker().track(PurchaseMosaicWithSavedInformation.this, "Braintree card validation error");
                    } else {
                        getSupportLoaderManager().destroyLoader(R.id.validate_card);

                        // The validated card replaces the stored one, and buildOrderAndSend then
                        // checks isSaved on it.
                        orderDetailsFragment.setStoredCreditCard(result.second);

                        if (isSending) {
                            buildOrderAndSend();
                        }
                    }
                }
            });
    }

    @Override
    public void onPurchaseError(Exception exception) {
        removeFullScreenLoading();
        if (mOrder.isGoogleWallet()) {
            String googleWalletTransactionId = MosaicApplication.get(this).getGoogleWalletTransactionId();
            NotifyTransactionStatusRequest notifyTxRequest = NotifyTransactionStatusRequest.newBuilder()
                .setGoogleTransactionId(googleWalletTransactionId)
                .setStatus(NotifyTransactionStatusRequest.Status.FAILURE)
                .build();
            notifyWalletRequestStatus(notifyTxRequest);
        }

        submitButton.setEnabled(true);
        isSending = false;

        boolean isDirtyCard = false;
        if (exception instanceof ParseError) {
            ParseError error = (ParseError) exception;
            if (error.networkResponse != null && error.networkResponse.data != null) {
                Log.e(TAG, "error response " + error.networkResponse.data.toString());
                try {
                    JSONObject json = new JSONObject(new String(error.networkResponse.data,
                        Charset.forName("UTF-8")));

                    if (!json.isNull("dirty_card")) {
                        isDirtyCard = true;
                        showCvvVerifyDialog();
                    } else if (!json.isNull("error") && json.getBoolean("error") && !json.isNull("message")) {
                        exception = new CreditCardValidationError();
                    }
                } catch (JSONException e) {
                }
            }
        }

        // The dirty card case shows no error and records no payment failure, because the CVV
        // dialog will start a new send.
        if (!isDirtyCard) {
            postErrorMessage(exception);
            getTracker().track(this, "Payment Failed", "using stored", "YES");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReceiver.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Receiver state is saved so mReceiver.init can restore it in onCreate.
        mReceiver.onSaveInstanceState(outState);
        outState.putSerializable("locale", MosaicLocale.getLocale());
        // These two entries match what onCreate reads back: the locale check and the upload
        // nonce.
        outState.putParcelable(NONCE, mUploadRequest);
    }

    /**
     * An earlier CVV dialog is removed in the same transaction that shows the new one, so only one
     * is ever shown under that tag.
     */
    private void showCvvVerifyDialog() {
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("verify_cvv");
        if (fragment != null) {
            txn.remove(fragment);
        }

        new VerifyCvvDialog().show(txn, "verify_cvv");
    }

    /** Public and static, as the fragment manager requires of a fragment it may recreate. */
    public static class VerifyCvvDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The dialog's button restarts the order loader with the entered CVV and sets
            // isSending on the host, so the reloaded order goes on to be sent; the host is cast to
            // this activity.
            final View v = inflater.inflate(R.layout.dialog_verify_cvv, container, false);

            v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    TextView text = (TextView) v.findViewById(R.id.edit);

                    Bundle bundle = new Bundle();
                    bundle.putString("cvv", String.valueOf(text.getText()));
                    PurchaseMosaicWithSavedInformation activity = (PurchaseMosaicWithSavedInformation) getActivity();
                    activity.isSending = true;
                    activity.getSupportLoaderManager().restartLoader(R.id.button, bundle, activity);
                    dismiss();
                }
            });

            return v;
        }
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    @Override
    public void onBackPressed() {
        if (paymentMethod == PaymentMethod.GoogleWallet) {
            MosaicApplication.get(this).getMosaicAccount().setEmail(previousEmail);
        }

        super.onBackPressed();
    }

    /**
     * Runs only when a coupon code is stored under currCouponCode in the default preferences. It
     * builds an order request for the coupon from the current address, quantity, total, price
     * configuration, previous email and balance, then blocks submit behind the overlay until the
     * summary reports back.
     */
    private void loadCoupon() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String code = prefs.getString("currCouponCode", null);
        if (code != null) {
            PurchaseMosaicRequest.Order orderRequest = new PurchaseMosaicRequest.Order(IntentUtils.getAlbum(this, getIntent()));
            orderRequest.setCustomerId(MosaicApplication.get(this).getMosaicAccount().getCustomerId());
            orderRequest.setAddress(orderDetailsFragment.getAddress());
            orderRequest.setQuantity(orderDetailsFragment.getQuantity());
            orderRequest.setExpectedPrice(summaryFragment.getTotalPriceInCents());
            orderRequest.setPriceConfiguration(MosaicApplication.get(this).getCurrentPriceInfo().getPriceConfiguration());
            orderRequest.setEmail(previousEmail);
            orderRequest.setCreditBalance(MosaicApplication.get(this).getCurrentPriceInfo().getBalance());

            submitButton.setEnabled(false);
            showFullScreenLoading(getText(R.string.appyling_coupon));
            summaryFragment.loadCoupon(orderRequest, this);
            mIsCouponLoading = true;
        }
    }

    private void removeCouponLoadingScreen() {
        // Called from both coupon callbacks, so submit is enabled again whether the coupon loads
        // or fails.
        removeFullScreenLoading();
        submitButton.setEnabled(true);
        mIsCouponLoading = false;
    }

    @Override
    public void onCouponLoaded() {
        removeCouponLoadingScreen();
    }

    @Override
    public void onCouponLoadFail() {
        removeCouponLoadingScreen();
    }

    /**
     * Icons and label strings are indexed by row position in Section order; the adapter is given
     * exactly four rows, one for each entry of these arrays.
     */
    private class EditOrderDetailsAdapter extends ListBackedAdapter<String> {
        private final int[] icons = {
            R.drawable.order_details_quantity,
            R.drawable.order_details_address,
            R.drawable.order_details_payment,
            R.drawable.order_details_email
        };
        private final int[] strings = {
            R.string.edit_order_details_quantity,
            R.string.edit_order_details_address,
            R.string.edit_order_details_payment,
            R.string.edit_order_details_email,
        };

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                view = inflater.inflate(R.layout.edit_order_details_selection, viewGroup, false);
            }

            // Each row is tagged with the section it edits, taken from its position.
            view.setTag(OrderDetailsFragment.Section.values()[i]);

            ImageView icon = (ImageView) view.findViewById(R.id.edit_selection_icon);
            icon.setImageResource(icons[i]);

            TextView label = (TextView) view.findViewById(R.id.edit_selection_label);
            label.setText(getResources().getString(strings[i]));

            TextView detailLabel = (TextView) view.findViewById(R.id.edit_selection_detail_label);
            detailLabel.setText(getItem(i));

            return view;
        }
    }
}
