/*
 * Shows a referral link the user can copy or share, together with the user's current credit
 * balance. onCreate shows a loading screen and runs a task that either reuses the short URL cached
 * on the account or asks Branch for a new one and saves it on the account. setReferralLink then
 * wires the copy and share buttons and starts the credit balance loader. onLoadFinished formats
 * the balance, destroys the loader and removes the loading screen. A boolean CHECKOUT extra picks
 * the tracking suffix and whether a skip item appears in the menu.
 */
package com.pellavan.mosaic.share;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.BranchAsyncTask;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.obj.CreditBalanceResponse;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.CreditBalanceRequest;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;

import io.branch.referral.Branch;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityReferAFriend extends MosaicActivity implements LoaderManager.LoaderCallbacks<Long> {

    public static final String CHECKOUT = "CHECKOUT";

    /**
     * We use this whitelist as well as the whitelist in MosaicConstants.
     */
    private static Set<String> WHITE_LIST = new HashSet<String>();
    static {
        // Entries are matched exactly against the package name of each activity that can handle
        // the share intent; unlisted packages are left out of the chooser.
        WHITE_LIST.add("com.android.email");
        WHITE_LIST.add("com.android.mms");
        WHITE_LIST.add("com.facebook.katana");
        WHITE_LIST.add("com.facebook.orca");
        WHITE_LIST.add("com.google.android.apps.plus");
        WHITE_LIST.add("com.google.android.gm");
        WHITE_LIST.add("com.google.android.talk");
        WHITE_LIST.add("com.twitter.android");
        WHITE_LIST.add("com.whatsapp");
        WHITE_LIST.add("kik.android");
    }

    /**
     * False when the launching intent has no extras or no CHECKOUT flag, so the screen acts as the
     * home variant by default.
     */
    protected boolean isCheckout() {
        Bundle args = getIntent().getExtras();
        return (args != null && args.getBoolean(CHECKOUT, false));
    }

    protected String getTrackerSuffix() {
        return (isCheckout() ? " - checkout" : " - home");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_a_friend);
        getTracker().track(this, "Refer-a-friend screen shown" + getTrackerSuffix());

        // This loading screen is only removed in onLoadFinished, so it stays up until the credit
        // balance has loaded.
        showFullScreenLoading(getText(R.string.loading));

        final Runnable start = new Runnable() {
            @Override
            public void run() {
                User user = MosaicApplication.get(getApplicationContext()).getMosaicAccount();
                // A non-empty short URL already stored on the account is reused, so Branch is
                // asked for a link only once per account.
                if (!TextUtils.isEmpty(user.getBranchShortUrl())) {
                    setReferralLink(user.getBranchShortUrl());
                } else {
                    final Branch branch = Branch.getInstance(getApplicationContext(),
                                                             "BRANCH_APP_KEY_PLACEHOLDER");
                    // Outside production, Branch is put into debug mode before the link is
                    // requested.
                    if (MosaicApplication.get(getApplicationContext()).getEnvironment() !=
                            Environment.PRODUCTION) {
                        branch.setDebug();
                    }

                    branch.getShortUrl(new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url) {
                            // The account is fetched again inside the callback, so the URL is
                            // stored on the current account object and then saved through
                            // updateMosaicAccount.
                            User user = MosaicApplication.get(getApplicationContext()).getMosaicAccount();
                            user.setBranchShortUrl(url);
                            MosaicApplication.get(getApplicationContext()).updateMosaicAccount(user);
                            setReferralLink(user.getBranchShortUrl());
                        }
                    });
                }
            }
        };

        new BranchAsyncTask(null, start).execute(getApplicationContext());
    }

    /**
     * With an empty or null link, neither button gets a click listener, but the credit balance
     * loader is still started at the end.
     */
    private void setReferralLink(final String referral_link) {
        Button shareLink = (Button) findViewById(R.id.share_link);
        if (!TextUtils.isEmpty(referral_link)) {
            shareLink.setText(referral_link);
            shareLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the raw link text through the platform clipboard service and confirms
                    // with a short toast.
                    clipboard.setText(referral_link);
                    Toast.makeText(getBaseContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    getTracker().track(view.getContext(), "Text copied" + getTrackerSuffix());
                }
            });
        }

        Button shareWithContacts = (Button) findViewById(R.id.share_with_contacts);
        if (!TextUtils.isEmpty(referral_link)) {
            shareWithContacts.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, referral_link);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

                    // The share intent is resolved against installed apps, and one copy of it is
                    // pinned to each whitelisted package, so the chooser offers only those apps.
                    List<Intent> targetedShareIntents = new ArrayList<Intent>();
                    // PackageManager to retrieve the apps that can handle the share intent
                    List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);
                    if(!resInfos.isEmpty()) {

                        final Collator collator = Collator.getInstance(MosaicLocale.getLocale());
                        final PackageManager packageManager = getPackageManager();
                        Collections.sort(resInfos, new Comparator<ResolveInfo>() {
                            @Override
                            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                                // Sorts by preferredOrder, highest first; ties fall back to the
                                // app labels compared by a collator for the app's locale. For
                                // example, preferredOrder 2 against 0 returns 0 - 2 = -2, so the
                                // app with 2 comes first.
                                if (lhs.preferredOrder == rhs.preferredOrder) {
                                    CharSequence lhsLabel = lhs.loadLabel(packageManager);
                                    CharSequence rhsLabel = rhs.loadLabel(packageManager);
                                    return collator.compare(lhsLabel.toString(), rhsLabel.toString());
                                }
                                return rhs.preferredOrder - lhs.preferredOrder;
                            }
                        });

                        // Merges the remote whitelist from MosaicConstants with the built-in one:
                        // a package is kept if either set contains it.
                        Set<String> leanplumWhiteList = new HashSet<String>(MosaicConstants.referAFriendWhiteList);

                        // Create a filtered list of intents based on whitelist
                        for (ResolveInfo resInfo: resInfos) {
                            String packageName = resInfo.activityInfo.packageName;

                            // Determine if it should be added
                            if (WHITE_LIST.contains(packageName) || leanplumWhiteList.contains(packageName)) {
                                // Each kept target gets its own clone with setPackage, so changing
                                // one targeted intent leaves the base intent and the others
                                // unchanged.
                                Intent targetedShareIntent = (Intent)intent.clone();
                                targetedShareIntent.setPackage(packageName);
                                targetedShareIntents.add(targetedShareIntent);
                            } else {
                                Log.i("ActivityReferAFriend", "removed from chooser packageName=" + packageName);
                            }
                        }

                        // No whitelisted app can handle the share
                        if (targetedShareIntents.isEmpty()) {
                            // Returns without opening a chooser or tracking the tap when no
                            // whitelisted app can take the share.
                            return;
                        }

                        // The last targeted intent becomes the chooser's main target and the rest
                        // go in as initial intents. With three kept apps, the third is the main
                        // target and the first two are passed through EXTRA_INITIAL_INTENTS.
                        final Intent chooserIntent = Intent.createChooser(
                                targetedShareIntents.remove(targetedShareIntents.size() - 1),
                                getString(R.string.refer_a_friend));
                        chooserIntent.putExtra(
                                Intent.EXTRA_INITIAL_INTENTS,
                                targetedShareIntents.toArray(new Parcelable[] {}));
                        startActivity(chooserIntent);
                        getTracker().track(v.getContext(), "Share button tapped" + getTrackerSuffix());
                    }
                }
            });
        }

        // Starts the balance load once the buttons are wired; the loader is destroyed in
        // onLoadFinished, so a later call here would start a new load.
        getSupportLoaderManager().initLoader(R.id.load_credit_balance, new Bundle(), this);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Delegates unchanged to the superclass.
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only in checkout mode; returning false otherwise means no options
        // menu is shown.
        boolean result = false;
        if (isCheckout()) {
            getMenuInflater().inflate(R.menu.refer_a_friend, menu);
            result = true;
        }
        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The next item exists only when the checkout menu was inflated, so the null check skips
        // wiring in home mode.
        MenuItem next = menu.findItem(R.id.next);
        if (null != next) {
            final View v = MenuItemCompat.getActionView(next);
            // The skip action closes this screen through the item's action view, not through
            // onOptionsItemSelected.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getTracker().track(view.getContext(), "Skip tapped");
                    finish();
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // LoaderManager.LoaderCallbacks

    @Override
    public Loader<Long> onCreateLoader(int id, Bundle args) {

        return new SmartAsyncTaskLoader<Long>(this) {
            @Override
            public Long loadInBackground() {
                Long result;
                try {
                    Context context = getContext();
                    User user = MosaicApplication.get(context).getMosaicAccount();
                    CreditBalanceRequest request =
                            new CreditBalanceRequest(user, null, false);
                    // Uses the first response from a synchronous send of the balance request; any
                    // exception, including an empty response list, falls through to the catch.
                    CreditBalanceResponse creditBalanceResponse =
                            request.sendNow(context).get(0);
                    result = creditBalanceResponse.mBalance;
                } catch (Exception e) {
                    // Handle errors by showing 0.
                    MosaicLog.w("LoadCreditBalance", "Credit balance lookup error, bailing. " + e.toString());
                    // On failure the balance is reported as zero, so onLoadFinished still runs and
                    // removes the loading screen.
                    result = 0l;
                }
                return result;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Long> loader) {
        // nothing
    }

    @Override
    public void onLoadFinished(Loader<Long> longLoader, Long balance) {
        Currency currency = MosaicLocale.getCurrency();
        NumberFormat currencyFormat =
                NumberFormat.getCurrencyInstance(MosaicLocale.getLocale());
        currencyFormat.setCurrency(currency);
        // Fixes both the minimum and maximum fraction digits to the currency's default, so for a
        // two-digit currency a value of 5 is shown as 5.00.
        currencyFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        currencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());

        TextView currentBalance = (TextView) findViewById(R.id.current_balance);

        // The loaded balance goes through MosaicLocale.centsToDollars before formatting, and the
        // formatted string is passed through MosaicLocale.currencyFormat before it fills the
        // balance template.
        CharSequence balanceText = getString(R.string.current_balance_amount,
                MosaicLocale.currencyFormat(currency,
                        currencyFormat.format(MosaicLocale.centsToDollars(currency, balance))));

        currentBalance.setText(balanceText);
        // Destroying the loader after the first result stops it from delivering again, for example
        // on a configuration change.
        getSupportLoaderManager().destroyLoader(R.id.load_credit_balance);
        removeFullScreenLoading();
    }
}
