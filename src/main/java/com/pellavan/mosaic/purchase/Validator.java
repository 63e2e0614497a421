/*
 * Defines a validation contract that returns a list of events, each an immutable pair of
 * missing-data text and a description, both fixed at construction.
 */
package com.pellavan.mosaic.purchase;

import java.util.List;

public interface Validator {
    class ValidationEvent {
        public final CharSequence mDataMissing;
        public final CharSequence mDescription;

        public ValidationEvent(CharSequence dataMissing, CharSequence description) {
            mDataMissing = dataMissing;
            mDescription = description;
        }
    }

    List<ValidationEvent> getValidationEvents();
}
