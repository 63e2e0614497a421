package com.pellavan.mosaic.execute;

import java.io.Serializable;

/**
 * A function that can be queued into a serialized queue
 */
public interface Execute extends Serializable {
  /**
   * Run this function
   *
   * @return whether complete, or not
   */
  public boolean execute();
}
