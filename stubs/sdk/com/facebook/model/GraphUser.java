// Stand-in for the Facebook SDK 3.x (sign-in service): the signed-in user (/me) as a graph object.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    /**
     * Only getId; the SDK's GraphUser also has getName and more.
     */
    String getId();
}
