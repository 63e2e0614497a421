// Stand-in for the Facebook SDK 3.x (sign-in service): a list property of a graph object, its
// elements viewed as the asked type.
package com.facebook.model;

import java.util.List;

/**
 * Lacks the SDK's castToListOf and getInnerJSONArray.
 */
public interface GraphObjectList<T> extends List<T> {
}
