/*
 * Shows one payment card in the purchase flow and lets the user switch to another saved card or
 * add a new one. Saved cards come from a LoadCreditCardsTask loader unless they are restored from
 * saved state. The list is kept so its last entry is the card on display, and bindTopCard shows
 * that entry. Tapping the edit view opens a choice dialog. Its onClick callback either moves the
 * picked card to the end of the list or starts the add-card form, and onActivityResult stores that
 * form's encrypted number, expiry and CVV for the getters. setCreditCard with a card and
 * setWalletDetails write straight into the views, so those views must already exist.
 */
package com.pellavan.mosaic.purchase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.ListBackedAdapter;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.Tracker;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.loaders.LoadCreditCardsTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SavedCreditCardFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<CreditCard>>,
        DialogInterface.OnClickListener {
    /**
     * Saved cards, ordered so the last entry is the one displayed. Null until the loader delivers
     * or state is restored, and empty after a loader reset.
     */
    private List<CreditCard> mPastCards;
    /**
     * Card currently displayed and returned by getCurrentCreditCard. Only a non-null card ever
     * replaces it.
     */
    private CreditCard mCurrentCard;
    private TextView mCreditCardNumber;
    private TextView mCardType;
    private View mEditTarget;
    /**
     * Encrypted details of a card entered through the add-card form. Set only by onActivityResult
     * or restored in onCreate, and null otherwise.
     */
    private EncryptedString mCvv, mExpirationDate, mCard;
    /**
     * Kept so that a value set by setEditable before the view exists is still applied in
     * onViewCreated.
     */
    private boolean mEditable;
    /**
     * Only read in onLoadFinished, where GoogleWallet stops a loaded card from replacing what is
     * shown.
     */
    private PaymentMethod paymentMethod;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Editing is allowed on first creation and whenever the saved flag is absent.
        mEditable = savedInstanceState == null ? true : savedInstanceState.getBoolean("editable", true);
        // Restoring the encrypted values here makes them available to the getters as soon as the
        // fragment is created, independent of the view.
        if (savedInstanceState != null) {
            mCvv = savedInstanceState.getParcelable("enc_cvv");
            mExpirationDate = savedInstanceState.getParcelable("enc_date");
            mCard = savedInstanceState.getParcelable("enc_card");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_creditcard, container, false);
        mCreditCardNumber = (TextView) view.findViewById(R.id.creditcard_number);
        mCardType = (TextView) view.findViewById(R.id.card_type);
        mEditTarget = view.findViewById(R.id.edit);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Now that mEditTarget exists, applies the flag restored from state or set earlier by
        // setEditable.
        setEditable(mEditable);
        if(savedInstanceState != null) {
            mPastCards = savedInstanceState.getParcelableArrayList("all_cards");
            mCurrentCard = savedInstanceState.getParcelable("card");
        }
        // With no cached list the cards must come from the loader, whose onLoadFinished binds one.
        // A restored list with no restored card binds its last entry right away.
        if (mPastCards == null) {
            getLoaderManager().initLoader(R.id.load_credit_cards, null, this);
        } else if (mCurrentCard == null) {
            bindTopCard();
        } // Otherwise, already set. OK.
        mEditTarget.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                openDialog();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("card", mCurrentCard);
        if(mPastCards != null) {
            // Copied because putParcelableArrayList accepts only an ArrayList, while mPastCards
            // may be any List, such as the loader's result or Collections.emptyList().
            outState.putParcelableArrayList("all_cards", new ArrayList<CreditCard>(mPastCards));
        }
        outState.putBoolean("editable", mEditable);
        outState.putParcelable("enc_cvv", mCvv);
        outState.putParcelable("enc_card", mCard);
        outState.putParcelable("enc_date", mExpirationDate);
    }

    /** Binds the last card of mPastCards, or nothing if there is none. */
    private void bindTopCard() {
        // Passing null makes setCreditCard do nothing, so the previous text stays on screen.
        setCreditCard(mPastCards == null || mPastCards.isEmpty() ? null : mPastCards.get(mPastCards.size() - 1));
    }
    
    /**
     * May be called before onCreateView; the stored flag is applied later in onViewCreated.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
        if (mEditTarget != null) {
            mEditTarget.setVisibility(mEditable ? View.VISIBLE : View.GONE);
        }
    }
    
    public void setCreditCard(final CreditCard card) {
        setCreditCard(card, null);
    }

    /**
     * A null card is ignored, leaving mCurrentCard and the views unchanged. Wallet cards show the
     * email in the type field and their descriptions one per line. Other cards show the type name
     * and the last four digits through saved_card_format.
     */
    public void setCreditCard(final CreditCard card, String email) {
        if (card != null) {
            mCurrentCard = card;
            if(card.isGoogleWallet()) {
                mCardType.setText(email);
                // Blank descriptions are skipped, but a separator is still added once text exists.
                // So "A", " ", "B" gives A, an empty line, then B, while a leading blank adds
                // nothing.
                StringBuilder b = new StringBuilder();
                for (String p : card.getGooglePaymentDescriptions()) {
                    if (b.length() > 0) {
                        b.append("\n");
                    }
                    if (p.trim().length() > 0) {
                        b.append(p);
                    }
                }
                mCreditCardNumber.setText(b);
            } else {
                mCardType.setText(card.getType().getName(getActivity()));
                mCreditCardNumber.setText(getString(R.string.saved_card_format, card.getLastFour()));
            }
        }
    }
    
    /**
     * Writes wallet text straight into the views without changing mCurrentCard.
     */
    public void setWalletDetails(String paymentDescription, String email) {
        mCardType.setText(email);
        mCreditCardNumber.setText(paymentDescription);
    }
    
    public CreditCard getCurrentCreditCard() {
        return mCurrentCard;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Tracker tracker = MosaicApplication.get(getActivity()).getTracker();
        // Relies on mPastCards being the same list the dialog adapter was filled from, so the
        // indexes line up.
        if (which < mPastCards.size()) {
            // selected a past card!
            CreditCard selected = mPastCards.remove(which);
            // Add to end of list so last used card is last.
            mPastCards.add(selected);
            // Choosing the last row, the card already shown, is not tracked as choosing another
            // card.
            if (which != mPastCards.size() - 1) {
                tracker.track(getActivity(), "Chose Another Credit Card");
            }
            // The picked card is now last, so bindTopCard displays it. With three cards, choosing
            // row 0 moves it to index 2 and tracks the change. Choosing row 2 leaves the order as
            // it was and is not tracked.
            bindTopCard();
        } else {
            // add new credit card.
            Intent intent = new Intent();
            // Opens the add-card form; its result comes back to onActivityResult.
            intent.setClass(getView().getContext(), EditWithFormFragment.class);
            intent.setDataAndType(new Uri.Builder().scheme("frost").path("credit_card/new").build(),
                    "application/credit_card");
            // The view id is narrowed to 16 bits because support fragments accept only request
            // codes that fit there. onActivityResult matches the code by narrowing the same way.
            startActivityForResult(intent, (short)mEditTarget.getId());
            tracker.track(getActivity(), "Added Another Credit Card");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both sides are cast to short so the returned code matches the one sent from onClick.
        // Cancelled results and other request codes are ignored.
        if (((short) requestCode) == (short) mEditTarget.getId() && resultCode == Activity.RESULT_OK) {
            // The form returns its fields in the RESULT bundle, which CreditCardFormFragment's
            // helpers unpack.
            Bundle b = data.getBundleExtra("RESULT");
            CreditCard newCard = CreditCardFormFragment.getCreditCard(b);
            mCvv = CreditCardFormFragment.getCvv(b);
            mExpirationDate = CreditCardFormFragment.getExpirationDate(b);
            mCard = CreditCardFormFragment.getCreditCardNumber(b);
            // The new card is displayed but not added to mPastCards, so it does not appear in the
            // choice dialog.
            setCreditCard(newCard);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void openDialog() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Removing any dialog still showing under the same tag stops a second tap from stacking
        // two dialogs.
        Fragment prev = getFragmentManager().findFragmentByTag("credit_card_dialog");
        if(prev != null) {
            transaction.remove(prev);
        }
        // List rows use the same saved_card_format as the main display.
        CreditCardListAdapter adapter = new CreditCardListAdapter(getString(R.string.saved_card_format));
        adapter.addAll(mPastCards);
        DialogFragment fragment = new ChoiceDialogFragment(adapter, this, R.string.add_new_credit_card);
        // Adding to the back stack lets Back dismiss the dialog by popping the transaction, which
        // show commits.
        transaction.addToBackStack(null);
        fragment.show(transaction, "credit_card_dialog");
    }
    
    /**
     * Dialog list adapter that draws each card with the fragment's own layout, minus the edit and
     * wallet parts.
     */
    private static final class CreditCardListAdapter extends ListBackedAdapter<CreditCard> {
        /**
         * Caches the two text views of an inflated row so that recycled rows skip findViewById.
         */
        private static final class Tag {            
            final TextView cardNumber;
            final TextView cardType;
            public Tag(View v) {
                cardNumber = (TextView) v.findViewById(R.id.creditcard_number);
                cardType = (TextView) v.findViewById(R.id.card_type);
            }
        }
        
        private final String mFormat;
        public CreditCardListAdapter(String format) {
            mFormat = format;
        }
        
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Setup runs only for new rows, since recycled rows already carry the Tag, the hidden
            // parts and the padding.
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_saved_creditcard, parent, false);
                v.setTag(new Tag(v));
                v.findViewById(R.id.edit).setVisibility(View.GONE);
                v.findViewById(R.id.wallet).setVisibility(View.GONE); // never want in list
                Resources res = parent.getContext().getResources();
                v.setPadding(res.getDimensionPixelSize(R.dimen.content_horizontal_margin),
                        res.getDimensionPixelSize(R.dimen.content_vertical_margin),
                        res.getDimensionPixelSize(R.dimen.content_horizontal_margin),
                        res.getDimensionPixelSize(R.dimen.content_vertical_margin));
            }
            Tag tag = (Tag) v.getTag();
            CreditCard card = getItem(position);
            // Only the last four digits and the type name are shown; wallet descriptions are not
            // used here.
            tag.cardNumber.setText(String.format(mFormat, card.getLastFour()));
            tag.cardType.setText(card.getType().getName(parent.getContext()));
            return v;
        }
    }

    @Override
    public Loader<List<CreditCard>> onCreateLoader(int id, Bundle bundle) {
        return new LoadCreditCardsTask(getActivity());
    }
    
    @Override
    public void onLoaderReset(Loader<List<CreditCard>> loader) {
        loader.reset();
        // Later dialog clicks and openDialog then see no cards rather than the loader's previous
        // list.
        mPastCards = Collections.emptyList();
    }
    
    @Override
    public void onLoadFinished(Loader<List<CreditCard>> loader, List<CreditCard> cards) {
        mPastCards = cards;
        // Binds only when the view exists, no card has been shown yet and the payment method is
        // not GoogleWallet. This way a card the user already picked, or wallet details, are not
        // overwritten.
        if (!mPastCards.isEmpty() && getView() != null && mCurrentCard == null && paymentMethod != PaymentMethod.GoogleWallet) {
            bindTopCard();
        }
    }
    
    /**
     * Null unless a card was added through the form in this fragment or restored from saved state.
     */
    public EncryptedString getEncryptedCardNumber() {
        return mCard;
    }
    
    public EncryptedString getEncryptedExpirationDate() {
        return mExpirationDate;
    }
    
    public EncryptedString getEncryptedCvv() {
        return mCvv;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
