/*
 * Draws a rigid cover as a textured two-sided mesh plus an optional shadow mesh, placed by a
 * translation and turned about the y axis. moveCover converts a touch x position into an angle and
 * adds it to the base offset from setAngleOffset. draw applies the translation and then the
 * rotation before drawing the meshes.
 */
package com.pellavan.mosaic.preview;

import android.graphics.PointF;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

public class HardSurface {

	private final FlatMesh mSurfaceMesh = new FlatMesh();
	private final FlatMesh mShadowsMesh = new FlatMesh();
	private boolean mDrawShadows = false;
	// x coordinate translation to align with mosaic,
	public float xTranslation = 0.f;

	// y coordinate translation to align with mosaic,
	public float yTranslation = 0.f;

	// z coordinate translation to align with mosaic,
	public float zTranslation = 0.f;
	// base rotation of the cover along the mosaic
	private float offsetAlfa = 0.0f;

	public float yRotation = 0.0f;
	
	public float ryy = 0.f;

	public void setUVS(float new_uv[]) {
		mSurfaceMesh.setUVS(new_uv);
	}
	
	public void setUVS(float front_uv[], float back_uv[]) {
		mSurfaceMesh.setUVS(front_uv, back_uv);
	}

	public void setShadowUVS(float new_uv[]) {
		mShadowsMesh.setUVS(new_uv);
	}
	
	public void setShadowUVS(float front_uv[], float back_uv[]) {
		mShadowsMesh.setUVS(front_uv, back_uv);
	}
	
	public float proxy_width() {
		RectF r = getBoundsRect();
		return 0.75f * r.width();
	}

	/**
	 * Also resets the current rotation to the new base.
	 */
	public void setAngleOffset(float offsetAngle) {
		offsetAlfa = offsetAngle;
		
		yRotation = offsetAlfa;
	}

	public void setBitmaps(GL10 gl, DeferredBitmap bitmap1,
			DeferredBitmap bitmap2) {
		mSurfaceMesh.setBitmaps(gl, bitmap1, bitmap2);
	}

	/**
	 * Turns on shadow drawing; no method of this class turns it off.
	 */
	public void setShadowsBitmap(GL10 gl, DeferredBitmap bitmap1,
			DeferredBitmap bitmap2) {
		mShadowsMesh.setBitmaps(gl, bitmap1, bitmap2);
		mDrawShadows = true;
	}

	public void setShadowsAlpha(float alpha) {
		mShadowsMesh.setColor(1.f, 1.f, 1.f, alpha);
	}

	public void setBounds(RectF boundsRect) {
		mSurfaceMesh.setBounds(boundsRect);
	}

	public void setShadowsBounds(RectF bounds) {
		mShadowsMesh.setBounds(bounds);
	}

	public RectF getBoundsRect() {
		return mSurfaceMesh.getBoundsRect();
	}
	
	public float moveCover (PointF touchPos) {
		// Treats x scaled by the cover width as the cosine of the opening angle. For example,
		// width 200 and x 100 give cos 0.5 and acos 60 degrees, so the return is -60 and yRotation
		// is offset - 60.
		double cosAlfa = touchPos.x / mSurfaceMesh.getBoundsRect().width ();
		double alfa = Math.acos(cosAlfa);
		alfa = 180 * alfa / Math.PI;
		// acos yields NaN outside -1 to 1, so the angle is clamped here; x of -300 with width 200
		// gives 180 and a return of -180.
		if (cosAlfa <= -1.0) {
			alfa = 180.0f;
		} else if (cosAlfa >= 1.0) {
			alfa = 0;
		}
		// cover with sign (from 0 to 180 now, from 0 to -180 later)
		alfa = -alfa;
		yRotation = (float) (offsetAlfa + alfa);
		
		return (float) alfa;
	}
	
	public void moveCover(float angle) {
		yRotation = angle;
	}

	/**
	 * The translation and rotation stay on the current matrix after this returns, so a caller that
	 * needs it unchanged must save and restore it around the call.
	 */
	public void draw(GL10 gl) {
		gl.glColorMask(false, false, false, true);
		
		gl.glTranslatef(xTranslation, yTranslation, zTranslation);
		gl.glRotatef(yRotation, 0.f, 1.f, 0.f);
		
		if (mDrawShadows) {
			// Each mesh is drawn twice: first to the colour channels only with alpha blending,
			// then to the alpha channel only with GL_ONE, GL_ONE, which adds the mesh's alpha to
			// the stored alpha.
			gl.glColorMask(true, true, true, false);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			mShadowsMesh.draw(gl);
			gl.glColorMask(false, false, false, true);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			mShadowsMesh.draw(gl);
			gl.glColorMask(true, true, true, true);
		}
		
		gl.glColorMask(true, true, true, false);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mSurfaceMesh.draw(gl);
		gl.glColorMask(false, false, false, true);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
		mSurfaceMesh.draw(gl);
		
		gl.glColorMask(true, true, true, true);
		
		gl.glColorMask(true, true, true, true);
	}

	public void reset(GL10 gl) {
		mShadowsMesh.reset(gl);
		mSurfaceMesh.reset(gl);
	}

}
