/*
 * Shows one shipping address and lets the user swap it for a saved address or start creating a new
 * one. The current record comes from saved state first and then from the fragment arguments. The
 * saved-address list also comes from saved state, or otherwise from a background loader over the
 * application's metadata. Tapping the edit control opens a choice dialog built from that list; the
 * dialog's click callback either applies the chosen record or launches the address form, whose
 * result goes to the head of the list and is applied. Each applied address refreshes the text
 * views, is reported through mSupport, and re-derives the estimated delivery date.
 */
package com.pellavan.mosaic.purchase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ListBackedAdapter;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.Tracker;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own loader callback, edit-button listener and dialog listener, so the dialog
 * positions it receives index straight into mAddresses.
 */
public class AddressFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<AddressRecord>>, View.OnClickListener, DialogInterface.OnClickListener, Changable {
    private static final String KEY_ADDRESS = "Address";
    private static final String KEY_ADDRESSES = "Addresses";
    /**
     * Request code for the address form; onActivityResult handles only results carrying it and
     * passes any other to the superclass.
     */
    private static final short EDIT = 190;
    private static final String DIALOG_TAG = "AddressDialog";

    /**
     * Holds the listeners added through registerValueChangeListener; setAddress passes this
     * fragment's id to it after each non-null address.
     */
    private final ValueChangedSupport mSupport = new ValueChangedSupport();
    private AddressRecord mAddressRecord;
    /**
     * Saved addresses in dialog order; empty until the loader finishes unless restored from saved
     * state.
     */
    private List<AddressRecord> mAddresses;
    private TextView premises;
    private TextView address_1;
    private TextView address_2;
    private TextView address_3;
    private TextView address_4;
    private boolean mEditable;
    private View mEdit;
    private TextView mShippingInfo;
    /**
     * Delivery dates keyed by locale; while null, the estimate line stays hidden.
     */
    private LocaleMap<Date> mEstimatedShipping;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Editable defaults to true both on first creation and when the saved bundle lacks the
        // flag.
        mEditable = savedInstanceState != null ? savedInstanceState.getBoolean("editable", true) : true;
    }

    @Override
    public void registerValueChangeListener(ValueChangedListener valueChangedListener) {
        mSupport.register(valueChangedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address, container, false);
        premises = (TextView) view.findViewById(R.id.premises);
        address_1 = (TextView) view.findViewById(R.id.address_1);
        address_2 = (TextView) view.findViewById(R.id.address_2);
        address_3 = (TextView) view.findViewById(R.id.address_3);
        address_4 = (TextView) view.findViewById(R.id.address_4);
        mShippingInfo = (TextView) view.findViewById(R.id.estimated_delivery_date);
        mEdit = view.findViewById(R.id.edit);
        mEdit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state wins over arguments, so an address the user switched to survives recreation
        // instead of reverting to the one the fragment was created with.
        mAddressRecord = addressFromBundle(savedInstanceState);
        // Re-applied here because mEdit exists only after onCreateView; a setEditable call before
        // then only stores the flag.
        setEditable(mEditable);
        if (mAddressRecord == null) mAddressRecord = addressFromBundle(getArguments());
        if (savedInstanceState != null) {
            mAddresses = savedInstanceState.getParcelableArrayList(KEY_ADDRESSES);
        }
        // The loader starts only when no list was restored, and the empty list keeps the dialog
        // and result handling working before the load returns.
        if (mAddresses == null) {
            mAddresses = new ArrayList<>();
            // The layout id R.id.address_1 is reused as the loader id.
            getLoaderManager().initLoader(R.id.address_1, null, this);
        }
        // Runs even with a null record so that the delivery line is hidden.
        setAddress(mAddressRecord);
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        if (mEdit != null) mEdit.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be called after onCreateView, since it writes straight into the bound text views. A
     * null record leaves the shown text as it was and only hides the delivery estimate.
     */
    public void setAddress(AddressRecord addressRecord) {
        mAddressRecord = addressRecord;
        if (mAddressRecord != null) {
            Address address = mAddressRecord.getAddress();
            premises.setText(address.getPremises());
            address_1.setText(address.getAddressLine(0));
            // The second line is hidden when the address has a single line or that line is empty,
            // e.g. lines ["1 Main St"] give max index 0 and no second row.
            if (address.getMaxAddressLineIndex() < 1 || TextUtils.isEmpty(address.getAddressLine(1))) {
                address_2.setVisibility(View.GONE);
            } else {
                address_2.setText(address.getAddressLine(1));
                address_2.setVisibility(View.VISIBLE);
            }
            address_3.setText(getString(R.string.city_state_zip, address.getLocality(), address.getAdminArea(), address.getPostalCode()));
            // The country name is shown only for addresses outside the app's current country.
            if (!address.getCountryCode().equals(MosaicLocale.getCountry())) {
                address_4.setText(address.getCountryName());
                address_4.setVisibility(View.VISIBLE);
            } else {
                address_4.setVisibility(View.GONE);
            }
            mSupport.onChanged(getId());
        }
        // Called outside the null check so a cleared address also hides the delivery estimate.
        updateEstimatedDelivery();
    }

    /**
     * Returns null for a null bundle or for one without the address key.
     */
    AddressRecord addressFromBundle(Bundle arguments) {
        AddressRecord addressRecord = null;
        if (arguments != null) {
            addressRecord = arguments.getParcelable(KEY_ADDRESS);
        }
        return addressRecord;
    }

    public AddressRecord getAddress() {
        return mAddressRecord;
    }

    @Override
    public Loader<List<AddressRecord>> onCreateLoader(int id, Bundle args) {
        // On the loader thread the metadata's addresses are copied into a new list, which is
        // stored as the loader's last result and then returned.
        return new SmartAsyncTaskLoader<List<AddressRecord>>(getActivity()) {
            @Override
            public List<AddressRecord> loadInBackground() {
                List<AddressRecord> addresses = new ArrayList<>();
                for (AddressRecord address : MosaicApplication.get(getContext()).getMetaData().getAllAddresses()) {
                    addresses.add(address);
                }
                setLastLoad(addresses);
                return getLastLoad();
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<List<AddressRecord>> loader) {
        // do nothing
    }

    @Override
    public void onLoadFinished(Loader<List<AddressRecord>> loader, List<AddressRecord> data) {
        // The edit control is enabled once the saved addresses have arrived.
        mEdit.setEnabled(true);
        mAddresses = data;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_ADDRESS, mAddressRecord);
        // The list is copied because putParcelableArrayList takes an ArrayList.
        outState.putParcelableArrayList(KEY_ADDRESSES, new ArrayList<>(mAddresses));
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("editable", mEditable);
    }

    /**
     * May be called before or after setAddress; whichever runs second produces the visible date.
     */
    public void setEstimatedDeliveryDate(LocaleMap<Date> deliveryDate) {
        mEstimatedShipping = deliveryDate;
        updateEstimatedDelivery();
    }

    public void updateEstimatedDelivery() {
        if (mAddressRecord != null && mEstimatedShipping != null) {
            // Picks the date for the address's locale through the map's defaulting lookup.
            Date date = mEstimatedShipping.getIntlDefaultingFor(mAddressRecord.getAddress().getLocale());
            mShippingInfo.setText(StringUtils.formatShippingDate(getActivity(), date, false));
            mShippingInfo.setVisibility(View.VISIBLE);
        } else {
            mShippingInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // An earlier dialog under the same tag is removed in the same transaction, so opening the
        // picker again does not stack a second one.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previous != null) {
            fragmentTransaction.remove(previous);
        }
        // The format string is read once and reused by every row instead of once per getView.
        final String format = v.getContext().getString(R.string.city_state_zip);
        ListBackedAdapter<AddressRecord> adapter = new ListBackedAdapter<AddressRecord>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated only when the list has no recycled view to rebind.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    convertView = inflater.inflate(R.layout.address_line_item, parent, false);
                }
                AddressRecord record = getItem(position);
                Address address = record.getAddress();
                ((TextView) convertView.findViewById(R.id.premises)).setText(address.getPremises());
                ((TextView) convertView.findViewById(R.id.address_1)).setText(address.getAddressLine(0));
                TextView textView = (TextView) convertView.findViewById(R.id.address_2);
                // Unlike setAddress, rows hide the second line by line count alone, not when it is
                // empty.
                if (address.getMaxAddressLineIndex() < 1) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(address.getAddressLine(1));
                    textView.setVisibility(View.VISIBLE);
                }
                ((TextView) convertView.findViewById(R.id.locality)).setText(String.format(format, address.getLocality(), address.getAdminArea(), address.getPostalCode()));
                textView = (TextView) convertView.findViewById(R.id.country);
                // TextUtils.equals also tolerates a null country code on either side.
                if (TextUtils.equals(MosaicLocale.getCountry(), address.getCountryCode())) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(address.getCountryName());
                    textView.setVisibility(View.VISIBLE);
                }
                return convertView;
            }
        };
        // The adapter keeps the order of mAddresses, so dialog position n refers to
        // mAddresses.get(n).
        adapter.addAll(mAddresses);
        // The string resource goes in as the dialog's footer.
        DialogFragment newFragment = new ChoiceDialogFragment(adapter, this, R.string.add_new_shipping_information);
        // Adding to the back stack lets Back close the dialog through the fragment manager.
        fragmentTransaction.addToBackStack(null);
        newFragment.show(fragmentTransaction, DIALOG_TAG);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Tracker tracker = MosaicApplication.get(getActivity()).getTracker();
        // Positions beyond the saved addresses, such as the footer row, start a new address; with
        // three saved addresses, which = 3 opens the form.
        if (which < mAddresses.size()) {
            setAddress(mAddresses.get(which));
            tracker.track(getActivity(), "Switched Saved Address");
        } else {
            tracker.track(getActivity(), "Created Another Address");
            Intent intent = new Intent(getView().getContext(), EditWithFormFragment.class);
            // The data URI and the ShippingAddress mime type select what the launched form edits.
            intent.setDataAndType(Uri.parse("frost://address/new"), EditWithFormFragment.DataType.ShippingAddress.mimeType);
            startActivityForResult(intent, EDIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    // The form returns its fields in the "RESULT" bundle extra, which
                    // ShippingAddressFormFragment turns back into an Address.
                    Bundle bundle = data.getBundleExtra("RESULT");
                    Address address = ShippingAddressFormFragment.getAddressFromBundle(bundle);
                    AddressRecord record = new AddressRecord(address);
                    // Inserted at index 0 so that the new address heads the list the next time the
                    // picker opens.
                    mAddresses.add(0, record);
                    setAddress(record);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
