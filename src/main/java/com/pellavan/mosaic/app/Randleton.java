/*
 * Creates one shared Random lazily on the first get() call and returns that same instance
 * afterwards.
 */
package com.pellavan.mosaic.app;

import java.util.Random;

public class Randleton {

    private static Random gRandom;

    public static Random get() {
        if (gRandom == null) {
            gRandom = new Random();
        }
        return gRandom;
    }
}
