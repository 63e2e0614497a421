/*
 * Draws one flat two-sided rectangle with OpenGL ES 1.x, giving its front and back their own
 * textures and texture coordinates. setBounds writes the four corners twice into one vertex
 * buffer, the first copy for the front and the second for the back. setBitmaps resolves two
 * deferred bitmaps and uploads them into two GL texture names. draw renders each copy as a
 * four-vertex triangle strip with opposite culling, so only the side turned to the viewer shows.
 * Wrap mode is set only at upload, so setUVS must precede setBitmaps or reset to take effect.
 */
package com.pellavan.mosaic.preview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FlatMesh {

	private final static int COORDS_PER_VERTEX = 3;
	/**
	 * Eight vertices: four for the front strip followed by the same four for the back strip, so
	 * mVerticesOffset is 12, the float index where the back copy starts.
	 */
	private final int mVerticesCount = 4 * 2;
	private final int mVerticesOffset = mVerticesCount / 2
			* COORDS_PER_VERTEX;

	private FloatBuffer mTextureBuffer;
	private FloatBuffer mTextureBufferBack;
	private FloatBuffer mVerticesBuffer;

	private final Utils.Vertex[] mFrontVertices = new Utils.Vertex[4];

	private final RectF mBoundsRect = new RectF();

	private final float[] mRGBA = new float[4];

	private boolean mDrawColor = false;

	private DeferredBitmap[] mDeferred = new DeferredBitmap[2];

	private int[] mTextures;

	private boolean mShouldWrapTexture = false;
	
	/**
	 * draw reads only the first 8 floats of this array, one u,v pair per front vertex.
	 */
	private final float[] texCoords = { 
		0.f, 1.f, 1.f, 1.f, 
		0.f, 0.f, 1.f, 0.f,
		//--------------------
		1.f, 1.f, 0.f, 1.f, 
		1.f, 0.f, 0.f, 0.f
	};
	
	/**
	 * The back strip is drawn from vertex 4, so draw reads floats 8 to 15 here, the pairs with u
	 * mirrored.
	 */
	private final float[] texCoordsBack = { 
		0.f, 1.f, 1.f, 1.f, 
		0.f, 0.f, 1.f, 0.f,
		//--------------------
		1.f, 1.f, 0.f, 1.f, 
		1.f, 0.f, 0.f, 0.f
	};
	
	public FlatMesh() {
		init();
	}
	
	/**
	 * new_uv needs at least 16 floats or indexing throws; the same values go into both arrays and
	 * their GL buffers, and repeat wrapping is enabled for the next texture upload.
	 */
	public void setUVS(float new_uv[]) {
		mShouldWrapTexture = true;
		for (int i = 0; i < texCoords.length; i++) {
			//front uv 
			texCoords[i] = new_uv[i];
			mTextureBuffer.put(i, new_uv[i]);
			
			//back uv
			texCoordsBack[i] = new_uv[i];
			mTextureBufferBack.put(i, new_uv[i]);
		}
	}
	
	public void setUVS(float new_front_uv[], float new_back_uv[]) {
		mShouldWrapTexture = true;
		for (int i = 0; i < texCoords.length; i++) {
			//front uv 
			texCoords[i] = new_front_uv[i];
			mTextureBuffer.put(i, new_front_uv[i]);
			
			//back uv
			texCoordsBack[i] = new_back_uv[i];
			mTextureBufferBack.put(i, new_back_uv[i]);
		}
	}
	
	public void setBounds(RectF r) {

		// setting vertices
		mFrontVertices[0].x = r.left;
		// The order bottom-left, bottom-right, top-left, top-right lets the triangle strip cover
		// the rectangle as two triangles.
		mFrontVertices[0].y = r.bottom;
		mFrontVertices[1].x = r.right;
		mFrontVertices[1].y = r.bottom;
		mFrontVertices[2].x = r.left;
		mFrontVertices[2].y = r.top;
		mFrontVertices[3].x = r.right;
		mFrontVertices[3].y = r.top;

		mBoundsRect.set(r);

		for (int i = 0; i < mFrontVertices.length; i++) {
			addVertexToBuffer(mFrontVertices[i], i
					* COORDS_PER_VERTEX);
		}

		// Absolute puts do not move the position, and glVertexPointer reads from the current
		// position, so it is set back to 0.
		mVerticesBuffer.position(0);
	}

	public RectF getBoundsRect() {
		return mBoundsRect;
	}

	protected void setColor(float r, float g, float b, float a) {
		mRGBA[0] = r;
		mRGBA[1] = g;
		mRGBA[2] = b;
		mRGBA[3] = a;
		mDrawColor = true;
	}

	/**
	 * Writes the same coordinates at offset and at offset + 12, so the front and back strips
	 * always share their positions.
	 */
	private void addVertexToBuffer(Utils.Vertex s, int offset) {
		mVerticesBuffer.put(offset, (float) s.x);
		mVerticesBuffer.put(offset + 1, (float) s.y);
		mVerticesBuffer.put(offset + 2, (float) s.z);

		mVerticesBuffer.put(offset + mVerticesOffset, (float) s.x);
		mVerticesBuffer.put(offset + mVerticesOffset + 1, (float) s.y);
		mVerticesBuffer.put(offset + mVerticesOffset + 2, (float) s.z);
	}

	private void init() {
		for (int i = 0; i < 4; i++) {
			mFrontVertices[i] = new Utils.Vertex();
		}

		ByteBuffer byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		mTextureBuffer = byteBuf.asFloatBuffer();
		//front texture
		mTextureBuffer.put(texCoords);
		mTextureBuffer.position(0);
		
		//back texture
		byteBuf = ByteBuffer.allocateDirect(texCoordsBack.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		mTextureBufferBack = byteBuf.asFloatBuffer();
		mTextureBufferBack.put(texCoordsBack);
		mTextureBufferBack.position(0);

		byteBuf = ByteBuffer.allocateDirect(mVerticesCount
				* COORDS_PER_VERTEX * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		mVerticesBuffer = byteBuf.asFloatBuffer();
		mVerticesBuffer.position(0);
	}

	private void drawFrontFace(GL10 gl) {
		if (mTextures != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
		}

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVerticesOffset / COORDS_PER_VERTEX);
	}
	
	private void drawBackFace(GL10 gl) {
		if (mTextures != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[1]);
		}

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBufferBack);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mVerticesOffset
				/ COORDS_PER_VERTEX, mVerticesOffset / COORDS_PER_VERTEX);
	}
	
	public void draw(GL10 gl) {
		gl.glEnable(GL10.GL_BLEND);

		gl.glFrontFace(GL10.GL_CCW);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, mVerticesBuffer);

		// The colour from setColor tints this drawing and is put back to opaque white at the end,
		// so later drawing is not tinted.
		if (mDrawColor) {
			gl.glColor4f(mRGBA[0], mRGBA[1], mRGBA[2], mRGBA[3]);
		}

		if (mTextures != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

		gl.glEnable(GL10.GL_CULL_FACE);
		
		// With counter-clockwise front faces, culling back faces shows the front strip only while
		// it faces the viewer; the back strip then culls front faces, so it shows only from
		// behind.
		gl.glCullFace(GL10.GL_BACK);
		
		drawFrontFace(gl);

		gl.glCullFace(GL10.GL_FRONT);
		
		drawBackFace(gl);

		gl.glDisable(GL10.GL_CULL_FACE);

		if (mTextures != null) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}

		if (mDrawColor) {
			gl.glColor4f(1f, 1f, 1f, 1f);
		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
	}

	private void loadGLTexture(GL10 gl) {
		// Texture names are generated once and reused on later uploads until reset clears them.
		if (mTextures == null) {
			mTextures = new int[2];
			gl.glGenTextures(2/* count */, mTextures, 0/* offset */);
		}

		for (int i = 0; i < 2; ++i) {
			// A null source or a null bitmap leaves that texture name without a new image.
			if (mDeferred[i] != null) {
				Bitmap bitmap = mDeferred[i].get();
				if (bitmap != null) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[i]);

					if (mShouldWrapTexture) {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_S,
								GL10.GL_REPEAT);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_T,
								GL10.GL_REPEAT);
					} else {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_S,
								GL10.GL_CLAMP_TO_EDGE);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_T,
								GL10.GL_CLAMP_TO_EDGE);
					}
					
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MIN_FILTER,
							GL10.GL_LINEAR);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MAG_FILTER,
							GL10.GL_LINEAR);

					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				}
			}
		}
	}

	public void setBitmaps(GL10 gl, DeferredBitmap bitmap1,
			DeferredBitmap bitmap2) {
		mDeferred[0] = bitmap1;
		mDeferred[1] = bitmap2;
		loadGLTexture(gl);
	}

	/**
	 * Dropping the names makes loadGLTexture generate new ones and upload both stored sources
	 * again.
	 */
	public void reset(GL10 gl) {
		mTextures = null;
		setBitmaps(gl, mDeferred[0], mDeferred[1]);
	}

}
