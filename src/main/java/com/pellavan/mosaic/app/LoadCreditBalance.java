/*
 * onCreate starts a loader whose background task makes sure there is an account with an access
 * token, creating one if needed. The task then takes the promotion code from the intent's data
 * URI, sends a CreditBalanceRequest and updates the balance in the cached price info.
 * onCreateLoader shows a full-screen loading view. onLoadFinished removes that view, writes a
 * success or failure message and destroys the loader. Every failure inside the task returns null,
 * which the screen shows as failure.
 */
package com.pellavan.mosaic.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.CreditBalanceResponse;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.CreateUserRequest;
import com.pellavan.mosaic.app.reqs.CreditBalanceRequest;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the promotion code found in the incoming URI as a credit balance request
 * and shows the resulting credit to the user.
 */
public class LoadCreditBalance extends MosaicActivity implements LoaderManager.LoaderCallbacks<CreditBalanceResponse> {
    private static final String TAG = "LoadCreditBalance";

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_credit_balance);

        // If the activity has been destroyed and recreated,
        // get the existing loader. Otherwise, create a new one.
        final LoaderManager lm = getSupportLoaderManager();
        // The loader id is the resource id R.id.load_credit_balance, and onLoadFinished destroys
        // that same id.
        lm.initLoader(R.id.load_credit_balance, new Bundle(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Loader<CreditBalanceResponse> onCreateLoader(int loaderId, Bundle args) {
        // The overlay appears only when a new loader is created, because initLoader does not call
        // this when it reattaches an existing loader; onLoadFinished removes it.
        showFullScreenLoading(getText(R.string.loading_credit));

        final SmartAsyncTaskLoader<CreditBalanceResponse> loader = new
                SmartAsyncTaskLoader<CreditBalanceResponse>(this) {
                    public CreditBalanceResponse loadInBackground() {
                        Context context = getContext();

                        User user = MosaicApplication.get(context).getMosaicAccount();
                        // An account counts only if it exists and has a non-empty access token;
                        // otherwise a CreateUserRequest is sent and its first result becomes the
                        // stored account.
                        boolean userInContext = user != null && !TextUtils.isEmpty(user.getAccessToken());
                        if (!userInContext) {
                            try {
                                user = new CreateUserRequest().sendNow(context).get(0);
                                MosaicApplication.get(context).updateMosaicAccount(user);
                            } catch (Exception e) {
                                MosaicLog.w(TAG, "User lookup error, bailing.");
                                return null;
                            }
                        }

                        List<String> promotionCodes = new ArrayList<String>();
                        Uri uri = getIntent().getData();
                        String scheme = uri.getScheme();
                        List<String> pathSegments = uri.getPathSegments();
                        // Two URI shapes are accepted: with scheme frost the code is the only path
                        // segment (path /CODE), and with any other scheme it is the last of
                        // exactly three segments (path /a/b/CODE gives CODE); any other segment
                        // count returns null.
                        if (scheme.equals("frost")) {
                            if (pathSegments.size() != 1) {
                                MosaicLog.w(TAG, "Url mismatch, bailing.");
                                return null;
                            }
                            promotionCodes.add(pathSegments.get(0));
                        } else {
                            if (pathSegments.size() != 3) {
                                MosaicLog.w(TAG, "Url mismatch, bailing.");
                                return null;
                            }
                            promotionCodes.add(pathSegments.get(2));
                        }

                        // Send Request.
                        CreditBalanceResponse result = null;

                        try {
                            CreditBalanceRequest request = new CreditBalanceRequest(user,
                                    promotionCodes, false);
                            List<CreditBalanceResponse> responses = request.sendNow(context);
                            result = responses.get(0);
                            // The cached price info takes mBalance only when mNewBalance is above
                            // zero and price info is loaded; otherwise the cache is left as it
                            // was.
                            if (result.mNewBalance > 0) {
                                PriceInfo priceInfo = MosaicApplication.get(context).getCurrentPriceInfo();
                                if (priceInfo != null) {
                                    priceInfo.setBalance(result.mBalance);
                                }
                            }
                        } catch (Exception e) {
                            // An error from the request, or an empty response list, returns null
                            // in place of a partial result.
                            MosaicLog.w(TAG, "Credit balance lookup error, bailing. " + e.toString());
                            return null;
                        }
                        return result;
                    }
                };

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<CreditBalanceResponse> loader) {
    }

    @Override
    public void onLoadFinished(Loader<CreditBalanceResponse> loader, CreditBalanceResponse result) {
        removeFullScreenLoading();

        TextView status = (TextView)findViewById(R.id.loading_credit_status);
        // A zero or negative mNewBalance is shown as failure, the same as a null result.
        if (result == null || result.mNewBalance <= 0) {
            status.setText(getText(R.string.loading_credit_failed));
        } else {
            // mNewBalance is divided by 100 for display: 250 is passed to the success string as
            // 2.5.
            double newBalance = (double)result.mNewBalance / 100.0;
            status.setText(getString(R.string.loading_credit_success, newBalance));
        }

        final LoaderManager lm = getSupportLoaderManager();
        // The loader is destroyed once its result is shown; a later initLoader with this id
        // creates a new one.
        lm.destroyLoader(R.id.load_credit_balance);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The platform home id and the app's own R.id.home are handled the same way: CLEAR_TOP
            // with NEW_TASK brings up Root and clears activities above it, and this activity
            // finishes.
            case android.R.id.home:
                //set the parent to root and clear the history stack
                Intent i = new Intent(this, Root.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);
                finish();
                consumed = true;
                break;
            case R.id.home:
                //set the parent to root and clear the history stack
                i = new Intent(this, Root.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
