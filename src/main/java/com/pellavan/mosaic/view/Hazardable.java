/*
 * Contract for objects that expose a boolean hazard flag through a getter and a setter.
 */
package com.pellavan.mosaic.view;

public interface Hazardable {
	public boolean isHarzard();
	public void setHazard(boolean hazard);
}
