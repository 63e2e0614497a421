// Stand-in for the Facebook SDK 3.x (sign-in service): the HTTP method of a graph request. The
// stand-in's graph only answers reads.
package com.facebook;

/**
 * The SDK's HttpMethod also has POST and DELETE.
 */
public enum HttpMethod {
    GET
}
