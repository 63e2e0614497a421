/*
 * Lets an object supply text to show the user, returned as a CharSequence so styled text can be
 * passed.
 */
package com.pellavan.mosaic.app.obj;

public interface UserFacingMessage {
  public CharSequence getMessage();
}
