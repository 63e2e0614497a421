package com.pellavan.mosaic.purchase;

import android.content.res.Resources;
import android.text.TextUtils;

import com.pellavan.mosaic.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates that entered address information is valid for the country.
 */
public class CountryAddressValidator implements Validator {
    private Resources resources;
    /**
     * Holds the events from the latest isValidPostalCode call; getValidationEvents hands out this
     * same list.
     */
    private List<ValidationEvent> validationEvents;
    /**
     * Both patterns and the three flags are set by setCountryDetails and keep the last country's
     * values. A null country leaves them as they were.
     */
    private String postalCodeRegex;
    private String postalCodeByCharacterRegex;
    private boolean showState;
    private boolean stateRequired;
    private boolean postalCodeRequired;

    public CountryAddressValidator(Resources resources) {
        this.resources = resources;
        this.validationEvents = new ArrayList<>();
    }

    /**
     * This method returns the validation events that have been fired during the most
     * recent postal code validation
     * @return List of ValidationEvent. These events contain a summary and a detailed
     * description of the error event.
     */
    @Override
    public List<ValidationEvent> getValidationEvents() {
        return validationEvents;
    }

    /**
     * This method checks whether the passed value is a valid zip code in the specified
     * country.
     * @param value Incoming postal code value. An empty value records a missing postal code event.
     * @param country The country to which to compare the zip code value
     * @return True if the passed postal code value matches the provided country.
     * False if the passed postal code value does NOT match the provided country.
     */
    public boolean isValidPostalCode(String country, String value) {
        boolean validInput = false;
        // Cleared first so the events reflect only this call.
        validationEvents.clear();

        //Validate incoming parameter
        if (TextUtils.isEmpty(value)) {
            // An empty string still goes on to the pattern. Under the US pattern it also adds the
            // invalid event, while the permissive default pattern accepts it, giving true with
            // only the missing event.
            validationEvents.add(new ValidationEvent(
                    resources.getText(R.string.missing_postal_code),
                    resources.getText(R.string.please_enter_the_postal_code_of_the_recipient)));
        }

        //Set country specific properties based on the passed in country code
        setCountryDetails(country);

        //Validate the string by postal code, this will ensure the country match
        Pattern pattern = Pattern.compile(postalCodeRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(value);

        if (matcher != null && matcher.matches()) {
            validInput = true;
        } else {
             validationEvents.add(new ValidationEvent(
                    resources.getText(R.string.invalid_postal_code),
                    resources.getText(R.string.invalid_postal_code_description)));
        }

        return validInput;
    }

    /**
     * This method checks whether the passed value is a valid partial zip code in the
     * specified country, as it is being typed.
     * @param value Incoming postal code value
     * @param country The country to which to compare the zip code value
     * @return True if the passed postal code value matches the provided country.
     * False if the passed postal code value does NOT match the provided country.
     */
    public boolean isValidPostalCodeByCharacter(String country, String value) {
        // Unlike isValidPostalCode, this records no events and leaves the event list untouched.
        boolean validInput = false;

        //Set country specific properties based on the passed in country code
        setCountryDetails(country);

        //Validate the string by postal code, this will ensure the country match
        Pattern pattern = Pattern.compile(postalCodeByCharacterRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(value);

        if (matcher != null && matcher.matches()) {
            validInput = true;
        }

        return validInput;
    }

    public boolean isPostalCodeRequired(String country) {
        setCountryDetails(country);
        return postalCodeRequired;
    }

    public boolean isStateRequired(String country) {
        setCountryDetails(country);
        return stateRequired;
    }

    public boolean shouldShowState(String country) {
        setCountryDetails(country);
        return showState;
    }

    /**
     * Country codes are compared exactly, so "us" falls through to the permissive default.
     */
    public void setCountryDetails(String country) {
        if (country != null) {
            //Set country specific properties
            if (country.equals("US")) {
                //US Zip codes
                postalCodeRegex = "^\\d{5}(?:[-\\s]\\d{4})?$";
                // Accepts growing prefixes, e.g. "9410", "94103-" or "94103 12".
                postalCodeByCharacterRegex = "^\\d{1,5}(?:[-\\s]\\d{0,4})?$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("CA")) {
                //Canada Postal Codes
                postalCodeRegex = "^[ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJKLMNPRSTVWXYZ]\\s?\\d[ABCEGHJKLMNPRSTVWXYZ]\\d$";
                // Accepts prefixes such as "K1A" or "K1A 0B". The first letter excludes W and Z,
                // as in the full pattern.
                postalCodeByCharacterRegex = "^[ABCEGHJKLMNPRSTVXY](?:\\d(?:[ABCEGHJKLMNPRSTVWXYZ]\\s?(?:\\d(?:[ABCEGHJKLMNPRSTVWXYZ]\\d?)?)?)?)?$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("AU")) {
                //Australia Postal Codes
                postalCodeRegex = "^\\d{4}$";
                postalCodeByCharacterRegex = "^\\d{1,4}$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("AT")) {
                //Austria Postal Codes
                postalCodeRegex = "^\\d{4}$";
                postalCodeByCharacterRegex = "^\\d{1,4}$";
                postalCodeRequired = true;
                showState = false;
                stateRequired = false;
            } else if (country.equals("CN")) {
                //China Postal Codes
                postalCodeRegex = "^\\d{6}$";
                postalCodeByCharacterRegex = "^\\d{1,6}$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("FR")) {
                //France Postal Codes
                postalCodeRegex = "^\\d{5}$";
                postalCodeByCharacterRegex = "^\\d{1,5}$";
                postalCodeRequired = true;
                showState = false;
                stateRequired = false;
            } else if (country.equals("DE")) {
                //Germany Postal Codes
                postalCodeRegex = "^\\d{5}$";
                postalCodeByCharacterRegex = "^\\d{1,5}$";
                postalCodeRequired = true;
                showState = false;
                stateRequired = false;
            } else if (country.equals("IT")) {
                //Italy Posta Codes
                postalCodeRegex = "^\\d{5}$";
                postalCodeByCharacterRegex = "^\\d{1,5}$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("JP")) {
                //Japan Postal Codes
                postalCodeRegex = "^\\d{3}-\\d{4}$";
                // The full Japanese form requires the hyphen, e.g. "100-0001"; the partial form
                // accepts "100" or "100-00". The state is shown but optional.
                postalCodeByCharacterRegex = "^\\d{1,3}(?:-\\d{0,4})?$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = false;
            } else if (country.equals("KR")) {
                //Korea (Republic) Postal Codes
                postalCodeRegex = "^\\d{3}-\\d{3}$";
                postalCodeByCharacterRegex = "^\\d{1,3}(?:-\\d{0,3})?$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("ES")) {
                //Spain Postal Codes
                postalCodeRegex = "^\\d{5}$";
                postalCodeByCharacterRegex = "^\\d{1,5}$";
                postalCodeRequired = true;
                showState = true;
                stateRequired = true;
            } else if (country.equals("GB")) {
                //United Kingdom Postal Codes
                postalCodeRegex = "^(?:GIR|[A-Z\\d][A-Z\\d]??|[A-Z\\d]{1,2}\\d[A-Z\\d]??)\\s?\\d[A-Z]{2}$";
                // Accepts prefixes along each full-pattern shape, e.g. "SW1A" or "SW1A 1", plus
                // the G, GI, GIR branch.
                postalCodeByCharacterRegex = "^(?:[A-Z]{1,2}(?:\\d{1,2}(?:\\s?(?:\\d(?:[A-Z]{1,2})?)?)?)?|[A-Z]{1,2}(?:\\d(?:[A-Z](?:\\s?(?:\\d(?:[A-Z]{1,2})?)?)?)?)?|G(?:I(?:R(?:\\s?(?:\\d(?:[A-Z]{1,2})?)?)?)?)?)$";
                postalCodeRequired = true;
                showState = false;
                stateRequired = false;
            } else {
                //Anything else, use permissive default settings
                postalCodeRegex = "^[\\dA-Z-\\s]*$";
                // Unlike the full pattern, this needs at least one character.
                postalCodeByCharacterRegex = "^[\\dA-Z-\\s]+$";
                postalCodeRequired = false;
                showState = true;
                stateRequired = false;
            }
        }
    }
}
