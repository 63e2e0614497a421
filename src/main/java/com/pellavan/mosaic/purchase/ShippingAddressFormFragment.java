/*
 * Shows a shipping address form that uses one of two field sets depending on the chosen country.
 * The US set has a five-digit zipcode that starts a background lookup of city and state in a
 * bundled SQLite database. The international set has free-text state and postal code fields. A
 * country choice arrives through onItemClick, or through onClick for row taps on older platforms;
 * it stores the Locale as the tag of the country text view, reorders the country list, updates the
 * shipping estimate and applies the matching field set again. Two loaders share the database:
 * States feeds the state spinner, and ZipCodeMatcher selects a state in that spinner by matching
 * its id. The database is opened in onViewCreated and closed in onDestroyView, and getValue packs
 * the built Address into a Bundle.
 */
package com.pellavan.mosaic.purchase;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ListBackedAdapter;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.AssetBundledDatabase;
import com.pellavan.mosaic.view.DetachableSpinner;
import com.pellavan.mosaic.view.EditTextWithLabel;

import java.math.BigInteger;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shipping address form that switches between US fields (zipcode lookup of city and state)
 * and international fields, depending on the selected country.
 */
public class ShippingAddressFormFragment extends Fragment implements Validator, TextWatcher, Bundler,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Log tag used by ZipCodeMatcher when a zipcode lookup returns nothing or several rows.
     */
    private static final String TAG = "ShippingAddress";

    private EditTextWithLabel mName;
    private EditTextWithLabel mStreetOne;
    private TextView mI18nCountry;
    private EditTextWithLabel mStreetTwo;
    private EditTextWithLabel mZipCode;
    private EditTextWithLabel mCity;
    private TextView mStateField; // for cosmetic states. shares same view with state spinner
    private EditTextWithLabel mI18nStateField;
    private EditTextWithLabel mI18nPostalCode;
    private Spinner mStateSpinner;
    private SimpleInputListener simpleInputListener;
    private TextView mShippingEstimate;
    /**
     * Key into the application's last-address map in setShippingInfo; null until setPaymentMethod
     * is called.
     */
    private PaymentMethod paymentMethod;

    /**
     * Position 0 of this spinner is the chosen country, because every selection moves that country
     * to the head of the adapter and selects index 0 again.
     */
    private DetachableSpinner mCountrySpinner;
    private CountryAdapter mCountryAdapter;
    /**
     * Created in onCreate so it exists before any view callback; supplies per-country rules for
     * postal codes and states, keyed by country code.
     */
    private CountryAddressValidator countryAddressValidator;
    /**
     * Optional; called from setShippingInfo when the shipping country differs from the last saved
     * address.
     */
    private CountrySelectionChangedListener countryListener;

    /**
     * Opened in onViewCreated before the spinners are set up, because States and ZipCodeMatcher
     * both read from it.
     */
    private AssetBundledDatabase mDatabase;
    private States mStates;
    private ZipCodeMatcher mMatcher;

    private static final String ZIPCODES_SQLITE_DATABASE_NAME = "zipcodes.sqlite";

    /**
     * Table and column names for the zipcode database; zipcode also serves as the Bundle key that
     * carries the typed zip to ZipCodeMatcher.
     */
    private static final String zipcodes = "zipcodes";

    private static final String zipcode = "zip";
    private static final String zipcode_state_id = "zipcode_state_id";

    private static final String cities = "cities";

    private static final String city_id = "city_id";
    private static final String city_name = "city_name";

    /**
     * The id column is aliased to _id in the States query because CursorAdapter requires a column
     * named _id.
     */
    private static final String COULMN_ID = "id";
    private static final String _id = "_id";

    private static final String states = "states";

    private static final String COLUMN_STATE_NAME = "name";
    /**
     * View ids shown when the country is the US; city and state_line are handled separately in
     * VISIBLE_ON_US_ZIPCODE, since they appear only once a zipcode is present.
     */
    private static final int[] VISIBLE_ON_US = {R.id.name, R.id.address_1, R.id.zipcode, R.id.country_line};
    private static final int[] GONE_ON_US = {R.id.address_2, R.id.state_province, R.id.postalcode};
    private static final int[] VISIBLE_ON_US_ZIPCODE = {R.id.city, R.id.state_line};

    /**
     * View ids shown for every other country; whether the state field is shown is decided again
     * per country in setupCountrySpecificFields.
     */
    private static final int[] VISIBLE_ON_I18N = {R.id.name, R.id.address_1, R.id.address_2, R.id.city, R.id.state_province, R.id.postalcode, R.id.country_line};
    private static final int[] GONE_ON_I18N = {R.id.state_line, R.id.zipcode};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses resources, so it is built here rather than statically; getValidationEvents and the
        // field hints depend on it.
        countryAddressValidator = new CountryAddressValidator(getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shipping_address, container, false);
        mI18nStateField = (EditTextWithLabel)  v.findViewById(R.id.state_province);
        mI18nPostalCode = (EditTextWithLabel) v.findViewById(R.id.postalcode);
        mStateField = (TextView) v.findViewById(R.id.state_field);
        mCity = (EditTextWithLabel) v.findViewById(R.id.city);
        mZipCode = (EditTextWithLabel) v.findViewById(R.id.zipcode);
        // Numeric input with a limit of 5, which matches the five-digit checks in afterTextChanged
        // and setupCountrySpecificFields.
        mZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        mZipCode.setLimit(5);
        mName = (EditTextWithLabel) v.findViewById(R.id.name);
        mStreetOne = (EditTextWithLabel) v.findViewById(R.id.address_1);
        mStreetTwo = (EditTextWithLabel) v.findViewById(R.id.address_2);
        mI18nCountry = (TextView) v.findViewById(R.id.country_field);
        mShippingEstimate = (TextView) v.findViewById(R.id.shipping_information);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment itself watches both postal fields; its afterTextChanged starts the zip
        // lookup and marks invalid characters.
        mZipCode.addTextChangedListener(this);
        mI18nPostalCode.addTextChangedListener(this);
        mI18nPostalCode.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mDatabase = new AssetBundledDatabase(view.getContext(), ZIPCODES_SQLITE_DATABASE_NAME);

        // The state spinner must exist before setupCountrySpinner runs, because a country
        // selection calls setupCountrySpecificFields, which reads mStateSpinner.
        setupStateSpinner(view);

        // event tracking
        mName.addTextChangedListener(new EventTextWatcher("Name entered"));
        mStreetOne.addTextChangedListener(new EventTextWatcher("Street address entered"));
        mStreetTwo.addTextChangedListener(new EventTextWatcher("Street address 2 entered"));
        mCity.addTextChangedListener(new EventTextWatcher("City entered"));
        mStateField.addTextChangedListener(new EventTextWatcher("State/Province entered"));
        mI18nStateField.addTextChangedListener(new EventTextWatcher("State/Province entered"));
        mZipCode.addTextChangedListener(new EventTextWatcher("Zip/Postal entered"));
        mI18nPostalCode.addTextChangedListener(new EventTextWatcher("Zip/Postal entered"));

        setupCountrySpinner(view);
        // Shows an estimate for the app locale before any country is chosen; a country selection
        // replaces it later.
        setShippingInfo(view.getContext(), MosaicLocale.getLocale());
        // Applied directly so the right field set is visible before the spinner delivers its first
        // selection callback.
        setupCountrySpecificFields(view);
    }

    /**
     * Tells simpleInputListener about every text change and sends one analytics event the first
     * time its field gets non-empty text.
     */
    private class EventTextWatcher implements TextWatcher {

        private String event;
        /**
         * Set once and never reset, so each watcher instance reports its event at most once; two
         * watchers sharing an event name can each report it.
         */
        private boolean eventTracked;

        public EventTextWatcher(String event) {
            this.event = event;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // don't enable purchase button without all required details
            if (simpleInputListener != null) {
                simpleInputListener.onReceiveInput(this);
            }

            // event tracking for analytics
            if (!eventTracked && !TextUtils.isEmpty(event) && !TextUtils.isEmpty(s)) {
                MosaicApplication.get(getActivity()).getTracker().track(getActivity(), event, "user", MosaicApplication.get(getActivity()).getUserNewReturning());
                eventTracked = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private void setupStateSpinner(View view) {
        // Starts without a cursor; the spinner stays empty until States.onLoadFinished hands it
        // the merged states cursor.
        StateAdapter adapter = new StateAdapter(view.getContext(), null, 0);
        mStates = new States(view.getContext(), adapter, mDatabase);
        mStateSpinner = (Spinner) view.findViewById(R.id.state_spinner);

        // ZipCodeMatcher will manage changing visibility on and off these views,
        // so they have to be bundled up somehow.
        View[] visibleUsZipCode = new View[VISIBLE_ON_US_ZIPCODE.length];
        for (int i = 0, len = VISIBLE_ON_US_ZIPCODE.length; i < len; i++) {
            visibleUsZipCode[i] = view.findViewById(VISIBLE_ON_US_ZIPCODE[i]);
        }
        // The matcher gets the city and state line views so it can show them after a lookup, and
        // the spinner so it can select the matched state.
        mMatcher = new ZipCodeMatcher(mDatabase, visibleUsZipCode, mZipCode, mCity, mStateSpinner);
        mStateSpinner.setAdapter(adapter);
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor c = (Cursor) adapterView.getItemAtPosition(position);
                // The item is the adapter's shared cursor; its position is saved and restored
                // around the read so other readers of that cursor still find it where they left
                // it.
                int cursorPosition = c.getPosition();
                c.moveToPosition(position);
                String name = c.getString(c.getColumnIndex(COLUMN_STATE_NAME));
                c.moveToPosition(cursorPosition);
                mStateField.setText(name);
                // Passes the state name as the Locale variant, so the estimate lookup in
                // setShippingInfo receives the chosen state along with the US country.
                Locale locale = new Locale(MosaicLocale.getLocale().getLanguage(), "US", name);
                setShippingInfo(mStateSpinner.getContext(), locale);
                StateAdapter adapter = (StateAdapter) adapterView.getAdapter();
                // Marks this state so its dropdown row shows the check box the next time rows are
                // bound.
                adapter.setSelected(name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mStateField.setText(null);
            }
        });

        // Loader ids differ for the two loaders (state_field for states, postalcode for zip
        // lookups), so restarting one does not replace the other.
        getLoaderManager().restartLoader(R.id.state_field, null, mStates);
        // Tapping anywhere on the state line opens the spinner dropdown.
        getView().findViewById(R.id.state_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStateSpinner.performClick();
            }
        });
    }

    private void setupCountrySpinner(View view) {
        mCountryAdapter = new CountryAdapter(this);
        // Duplicate country codes are already removed by the set; the adapter supplies the order.
        mCountryAdapter.addAll(getSupportedCountries());
        // Sorts by display name and puts the app locale first through the list's remove and add.
        mCountryAdapter.sortAndAttachAtHead(MosaicLocale.getLocale());
        mCountrySpinner = (DetachableSpinner) view.findViewById(R.id.country_spinner);
        mCountrySpinner.setAdapter(mCountryAdapter);
        mCountrySpinner.setOnItemSelectedListener(this);
        mCountryAdapter.sortAndAttachAtHead(MosaicLocale.getLocale());
        mCountrySpinner.setSelection(0, false); // forces OnItemSelectedListener methods to be triggered for country text and initial setup

        // The whole country line opens the dropdown, and each tap is tracked for analytics.
        getView().findViewById(R.id.country_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountrySpinner.performClick();
                MosaicApplication.get(v.getContext()).getTracker().track(v.getContext(), "Country selector tapped", "user", MosaicApplication.get(v.getContext()).getUserNewReturning());
            }
        });
    }

    /**
     * Switches the visible field set for the current country, moves postal code text between the
     * two postal fields, sets the required or optional hints, and then focuses the first empty
     * field; a null view does nothing.
     */
    private void setupCountrySpecificFields(View view) {
    	
        if (view != null) {
            Locale locale = getCountryLocale();
            // A postal code carries over only when the fields switch between the US and the
            // international set; applied again, the shown field keeps what was typed in it.
            boolean zipShown = mZipCode.getVisibility() == View.VISIBLE;
            boolean postalShown = mI18nPostalCode.getVisibility() == View.VISIBLE;
            if (locale.getCountry().equals("US")) {
                for (int v : VISIBLE_ON_US) {
                    view.findViewById(v).setVisibility(View.VISIBLE);
                }
                for (int v : GONE_ON_US) {
                    view.findViewById(v).setVisibility(View.GONE);
                }
                // Example: "12345" in the international field becomes the US zip, while "K1A 0B1"
                // or "1234" clears both fields.
                if (postalShown && TextUtils.isDigitsOnly(mI18nPostalCode.getText()) // would also cancel for empty
                        && TextUtils.getTrimmedLength(mI18nPostalCode.getText()) == 5) {
                    mZipCode.setText(mI18nPostalCode.getText());
                } else if (postalShown) {
                    mI18nPostalCode.setText(null);
                    mZipCode.setText(null);
                }
                // Hint reflects whether the validator requires a postal code for this country.
                mZipCode.setRequiredInputHint(countryAddressValidator.isPostalCodeRequired(locale.getCountry()));

                // City and state stay hidden until a zip has text; ZipCodeMatcher shows them after
                // a lookup.
                boolean isZipCode = !TextUtils.isEmpty(mZipCode.getText());
                for (int v : VISIBLE_ON_US_ZIPCODE) {
                    view.findViewById(v).setVisibility(isZipCode ? View.VISIBLE : View.GONE);
                }
                // CursorAdapter returns its cursor moved to the selected row, or null before the
                // states are loaded, so the display field is refilled only once states exist.
                Cursor c = (Cursor) mStateSpinner.getSelectedItem();
                if (c != null) {
                    String name = c.getString(c.getColumnIndex(COLUMN_STATE_NAME));
                    mStateField.setText(name);
                }
            } else {
                for (int v : VISIBLE_ON_I18N) {
                    view.findViewById(v).setVisibility(View.VISIBLE);
                }
                for (int v : GONE_ON_I18N) {
                    view.findViewById(v).setVisibility(View.GONE);
                }
                // Countries without states hide the field; otherwise the hint becomes required or
                // optional, and getValidationEvents reads that hint back to decide whether an
                // empty state is an error.
                if (!countryAddressValidator.shouldShowState(locale.getCountry())) {
                    mI18nStateField.setVisibility(View.GONE);
                } else {
                    CharSequence text = mI18nStateField.getText();
                    if (countryAddressValidator.isStateRequired(locale.getCountry())) {
                        mI18nStateField.setHint(getResources().getString(R.string.required));
                    } else {
                        mI18nStateField.setHint(getResources().getString(R.string.optional));
                    }
                    // Text read before the hint change is written back only when non-empty.
                    if (!TextUtils.isEmpty(text)) {
                        mI18nStateField.setText(text);
                    }
                }
                // Switching away from the US carries the zip text over, whatever it holds.
                if (zipShown) {
                    mI18nPostalCode.setText(mZipCode.getText());
                }
                mI18nPostalCode.setRequiredInputHint(countryAddressValidator.isPostalCodeRequired(locale.getCountry()));
            }

            setAddressFocus();
        }
    }

    /**
     * Walks the visible field ids in order and focuses the first one with empty text, then stops;
     * views of other types are skipped, and if every field is filled, focus is left as it is.
     */
    private void setAddressFocus() {
        Locale locale = getCountryLocale();
        int[] fieldSet;
        if (locale.getCountry().equals(Locale.US.getCountry())) {
            fieldSet = VISIBLE_ON_US;
        } else {
            fieldSet = VISIBLE_ON_I18N;
        }
        for (int v : fieldSet) {
            View field = getView().findViewById(v);
            if (field instanceof EditTextWithLabel) {
                EditTextWithLabel editText = (EditTextWithLabel) field;
                if (TextUtils.isEmpty(editText.getText())) {
                    editText.requestFocus();
                    return;
                }
            } else if (field instanceof TextView) {
                TextView view = (TextView) field;
                if (TextUtils.isEmpty(view.getText())) {
                    view.requestFocus();
                    return;
                }
            }
        }
    }

    /**
     * Turns the application's country codes into Locales that carry the current app language, so
     * display names come out in that language.
     */
    private Set<Locale> getSupportedCountries() {
        ArrayList<String>countries = MosaicApplication.get(getActivity()).getSupportedCountries();
        Set<Locale> supportedLocales = new HashSet<Locale>();
        for (String c : countries) {
            supportedLocales.add(new Locale(MosaicLocale.getLanguage(), c));
        }
        return supportedLocales;
    }

    /**
     * Builds an Address from the fields of the current country set: the recipient name goes into
     * premises, street two is added only when non-empty, and state and postal code come from the
     * US or the international fields depending on the country.
     */
    public Address getAddress() {
        Locale locale = getCountryLocale();
        Address address = new Address(locale);
        address.setAddressLine(0, String.valueOf(mStreetOne.getText()));
        if (!TextUtils.isEmpty(mStreetTwo.getText())) {
            address.setAddressLine(1, String.valueOf(mStreetTwo.getText()));
        }
        address.setLocality(String.valueOf(mCity.getText()));
        if (locale.getCountry().equals(Locale.US.getCountry())) {
            address.setAdminArea(String.valueOf(mStateField.getText()));
            address.setPostalCode(String.valueOf(mZipCode.getText()));
        } else {
            address.setAdminArea(String.valueOf(mI18nStateField.getText()));
            address.setPostalCode(String.valueOf(mI18nPostalCode.getText()));
        }
        address.setCountryName(String.valueOf(mI18nCountry.getText()));
        // The country code comes from the selected Locale, not from the displayed name.
        address.setCountryCode(locale.getCountry());
        address.setPremises(String.valueOf(mName.getText()));
        return address;
    }

    /**
     * Returns one event per failed check, in field order from name to country; an empty list means
     * the form passed. City, state and postal checks run only for fields that are currently shown,
     * including their parents.
     */
    @Override
    public List<ValidationEvent> getValidationEvents() {
        List<ValidationEvent> events = new ArrayList<ValidationEvent>();

        if (TextUtils.isEmpty(mName.getText())) {
            events.add(new ValidationEvent(getText(R.string.missing_name),
                    getText(R.string.please_enter_the_full_name_of_the_recipient)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Name validation error");
        }

        if (TextUtils.isEmpty(mStreetOne.getText())) {
            events.add(new ValidationEvent(getText(R.string.missing_street_address),
                    getText(R.string.please_enter_the_full_street_address_of_the_recipient)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Street validation error");
       }

        if (mCity.isShown() && TextUtils.isEmpty(mCity.getText())) {
            events.add(new ValidationEvent(getText(R.string.missing_city),
                    getText(R.string.please_enter_the_city_of_the_recipient)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "City validation error");
        }

        if (mStateField.isShown() && TextUtils.isEmpty(mStateField.getText())) {
            events.add(new ValidationEvent(getText(R.string.missing_state_province),
                    getText(R.string.please_enter_the_state_province_of_the_recipient)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "State/Province validation error");
        }

        // An empty international state counts as an error only when setupCountrySpecificFields set
        // its hint to the required text.
        if (mI18nStateField.isShown() && TextUtils.isEmpty(mI18nStateField.getText())
                && mI18nStateField.getHint().equals(getResources().getString(R.string.required))) {
            events.add(new ValidationEvent(getText(R.string.missing_state_province),
                    getText(R.string.please_enter_the_state_province_of_the_recipient)));
        }

        // Format checks are delegated to the validator; when a code fails, the validator's own
        // events are appended in place of a fixed message.
        if (mZipCode.isShown() && !countryAddressValidator.isValidPostalCode(getCountryLocale().getCountry(),
                mZipCode.getText().toString())) {
            events.addAll(countryAddressValidator.getValidationEvents());
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), mZipCode.isShown() ? "Zip validation error" : "Postal code validation error");
        }

        if (mI18nPostalCode.isShown() && !countryAddressValidator.isValidPostalCode(getCountryLocale().getCountry(),
                mI18nPostalCode.getText().toString())) {
            events.addAll(countryAddressValidator.getValidationEvents());
       }

        if (mI18nCountry.isShown() && TextUtils.isEmpty(mI18nCountry.getText())) {
            events.add(new ValidationEvent(getText(R.string.missing_country),
                    getText(R.string.please_select_the_country_of_the_recipient)));
        }

        return events;
    }

    /**
     * Country list whose closed spinner shows a fixed label; dropdown rows show display names,
     * with a check box on row 0, the chosen country.
     */
    private static final class CountryAdapter extends ListBackedAdapter<Locale> {

        /**
         * Also used as a Fragment in getView to reach the assets, so the fragment passes itself.
         */
        private final View.OnClickListener onClickListener;

        @Override
        public int getViewTypeCount() {
            // Two view types keep row 0, which shows the check box, from being recycled into other
            // rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        public CountryAdapter(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Example: sorted [France, Germany, Japan] with Japan selected becomes [Japan, France,
         * Germany].
         */
        public void sortAndAttachAtHead(Locale selectedLocale) {
            Collections.sort(this, new LocaleOrderedByCountry());
            remove(selectedLocale);
            add(0, selectedLocale);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed view is created once with the label and typeface, then reused for every
            // position.
            if (convertView == null) {
                TextView text = new TextView(parent.getContext());
                text.setText(R.string.country);
                text.setTextAppearance(parent.getContext(), R.style.OrderingText_Label);
                text.setTypeface(Typeface.createFromAsset(((Fragment) onClickListener).getActivity().getAssets(), "Roboto-Medium.ttf"));
                convertView = text;
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Locale locale = getItem(position);
            TextView text;
            View box;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_line_item, parent, false);
                text = (TextView) convertView.findViewById(R.id.text);
                box = convertView.findViewById(R.id.check_box);
                // Holds the text and check box views so later binds skip the lookups.
                convertView.setTag(Pair.create(text, box));
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // on API 15 and below, dropdown row clicks are routed to onClick
                    convertView.setOnClickListener(onClickListener);
                }
            }
            Pair<TextView, View> pair = (Pair<TextView, View>) convertView.getTag();
            text = pair.first;
            box = pair.second;
            if (getItemViewType(position) == 0) {
                box.setVisibility(View.VISIBLE);
            } else {
                box.setVisibility(View.INVISIBLE);
            }
            text.setText(MosaicLocale.getDisplayCountry(locale));
            return convertView;
        }
    }

    /**
     * Orders Locales by their display country names, using a collator for the app locale at the
     * time the comparator is built.
     */
    public static class LocaleOrderedByCountry implements Comparator<Locale> {
        private final Collator mCollator = Collator.getInstance(MosaicLocale.getLocale());

        @Override
        public int compare(Locale lhs, Locale rhs) {
            return mCollator.compare(MosaicLocale.getDisplayCountry(lhs), MosaicLocale.getDisplayCountry(rhs));
        }

        @Override
        public boolean equals(Object object) {
            // All instances compare equal because each one orders Locales the same way.
            return object == this || object instanceof LocaleOrderedByCountry;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selection and click share one handler.
        onItemClick(adapterView, view, position, id);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Locale locale = (Locale) adapterView.getItemAtPosition(position);
        // The tag holds the chosen Locale, which getCountryLocale reads for every
        // country-dependent decision.
        mI18nCountry.setTag(locale);
        String countryName = MosaicLocale.getDisplayCountry(locale);

        if (!TextUtils.isEmpty(mI18nCountry.getText())) {  // ignore first fake selection from spinner populate
            MosaicApplication.get(adapterView.getContext()).getTracker().track(adapterView.getContext(),
                    "Country changed", "user", MosaicApplication.get(adapterView.getContext()).getUserNewReturning());
        }

        mI18nCountry.setText(countryName);
        // Re-sorting moves the choice to index 0, and selecting 0 keeps the spinner in line with
        // the reordered list.
        mCountryAdapter.sortAndAttachAtHead(locale);
        mCountrySpinner.setSelection(0);
        setShippingInfo(adapterView.getContext(), locale);
        setupCountrySpecificFields(getView());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Without the tag, getCountryLocale falls back to the app locale.
        mI18nCountry.setTag(null);
        mI18nCountry.setText(null);
    }

    @Override
    public void onClick(View v) {   // fake spinner item selection
        // Handles row taps routed here on older platforms, applying the same steps as onItemClick
        // to the first locale whose display name matches the tapped row.
        LocaleMap<Date> estimates = MosaicApplication.get(v.getContext()).getEstimatedDelivery();
        // Without delivery estimates no country can be matched, and nothing changes.
        if (estimates == null) {
            return;
        }
        // Expects the row layout's second child to be the country text view.
        CharSequence selectedCountry = ((TextView) ((RelativeLayout) v).getChildAt(1)).getText();
        for (Locale locale : estimates.getAllLocales()) {
            if (MosaicLocale.getDisplayCountry(locale).equals(selectedCountry)) {
                mI18nCountry.setTag(locale);
                mI18nCountry.setText(MosaicLocale.getDisplayCountry(locale));
                mCountryAdapter.sortAndAttachAtHead(locale);
                mCountrySpinner.setSelection(0);
                setShippingInfo(v.getContext(), locale);
                setupCountrySpecificFields(getView());
                mCountrySpinner.onDetachedFromWindow();
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the database shared by both loaders when the view goes away; onViewCreated opens
        // a new one.
        mDatabase.close();
        super.onDestroyView();
    }

    /**
     * State spinner adapter whose closed view is a fixed label; dropdown rows show each state
     * name, with a check box on the state passed to setSelected.
     */
    private static final class StateAdapter extends CursorAdapter {
        private CharSequence mSelectedState;
        /**
         * Kept to load the typeface asset when building the closed view.
         */
        private Context context;

        StateAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            this.context = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.country_line_item, parent, false);
            view.setTag(Pair.create(view.findViewById(R.id.text), view.findViewById(R.id.check_box)));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            @SuppressWarnings("unchecked") Pair<TextView, View> pair = (Pair) view.getTag();
            TextView text = pair.first;
            text.setText(cursor.getString(cursor.getColumnIndex(COLUMN_STATE_NAME)));
            // Compares content; the blank row's empty name never matches a null selection.
            pair.second.setVisibility(TextUtils.equals(text.getText(), mSelectedState) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                TextView text = new TextView(parent.getContext());
                text.setText(R.string.state);
                text.setTextAppearance(parent.getContext(), R.style.OrderingText_Label);
                text.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf"));
                convertView = text;
            }
            return convertView;
        }

        public void setSelected(CharSequence state) {
            mSelectedState = state;
        }
    }

    /**
     * Shows the delivery estimate for the given locale, or an unavailable text and an analytics
     * event when the application has no estimates. Then it notifies countryListener when no last
     * address is saved for this payment method or its country differs. Example: last address US,
     * picking a US state gives no callback; picking Canada does.
     */
    private void setShippingInfo(Context context, Locale shippingLocale) {
        LocaleMap<Date> estimates = MosaicApplication.get(context).getEstimatedDelivery();
        if (estimates != null) {
            Date date = estimates.getIntlDefaultingFor(shippingLocale);
            String shippingText = StringUtils.formatShippingDate(context, date, false);
            mShippingEstimate.setText(shippingText);
        } else {
            MosaicApplication.get(context).getTracker().track(context, "ShippingAddressFormFragment getEstimatedDelivery null");
            mShippingEstimate.setText(getResources().getString(R.string.unavailable));
        }

        AddressRecord lastAddress = MosaicApplication.get(context).getLastAddresses().get(paymentMethod);
        if (countryListener != null && (lastAddress == null || !lastAddress.getAddress().getLocale().getCountry().equals(shippingLocale.getCountry()))) {
            countryListener.onCountrySelectionChange(shippingLocale);
        }
    }

    public void setCountrySelectionChangedListener(CountrySelectionChangedListener listener) {
        countryListener = listener;
    }

    /**
     * Falls back to the app locale before any country is chosen or after onNothingSelected.
     */
    private Locale getCountryLocale() {
        Locale locale = (Locale) mI18nCountry.getTag();
        if (locale == null) {
            locale = MosaicLocale.getLocale();
        }
        return locale;
    }
    
    /**
     *  Looks up the zipcode after every change to a US zipcode,
     *  and marks the postal code field when its characters are invalid.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Locale locale = getCountryLocale();
        if (locale.getCountry().equals(Locale.US.getCountry())) {
        	// The lookup runs only while the fragment is visible and the text is at least five
        	// digits; for example "02139" is passed as the int 2139.
        	if (isVisible() && TextUtils.getTrimmedLength(s) >= 5 && TextUtils.isDigitsOnly(s)) {
        		Bundle bundle = new Bundle();
        		bundle.putInt(zipcode, new BigInteger(String.valueOf(s)).intValue());
        		// Restarting under the same id replaces any earlier lookup loader, so only the
        		// latest zip is loaded.
        		getLoaderManager().restartLoader(R.id.postalcode, bundle, mMatcher);
        	}
        }

        // Marks whichever postal field is shown when the text has characters invalid for the
        // country; empty text leaves the appearance unchanged.
        if (s.length() > 0) {
            (mZipCode.isShown() ? mZipCode : mI18nPostalCode).setInvalidInputAppearance(
                    !countryAddressValidator.isValidPostalCodeByCharacter(locale.getCountry(), s.toString()) );
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Uses the zipcode as input to lookup city and state information.
     */
    static class ZipCodeMatcher implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * The last matched city and state index, written back on every load result and cleared by
         * onLoaderReset.
         */
        private String mCityName;
        private int mStateIndex;
        private final EditTextWithLabel mZipCode;
        private final EditTextWithLabel mCity;
        private final Spinner mState;
        final AssetBundledDatabase mDatabase;
        private final View[] mVisibleUsZipCode;


        public ZipCodeMatcher(AssetBundledDatabase db, View[] visibleUsZipCode, EditTextWithLabel zipCode,
                              EditTextWithLabel city, Spinner sp) {
            mDatabase = db;
            mVisibleUsZipCode = visibleUsZipCode;
            mZipCode = zipCode;
            mCity = city;
            mState = sp;
            mCityName = "";
            mStateIndex = 0;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
            // The zip arrives under the zipcode key set in afterTextChanged.
            final int zip = args.getInt(zipcode);
            return new AsyncTaskLoader<Cursor>(mCity.getContext().getApplicationContext()) {
                Cursor c;

                @Override
                public Cursor loadInBackground() {
                    // Joins zipcodes to cities on city id, returning the zip's state id and the
                    // city's name column under the alias city_name; the zip is bound as a query
                    // argument.
                    c = mDatabase.getDatabase()
                            .rawQuery(String.format(
                                    "Select zipcode.state_id as %s, city.%s as %s from %s zipcode, %s city where zipcode.%s=city.%s and zipcode.%s=?",
                                    zipcode_state_id,
                                    COLUMN_STATE_NAME, city_name,
                                    zipcodes, cities,
                                    city_id, COULMN_ID,
                                    zipcode),
                                    new String[]{String.valueOf(zip)});
                    // Kept so onStartLoading can deliver it again without a new query.
                    return c;
                }


                /**
                 * Handles a request to start the Loader.
                 */
                @Override
                protected void onStartLoading() {
                    // Queries again only when content changed or nothing is loaded yet; otherwise
                    // it hands back the cached cursor.
                    if (takeContentChanged() || c == null) {
                        forceLoad();
                    } else {
                        deliverResult(c);
                    }
                }

                /**
                 * Handles a request to abandon its data. This is invoked when the application determines it is no
                 * longer using the data. The loader can clean up any resources as needed.
                 */
                @Override
                protected void onAbandon() {
                    super.onAbandon();
                    close();
                }

                /**
                 * Called if the task is canceled before it was completed. Gives the class a chance to clean up post-cancellation and
                 * to properly dispose of the result.
                 *
                 * @param data The value that was returned by loadInBackground(), or null if the task was canceled before it was
                 *             completed
                 */
                @Override
                public void onCanceled(Cursor data) {
                    super.onCanceled(data);
                    if (data != null) {
                        data.close();
                    }
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    close();
                }

                // Closes the cached cursor when the loader is abandoned or reset.
                public void close() {
                    if (c != null) {
                        c.close();
                    }
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Only exactly one matching row clears badZip and fills the fields. For zero or
            // several rows, mCityName and mStateIndex keep their earlier values, and those are written
            // back to city and state below.
            boolean badZip = true;
            // With a null cursor, badZip stays true and the earlier city and state are written
            // back.
            if (cursor == null) {
                MosaicLog.i(TAG, "Zipcode returned nothing");
            } else {
                if (cursor.getCount() > 1) {
                    // warn if zip codes are ambiguous
                    MosaicLog.w(TAG, "Ambiguous zip codes:" + cursor.getCount());
                }
                // The cursor is not closed here: the loader owns it, closes it when it is reset,
                // and hands the same cursor back when the fragment starts again.
                {
                    // An empty cursor fails moveToFirst, and several rows fail the count check, so
                    // both leave badZip true.
                    if (cursor.moveToFirst() && cursor.getCount() == 1) {
                        mCityName = cursor.getString(cursor.getColumnIndex(city_name));
                        int stateId = cursor.getInt(cursor.getColumnIndex(zipcode_state_id));
                        // CursorAdapter returns its cursor moved to row 0, or null while no states
                        // cursor is set.
                        Cursor stateCursor = (Cursor) mState.getAdapter().getItem(0);
                        if (stateCursor != null) {
                            int position = stateCursor.getPosition();
                            // Linear search by _id; with no match, mStateIndex keeps its earlier
                            // value. Index 0 is the blank row added by States.
                            for (int i = 0, len = stateCursor.getCount(); i < len; i++) {
                                stateCursor.moveToPosition(i);
                                if (stateCursor.getInt(stateCursor.getColumnIndex(_id)) == stateId) {
                                    mStateIndex = i;
                                    break;
                                }
                            }
                            // Restores the shared adapter cursor to where the spinner left it.
                            stateCursor.moveToPosition(position);
                            MosaicApplication.get(mCity.getContext()).getTracker().track(mCity.getContext(), "City/State auto-expanded",
                                    "user", MosaicApplication.get(mCity.getContext()).getUserNewReturning());
                            badZip = false;
                        } else {
                            // states not loaded yet: leave the fields untouched
                            return;
                        }
                    }
                }
            }
            // The zip field is marked invalid unless exactly one row matched.
            mZipCode.setInvalidInputAppearance(badZip);
            updateOtherAddressFieldsBasedOnZip();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mCityName = "";
            // Back to the blank city and the blank state row at index 0.
            mStateIndex = 0;
        }

        /**
         * Fills in city and state, and shows their fields while the zipcode field is visible.
         */
        public void updateOtherAddressFieldsBasedOnZip() {
            // Shows city and state only while the zip field is visible, which means the US field
            // set is active.
            if (mZipCode.getVisibility() == View.VISIBLE) {
                for (View v : mVisibleUsZipCode) {
                    v.setVisibility(View.VISIBLE);
                }
            }
            mCity.setText(mCityName);
            // Selecting a state fires the spinner listener, which fills mStateField and updates
            // the shipping estimate.
            mState.setSelection(mStateIndex);
        }
    }


    /**
     * Provides the states table to the spinner and state field.
     */
    static class States implements LoaderManager.LoaderCallbacks<Cursor> {
        private final Context mContext;
        private final CursorAdapter mAdapter;
        final AssetBundledDatabase mDatabase;

        public States(Context context, CursorAdapter adapter, AssetBundledDatabase db) {
            mContext = context.getApplicationContext();
            mAdapter = adapter;
            mDatabase = db;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, final Bundle ignore) {
            return new AsyncTaskLoader<Cursor>(mContext) {
                Cursor c;
                @Override
                public Cursor loadInBackground() {
                    // Reads all states sorted by name, with id aliased to _id, inside a
                    // transaction that is marked successful and ended before the cursors are
                    // merged.
                    SQLiteDatabase database = mDatabase.getDatabase();
                    database.beginTransaction();
                    Cursor dbCursor = database.query(states,
                            new String[]{COULMN_ID + " as " + _id, COLUMN_STATE_NAME},
                            null, null, null, null, COLUMN_STATE_NAME + " asc");
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    // A blank row with _id 0 and an empty name goes first, so spinner index 0
                    // means no state and real states start at index 1.
                    MatrixCursor blankCursor = new MatrixCursor(new String[]{_id, COLUMN_STATE_NAME});
                    blankCursor.addRow(new String[]{"0", ""});
                    Cursor[] cursors = new Cursor[] {
                            blankCursor,
                            dbCursor
                    };
                    c = new MergeCursor(cursors);
                    return c;
                }
                /**
                 * Handles a request to start the Loader.
                 */
                @Override
                protected void onStartLoading() {
                    if (takeContentChanged() || c == null) {
                        forceLoad();
                    } else {
                        deliverResult(c);
                    }
                }

                /**
                 * Handles a request to abandon its data. This is invoked when the application determines it is no
                 * longer using the data. The loader can clean up any resources as needed.
                 */
                @Override
                protected void onAbandon() {
                    super.onAbandon();
                    close();
                }

                /**
                 * Called if the task is canceled before it was completed. Gives the class a chance to clean up post-cancellation and
                 * to properly dispose of the result.
                 *
                 * @param data The value that was returned by loadInBackground(), or null if the task was canceled before it was
                 *             completed
                 */
                @Override
                public void onCanceled(Cursor data) {
                    super.onCanceled(data);
                    if (data != null) {
                        data.close();
                    }
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    close();
                }

                public void close() {
                    if (c != null) {
                        c.close();
                    }
                }
            };
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // changeCursor also closes the cursor the adapter held before.
            mAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mAdapter.changeCursor(cursor);
        }
    }

    /**
     * EventTextWatcher calls this listener on every text change in the tracked fields.
     */
    public void setSimpleInputListener(SimpleInputListener simpleInputListener) {
        this.simpleInputListener = simpleInputListener;
    }

    /**
     * Sets the key setShippingInfo uses to find the last address for this payment method.
     */
    public void setPaymentMethod(PaymentMethod selected) {
        paymentMethod = selected;
    }

    @Override
    public Bundle getValue() {
        // Carries the address under "address" and tags the bundle with the Address section
        // ordinal.
        Bundle includeAddress = new Bundle();
        includeAddress.putParcelable("address", getAddress());
        includeAddress.putInt("com.pellavan.mosaic.Section", OrderDetailsFragment.Section.Address.ordinal());
        return includeAddress;
    }

    /**
     * Reads back the address stored by getValue; a null bundle gives null.
     */
    public static final Address getAddressFromBundle(Bundle bundle) {
        Address address = null;
        if (bundle != null) {
            address = bundle.getParcelable("address");
        }
        return address;
    }

    /**
     * Focuses the name field once the view has been created.
     */
    public void requestFocus() {
        // mName is null until onCreateView has run, so a call before that does nothing.
        if (mName != null)	{
            mName.requestFocus();
        }
    }
}
