/*
 * Holds one page's geometry and textures for the page-curl renderer. setRect, reset and curl
 * rebuild the triangle list under the object's lock, storing each vertex's position and its flat
 * page coordinates. updateTextureBuffers then maps those page coordinates into the front and back
 * texture rectangles. onDrawFrame, also under the lock, makes texture names if needed, uploads
 * changed textures from its CurlPage and draws the same triangles twice with opposite face
 * culling. Vertex data changes only inside build, so a frame always draws one complete mesh.
 */
package com.pellavan.mosaic.preview;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page of the album, lying flat in its rectangle or curled.
 * <p/>
 * A curl is given by a point on the curl line and a unit direction perpendicular to it, pointing
 * the way the page is pulled. With t the signed distance of a page point from the curl line along
 * that direction, the part with t >= 0 stays flat. A point with t < 0 is a = -t behind the line:
 * up to half the cylinder's circumference (a <= PI * radius) it is wrapped around a cylinder of the
 * given radius that lies on the page along the curl line, and beyond that it lies flat again at
 * height 2 * radius, folded back on top of the page, a - PI * radius in front of the line. The page
 * edge a distance d behind the line thus ends up d - PI * radius in front of it, which is where
 * AlbumView puts the pointer. A radius of 0 is a sharp fold that mirrors the part behind the line
 * across it.
 * <p/>
 * The page rectangle is cut by lines parallel to the curl line into the flat part, maxCurlSplits
 * strips on the cylinder and the folded part; each piece is stored as triangles. As in FlatMesh,
 * front and back faces share the vertices and face culling in onDrawFrame shows, per triangle, the
 * texture of the side that faces the viewer. A flipped mesh is a page turned over onto the left: its
 * binding edge is the right edge of its rectangle, so its back faces the viewer when it lies flat
 * and its front shows once it curls.
 */
public class CurlMesh {

	/**
	 * Page bitmaps whose pixels are already in GL, free for the page provider to draw the next page
	 * into. Guarded by its own monitor.
	 */
	public static final List<Bitmap> gCachedBitmaps = new ArrayList<Bitmap>();

	private final static int COORDS_PER_VERTEX = 3;
	private final static int TEX_COORDS_PER_VERTEX = 2;

	/**
	 * A rectangle cut by two parallel lines keeps at most 6 corners, which make 4 triangles.
	 */
	private final static int MAX_POLYGON_CORNERS = 6;

	/**
	 * True for a page that lies on the left side of the album, turned over. Read when the geometry
	 * is built by reset() or curl().
	 */
	public boolean isMeshFlipped = false;

	/**
	 * Number of cylinder strips; it also sizes every buffer in the constructor.
	 */
	private final int mMaxCurlSplits;

	/**
	 * x, y, z of each vertex, three vertices per triangle, written by addVertex at absolute
	 * indices.
	 */
	private final FloatBuffer mVerticesBuffer;
	/**
	 * Front and back texture coordinates of each vertex, recomputed from mPageCoords whenever the
	 * mesh or a texture rectangle changes.
	 */
	private final FloatBuffer mTextureBuffer;
	private final FloatBuffer mTextureBufferBack;

	/**
	 * Page coordinates of each vertex before the curl: u from the binding edge (0) to the outer
	 * edge (1), v from the top (0) to the bottom (1).
	 */
	private final float[] mPageCoords;

	/**
	 * Vertices written by the last build; drawn as GL_TRIANGLES, so it is always a multiple of 3.
	 */
	private int mVerticesCount = 0;

	/**
	 * The value of isMeshFlipped the current vertices were built with.
	 */
	private boolean mFlipped = false;

	private final RectF mRect = new RectF();

	/**
	 * Share of each texture that holds the page, as CurlPage.getTexture reports it.
	 */
	private final RectF mTextureRectFront = new RectF(0, 0, 1, 1);
	private final RectF mTextureRectBack = new RectF(0, 0, 1, 1);

	private final CurlPage mTexturePage = new CurlPage();

	/**
	 * Two GL texture names, front at index 0 and back at index 1; null until the first draw and
	 * after resetTexture.
	 */
	private int[] mTextures;

	/**
	 * @param maxCurlSplits number of flat strips that approximate the half cylinder of a curl.
	 */
	public CurlMesh(int maxCurlSplits) {
		mMaxCurlSplits = maxCurlSplits;

		// Pieces: the flat part, one per cylinder strip and the folded part, each up to 4
		// triangles.
		int maxVertices = (mMaxCurlSplits + 2) * (MAX_POLYGON_CORNERS - 2) * 3;

		// With maxCurlSplits 10, that is 12 * 4 * 3 = 144 vertices, so 432 floats here and 288 in
		// each texture buffer.
		mVerticesBuffer = allocate(maxVertices * COORDS_PER_VERTEX);
		mTextureBuffer = allocate(maxVertices * TEX_COORDS_PER_VERTEX);
		mTextureBufferBack = allocate(maxVertices * TEX_COORDS_PER_VERTEX);
		mPageCoords = new float[maxVertices * TEX_COORDS_PER_VERTEX];
	}

	private static FloatBuffer allocate(int floats) {
		// 4 bytes per float. Native byte order is required for GL to read the buffer.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(floats * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = byteBuf.asFloatBuffer();
		buffer.position(0);
		return buffer;
	}

	/**
	 * The page rectangle in renderer coordinates, y up (top above bottom). Takes effect with the
	 * next reset() or curl().
	 */
	public synchronized void setRect(RectF r) {
		mRect.set(r);
	}

	/**
	 * Lays the page flat in its rectangle. The texture is kept.
	 */
	public synchronized void reset() {
		// With no curl line, the whole rectangle is added as one piece at z 0.
		build(null, null, 0);
	}

	/**
	 * Curls the page around the line through pos perpendicular to dir.
	 *
	 * @param pos a point on the curl line.
	 * @param dir unit vector, the direction the page is pulled in; the page behind the line lifts.
	 * @param radius radius of the curl cylinder; 0 folds the page sharply.
	 */
	public synchronized void curl(PointF pos, PointF dir, double radius) {
		// pos and dir are read only during this call; the mesh keeps no reference to them.
		build(pos, dir, radius);
	}

	/**
	 * The page whose textures this mesh shows. Textures set on it are uploaded on the GL thread by
	 * the next onDrawFrame.
	 */
	public CurlPage getTexturePage() {
		return mTexturePage;
	}

	/**
	 * Forgets the texture names, after the GL context was lost. New names are made on the next
	 * draw; the page's textures must be set again to fill them.
	 */
	public synchronized void resetTexture() {
		mTextures = null;
	}

	private void build(PointF pos, PointF dir, double radius) {
		// Captured once, so the winding, the u mirroring in addPolygon and the draw order in
		// onDrawFrame all use the same value, even if isMeshFlipped changes later.
		mFlipped = isMeshFlipped;
		// Buffers are overwritten from index 0; older vertices past the new count are simply not
		// drawn.
		mVerticesCount = 0;

		// Counter-clockwise seen from the viewer (y up), so a non-flipped flat page shows its
		// front. The flipped page goes the other way round and shows its back.
		Utils.Vertex[] page = new Utils.Vertex[] {
				vertex(mRect.left, mRect.bottom),
				vertex(mRect.right, mRect.bottom),
				vertex(mRect.right, mRect.top),
				vertex(mRect.left, mRect.top) };
		// Swapping the second and fourth corners reverses the winding to clockwise and keeps the
		// first corner.
		if (mFlipped) {
			Utils.Vertex swap = page[1];
			page[1] = page[3];
			page[3] = swap;
		}

		if (pos == null) {
			addPolygon(page, null, null, 0);
		} else {
			// The flat part in front of the curl line.
			addPolygon(clip(page, pos, dir, 0, true), pos, dir, radius);

			// With radius 0, no strips are added and the flat and folded pieces meet on the curl
			// line.
			if (radius > 0) {
				// Strips of equal arc length around the cylinder.
				double halfCircumference = Math.PI * radius;
				for (int i = 0; i < mMaxCurlSplits; i++) {
					// near and far are negative bounds, that is, distances behind the line. For
					// radius 1 and 4 splits, strip 0 spans 0 to -0.785 and strip 3 spans -2.356 to
					// -3.142.
					double near = -halfCircumference * i / mMaxCurlSplits;
					double far = -halfCircumference * (i + 1) / mMaxCurlSplits;
					Utils.Vertex[] strip = clip(page, pos, dir, near, false);
					// Keeping at most near, then at least far, leaves the band between them.
					strip = clip(strip, pos, dir, far, true);
					addPolygon(strip, pos, dir, radius);
				}
			}

			// The part folded back on top, beyond the half circumference.
			addPolygon(clip(page, pos, dir, -Math.PI * radius, false), pos, dir, radius);
		}

		// Resets the position for GL's pointer; the absolute writes above did not move it, but GL
		// reads from the current position.
		mVerticesBuffer.position(0);
		// Page coordinates changed, so texture coordinates are rebuilt against the current texture
		// rectangles.
		updateTextureBuffers();
	}

	private static Utils.Vertex vertex(double x, double y) {
		Utils.Vertex v = new Utils.Vertex();
		v.x = x;
		v.y = y;
		return v;
	}

	/**
	 * Signed distance of a point of the flat page from the curl line, positive in front of it.
	 */
	private static double distance(Utils.Vertex v, PointF pos, PointF dir) {
		// Dot product with the unit dir: with dir (1, 0) and pos.x 100, a point at x 80 gets -20,
		// so it lies behind the line.
		return (v.x - pos.x) * dir.x + (v.y - pos.y) * dir.y;
	}

	/**
	 * Keeps the part of a convex polygon whose distance from the curl line is at least (above) or
	 * at most (not above) the bound. Corner order is kept.
	 */
	private static Utils.Vertex[] clip(Utils.Vertex[] polygon, PointF pos, PointF dir,
			double bound, boolean above) {
		// Clipping a convex polygon by one line adds at most one corner, hence this capacity.
		List<Utils.Vertex> kept = new ArrayList<Utils.Vertex>(polygon.length + 1);
		double sign = above ? 1 : -1;
		for (int i = 0; i < polygon.length; i++) {
			Utils.Vertex a = polygon[i];
			Utils.Vertex b = polygon[(i + 1) % polygon.length];
			// sign turns the at-most case into the same test as the at-least case: a non-negative
			// value is kept.
			double da = sign * (distance(a, pos, dir) - bound);
			double db = sign * (distance(b, pos, dir) - bound);
			// A corner exactly on the bound is kept once and adds no crossing corner, because the
			// crossing test needs strict signs.
			if (da >= 0) {
				kept.add(a);
			}
			// The edge crosses the bound: its crossing point is a new corner.
			if ((da > 0 && db < 0) || (da < 0 && db > 0)) {
				// f is the fraction from a to b where the distance reaches the bound; da 2 and db
				// -6 give f 0.25.
				double f = da / (da - db);
				kept.add(vertex(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f));
			}
		}
		return kept.toArray(new Utils.Vertex[kept.size()]);
	}

	/**
	 * Moves one flat page point to where the curl puts it.
	 */
	private static void curlVertex(Utils.Vertex v, PointF pos, PointF dir, double radius) {
		double t = distance(v, pos, dir);
		// Points in front of the line stay where they are, at z 0.
		if (t >= 0) {
			return;
		}

		double a = -t;
		// The point's foot on the curl line.
		double footX = v.x + a * dir.x;
		double footY = v.y + a * dir.y;

		// Offset from the foot along dir, and height above the page.
		double offset;
		double height;
		// For radius 0 this test fails for every a > 0, so the point gets offset a and height 0, a
		// mirror image across the line.
		if (a < Math.PI * radius) {
			double angle = a / radius;
			// angle is the arc length over the radius. At a = PI * r / 2 this gives offset -r and
			// height r, the back of the cylinder. At a = PI * r it gives offset 0 and height 2r,
			// which joins the branch below.
			offset = -radius * Math.sin(angle);
			height = radius * (1 - Math.cos(angle));
		} else {
			// The folded part continues from the top of the cylinder and runs forward past the
			// line.
			offset = a - Math.PI * radius;
			height = 2 * radius;
		}

		v.x = footX + offset * dir.x;
		v.y = footY + offset * dir.y;
		v.z = height;
	}

	/**
	 * Adds a convex piece of the flat page as a fan of triangles, curling its corners. Pieces with
	 * fewer than 3 corners have no area and are skipped.
	 */
	private void addPolygon(Utils.Vertex[] polygon, PointF pos, PointF dir, double radius) {
		if (polygon.length < 3) {
			return;
		}

		// Corners are shared with the other pieces' polygons, so the curl moves copies.
		Utils.Vertex[] curled = new Utils.Vertex[polygon.length];
		float[] pageCoords = new float[polygon.length * TEX_COORDS_PER_VERTEX];
		for (int i = 0; i < polygon.length; i++) {
			Utils.Vertex v = polygon[i];
			// u and v come from the flat corner before curling, so the texture stays fixed to the
			// paper as it bends.
			float u = (float) ((v.x - mRect.left) / mRect.width());
			if (mFlipped) {
				// On a flipped page the binding edge is the rectangle's right edge, so u is
				// counted from there.
				u = 1f - u;
			}
			pageCoords[i * 2] = u;
			// mRect.top is above bottom, so v is 0 at the top edge and 1 at the bottom.
			pageCoords[i * 2 + 1] = (float) ((mRect.top - v.y) / (mRect.top - mRect.bottom));
			curled[i] = vertex(v.x, v.y);
			if (pos != null) {
				curlVertex(curled[i], pos, dir, radius);
			}
		}

		// A fan from corner 0: n corners give n - 2 triangles that keep the polygon's corner
		// order; this is valid only because every piece is convex.
		for (int i = 1; i < curled.length - 1; i++) {
			addVertex(curled[0], pageCoords, 0);
			addVertex(curled[i], pageCoords, i);
			addVertex(curled[i + 1], pageCoords, i + 1);
		}
	}

	private void addVertex(Utils.Vertex v, float[] pageCoords, int index) {
		// Writes by index, so the buffer position stays at 0.
		int offset = mVerticesCount * COORDS_PER_VERTEX;
		mVerticesBuffer.put(offset, (float) v.x);
		mVerticesBuffer.put(offset + 1, (float) v.y);
		mVerticesBuffer.put(offset + 2, (float) v.z);

		mPageCoords[mVerticesCount * 2] = pageCoords[index * 2];
		mPageCoords[mVerticesCount * 2 + 1] = pageCoords[index * 2 + 1];

		mVerticesCount++;
	}

	/**
	 * The front texture runs from the binding edge outwards. The back is seen from behind, so its
	 * image runs the other way.
	 */
	private void updateTextureBuffers() {
		// For a front rect (0, 0, 0.5, 0.75) and an equal back rect, u 1 and v 1 give front (0.5,
		// 0.75) and back (0, 0.75).
		for (int i = 0; i < mVerticesCount; i++) {
			float u = mPageCoords[i * 2];
			float v = mPageCoords[i * 2 + 1];
			mTextureBuffer.put(i * 2, mTextureRectFront.left + u * mTextureRectFront.width());
			mTextureBuffer.put(i * 2 + 1, mTextureRectFront.top + v * mTextureRectFront.height());
			mTextureBufferBack.put(i * 2, mTextureRectBack.left + (1 - u) * mTextureRectBack.width());
			mTextureBufferBack.put(i * 2 + 1, mTextureRectBack.top + v * mTextureRectBack.height());
		}
		mTextureBuffer.position(0);
		mTextureBufferBack.position(0);
	}

	/**
	 * Uploads both sides of the page, hands the bitmaps back to gCachedBitmaps and clears the page,
	 * so the textures are loaded once per change. Runs on the GL thread.
	 */
	private void loadTextures(GL10 gl) {
		// Reused for both sides; each getTexture call fills it before it is copied.
		RectF textureRect = new RectF();

		Bitmap front = mTexturePage.getTexture(textureRect, CurlPage.SIDE_FRONT);
		uploadTexture(gl, mTextures[0], front);
		mTextureRectFront.set(textureRect);
		recycleBitmap(front);

		// Taken after the front went back to the pool, so the provider may draw into the same
		// bitmap again.
		Bitmap back = mTexturePage.getTexture(textureRect, CurlPage.SIDE_BACK);
		uploadTexture(gl, mTextures[1], back);
		mTextureRectBack.set(textureRect);
		recycleBitmap(back);

		mTexturePage.reset();
		// The texture rectangles may have changed, so the current vertices get new texture
		// coordinates.
		updateTextureBuffers();
	}

	private void uploadTexture(GL10 gl, int texture, Bitmap bitmap) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// Clamping keeps samples at the page edge from wrapping to the opposite side of the
		// texture.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Uploads only level 0, in the bitmap's own size and format; without mipmaps, the plain
		// linear filters above are needed.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	private static void recycleBitmap(Bitmap bitmap) {
		synchronized (gCachedBitmaps) {
			// A bitmap already in the pool is not added again, so one bitmap used for both sides
			// appears only once.
			if (!gCachedBitmaps.contains(bitmap)) {
				gCachedBitmaps.add(bitmap);
			}
		}
	}

	private void drawFrontFace(GL10 gl) {
		// Culling back faces keeps the triangles that run counter-clockwise on screen, which show
		// the front.
		gl.glCullFace(GL10.GL_BACK);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
		gl.glTexCoordPointer(TEX_COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, mTextureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mVerticesCount);
	}

	private void drawBackFace(GL10 gl) {
		// The reverse: only clockwise triangles remain, and they take the back texture.
		gl.glCullFace(GL10.GL_FRONT);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[1]);
		gl.glTexCoordPointer(TEX_COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, mTextureBufferBack);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mVerticesCount);
	}

	/**
	 * Draws the page. Depth testing is off in the renderer, so the side that lies flat is drawn
	 * first and the side that shows on the lifted part (the folded-over part lies on top) second.
	 */
	public synchronized void onDrawFrame(GL10 gl) {
		if (mTextures == null) {
			mTextures = new int[2];
			gl.glGenTextures(2, mTextures, 0);
		}

		// The upload runs before drawing, so a frame never pairs new texture coordinates with the
		// old image.
		if (mTexturePage.getTexturesChanged()) {
			loadTextures(gl);
		}

		gl.glEnable(GL10.GL_BLEND);
		// HardSurface leaves an additive blend behind; pages are drawn over what is below.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Matches build, which winds a non-flipped flat page counter-clockwise.
		gl.glFrontFace(GL10.GL_CCW);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, mVerticesBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_CULL_FACE);

		if (mFlipped) {
			drawBackFace(gl);
			drawFrontFace(gl);
		} else {
			drawFrontFace(gl);
			drawBackFace(gl);
		}

		// Turned off again so that later drawing is not culled or textured by this page's
		// settings.
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
	}

}
