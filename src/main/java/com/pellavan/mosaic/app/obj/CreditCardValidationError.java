/*
 * A checked exception with no fields, message or constructors of its own.
 */
package com.pellavan.mosaic.app.obj;

@SuppressWarnings("serial")
public class CreditCardValidationError extends Exception {

}
