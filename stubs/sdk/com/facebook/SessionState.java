// Stand-in for the Facebook SDK 3.x (sign-in service): the states of a Session.
package com.facebook;

/**
 * The SDK's SessionState also has OPENING and the login-failure states, which are left out here.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED
}
