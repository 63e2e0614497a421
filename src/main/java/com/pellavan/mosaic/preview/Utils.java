/*
 * Holds the vertex type that the page meshes build and clip, and a helper that rounds up to a
 * power of two.
 */
package com.pellavan.mosaic.preview;

/**
 * Small helpers shared by the page meshes.
 */
public class Utils {

	/**
	 * A point of a mesh. Meshes keep the page in the z = 0 plane; a curled page lifts its vertices
	 * towards the viewer (positive z).
	 */
	public static class Vertex {
		public double x;
		public double y;
		public double z;
	}

	/**
	 * The smallest power of two that is at least n; 1 for n below 2. For example, 300 gives 512
	 * and 512 stays 512. GL textures are allocated at these sizes.
	 */
	public static int nextPowerOf2(int n) {
		int power = 1;
		// Doubling from 1 reaches the answer in about log2(n) steps: for 300, 1, 2, ..., 256, 512.
		while (power < n) {
			power <<= 1;
		}
		return power;
	}

}
