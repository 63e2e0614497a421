/*
 * Each name serves as the alarm action and the preference key prefix.
 */
package com.pellavan.mosaic.notifications;

public enum NotificationType {
  CART,
  USER
}
