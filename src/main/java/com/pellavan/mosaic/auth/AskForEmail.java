/*
 * Collects an email address for re-authentication and sends it to the server, then swaps to a
 * confirmation layout on success. onContentChanged wires up the send button and the email form
 * fragment, and uses the presence of a check-mark view to tell the sent layout apart. onClick
 * either shows a validation toast or sends a ReauthEmailRequest, whose result comes back to
 * onComplete or onFailure. The invalid-email toast is kept in a field so it can be cancelled on
 * pause or replaced on a repeat tap.
 */
package com.pellavan.mosaic.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.obj.MosaicWebError;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.app.reqs.ReauthEmailRequest;
import com.pellavan.mosaic.purchase.EmailFormFragment;

public class AskForEmail extends MosaicActivity implements MosaicBaseRequest.SuccessObserver<Void>, MosaicBaseRequest.FailureObserver<Void>, View.OnClickListener {

    private Button mButton;
    private Toast mInvalidEmail;
    private EmailFormFragment mFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_for_user_email);
        getTracker().track(this, "Reauth Email Screen Loaded");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here keeps a pending toast from showing after the screen is left.
        if (mInvalidEmail != null) {
            mInvalidEmail.cancel();
            mInvalidEmail = null;
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // This runs after every setContentView. The check mark exists only in the sent layout, so
        // its absence means the entry form is showing and the button and fragment must be looked
        // up again.
        if (findViewById(R.id.big_check_mark) == null) {
            mButton = (Button) findViewById(R.id.send_email_button);
            mFragment = (EmailFormFragment) getSupportFragmentManager().findFragmentById(R.id.email_entry);

            mButton.setOnClickListener(this);
        } else {
            getSupportActionBar().setTitle(R.string.email_sent);
        }
    }

    @Override
    public void onClick(View v) {
        // Any pending validation event means the address failed validation, so no request is sent.
        if (!mFragment.getValidationEvents().isEmpty()) {
            // Cancels a toast still showing from an earlier tap, so repeated taps don't stack
            // toasts.
            if (mInvalidEmail != null) {
                mInvalidEmail.cancel();
                mInvalidEmail = null;
            }
            mInvalidEmail = Toast.makeText(this, R.string.reauth_your_email_is_not_valid, Toast.LENGTH_SHORT);
            mInvalidEmail.show();
            getTracker().track(this, "Reauth email address validation error");
        } else {
            // The button stays disabled until the request completes or fails, so a second tap
            // can't send a duplicate request. onFailure enables it again.
            mButton.setEnabled(false);
            final ReauthEmailRequest request = new ReauthEmailRequest(mFragment.getEmailAddress());
            request.send(this).notifyWhenComplete(this).notifyWhenFails(this);
            getTracker().track(this, "Reauth email request tapped");
        }
    }

    @Override
    public void onComplete(Void unused) {
        // Replacing the content triggers onContentChanged, which finds the check mark and sets the
        // sent title.
        setContentView(R.layout.activity_email_sent);
        getTracker().track(this, "Reauth email sent screen shown");
    }

    @Override
    public void onFailure(MosaicBaseRequest<Void> originatingRequest, Throwable throwable) {
        mButton.setEnabled(true);
        // A MosaicWebError gets the address-not-found message. Any other failure gets the generic
        // one.
        if (throwable instanceof  MosaicWebError) {
            showErrorMessage(R.string.generic_error_title, R.string.could_not_find_email_message);
            getTracker().track(this, "Reauth email address not found error");
        } else {
            showErrorMessage(R.string.oops, R.string.generic_error_message);
        }
    }
}
