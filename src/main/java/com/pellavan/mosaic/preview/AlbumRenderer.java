/*
 * Renders a photo album with OpenGL ES 1.x: two hinged cover surfaces, a spine and a list of curl
 * meshes for the pages, all under one perspective projection. The GL thread calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame in turn. onSurfaceChanged sizes the view
 * rectangle and, once per surface, lays out cover, spine and page bounds and hands each surface
 * its textures and texture coordinates from resources. Touch code maps screen points with
 * translate and then calls moveCover, which rotates a cover and stores a horizontal shift.
 * onDrawFrame applies that shift to the covers, spine and pages. Observer events are posted
 * through a Handler, so they run on that Handler's thread rather than the GL thread.
 */
package com.pellavan.mosaic.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;

import com.pellavan.mosaic.R;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AlbumRenderer implements GLSurfaceView.Renderer {
  /**
   * Only LEFT and RIGHT give a rectangle in getPageRect; NONE yields null.
   */
  public enum CurlState { NONE, LEFT, RIGHT }
  /**
   * Picks which hinged surface moveCover and getCoverRect act on.
   */
  public enum Cover { FIRST, SECOND}

  /**
   * Calls to these methods pass through EventQueue, so they arrive on the Handler's Looper thread,
   * not on the GL thread.
   */
  public interface Observer {
    void onPageSizeChanged(int width, int height);
    void onSurfaceCreated();
    void onDrawFrame();
  }

  /**
   * Curl meshes used for rendering the album.
   */
  private final Vector<CurlMesh> mCurlMeshes;
  // Surfaces for the first album cover, second album cover and album spine.
  private final HardSurface mFirstCover,mSecondCover,mAlbumSpine;
  // Bounds for the curl pages.
  private final RectF mLeftPageRect, mRightPageRect;
  // Bounds for the whole album view.
  private final RectF mViewRect;
  // Action bar bounds
  private RectF mActionbarRect;

  // Forwards renderer events to the observer through a Handler.
  private final EventQueue mObserver;
  // View size
  private int mViewportWidth, mViewportHeight;

  /**
   * Set at the end of updatePageRects and cleared in onSurfaceCreated, so layout and texture setup
   * run once per GL surface; later size changes on the same surface keep the first layout.
   */
  private boolean mInitialized = false;
  public boolean showActionBarOverlay = true;

  // Value to increase or decrease offset left and right
  private float txFromFistCover=0,txFromSecondCover=0;

  /**
   * Its flip flags choose the draw order in onDrawFrame, and moveCover clears its
   * isSecondCoverFlipped flag.
   */
  private AlbumView mAlbum;
  public Context mContext;

  /** Constructor for AlbumRenderer */
  public AlbumRenderer(AlbumView album,Observer observer,Context context) {
    mContext = context;
    mAlbum = album;
    // EventQueue uses Handler's no-argument constructor, which binds it to the Looper of the
    // thread running this constructor, so that thread must have one.
    mObserver = new EventQueue(observer);
    mCurlMeshes = new Vector<CurlMesh>();
    mActionbarRect = null;

    mLeftPageRect = new RectF();
    mRightPageRect = new RectF();
    mViewRect = new RectF();

    mFirstCover = new HardSurface();
    // The first cover starts turned by 180 degrees and the second by 0; closeAlbum restores these
    // same values.
    mFirstCover.setAngleOffset(180.0f);
    mSecondCover = new HardSurface();
    mAlbumSpine = new HardSurface();
  }

  /**
   * Restores both cover angles and clears both horizontal shifts, so the next frame draws the
   * album closed and centred; the album's flip flags are left unchanged.
   */
  public synchronized void closeAlbum(){
    mFirstCover.setAngleOffset(180.0f);
    mSecondCover.setAngleOffset(0.0f);
    txFromFistCover = 0.0f;
    txFromSecondCover = 0.0f;
  }

  public synchronized void addCurlMesh(CurlMesh mesh) {
    // Removing first keeps each mesh in the list only once and moves a re-added mesh to the end,
    // where drawPhotos draws it last and on top.
    removeCurlMesh(mesh);
    mCurlMeshes.add(mesh);
  }

  /**
   * Returns a copy, so callers cannot alter the renderer's bounds. Both rectangles stay empty
   * until the first layout in updatePageRects.
   */
  public RectF getPageRect(CurlState page) {
    RectF pageRect = null;
    switch(page) {
      case LEFT:
        pageRect = new RectF(mLeftPageRect);
        break;
      case RIGHT:
        pageRect = new RectF(mRightPageRect);
        break;
    }

    return pageRect;
  }

  /**
   * The action bar rectangle is stored with top above bottom, so its height() is negative.
   * Example: a 120 px bar on a 1920 px viewport gives -120 / 1920 = -0.0625, which onDrawFrame
   * uses to shift the scene down.
   */
  public float getOffset(){
    float offset =0;

    if(mActionbarRect == null){
      offset = 0.0f;
    }
    else {
      offset = mActionbarRect.height() / mViewportHeight;
    }
    return offset;
  }

  /**
   * Hands back whatever the surface reports as its bounds; NONE-like values cannot occur because
   * Cover has only two constants.
   */
  public RectF getCoverRect(Cover cover){
    RectF pageRect = null;
    switch(cover){
      case FIRST:
        pageRect = mFirstCover.getBoundsRect();
        break;
      case SECOND:
        pageRect = mSecondCover.getBoundsRect();
        break;
    }
    return pageRect;
  }

  private void drawSecondCover(GL10 gl){
    // Push and pop keep this cover's shift out of the matrix used for the next part.
    gl.glPushMatrix();
    gl.glTranslatef(txFromSecondCover,0.0f,0.0f);
    mSecondCover.draw(gl);
    gl.glPopMatrix();
  }

  private void drawSpine(GL10 gl){
    gl.glPushMatrix();
    // Offset spine with first and second cover angle
    gl.glTranslatef(1.3F*(txFromFistCover+txFromSecondCover),0.0f,0.0f);
    // The spine moves 1.3 times the sum of both cover shifts and is drawn 10 percent wider than
    // its bounds.
    gl.glScalef(1.1f,1.0f,1.0f);
    mAlbumSpine.draw(gl);
    gl.glPopMatrix();
  }

  private void drawFirstCover(GL10 gl){
    gl.glPushMatrix();
    gl.glTranslatef(txFromFistCover,0.0f,0.0f);
    mFirstCover.draw(gl);
    gl.glPopMatrix();
  }

  /**
   * Pages shift by the mean of the two cover shifts. Example: first shift 0.025 and second 0 give
   * pages 0.0125 and spine 1.3 × 0.025 = 0.0325. Synchronized, like addCurlMesh and
   * removeCurlMesh, so the list does not change during the loop.
   */
  private synchronized void drawPhotos(GL10 gl){
    gl.glPushMatrix();
    // Offset pages in the right position
    gl.glTranslatef((txFromFistCover+txFromSecondCover)/2,0.0f,0.0f);
    // Draw photos
    for (int i = 0; i < mCurlMeshes.size(); i++) {
      mCurlMeshes.get(i).onDrawFrame(gl);
    }
    gl.glPopMatrix();
  }

  @Override
  public synchronized void onDrawFrame(GL10 gl) {
    // Nothing is drawn, not even a clear, until setActionBarRect has succeeded. onSurfaceCreated
    // nulls the rectangle again, so it must be set anew after every new surface.
    if(mActionbarRect != null) {
      /* Notify observer about frame drawing. */
      mObserver.onDrawFrame();

      /* Clear screen. */
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
      // The projection is rebuilt every frame with the same 20 degree field of view and clip
      // planes as in onSurfaceChanged.
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();

      float ratio = (float) mViewportWidth / (float) mViewportHeight;
      GLU.gluPerspective(gl, 20f, ratio, 0.1f, 100.0f);

      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      // The camera sits 8 units back, and the scene moves vertically by the action bar offset.
      gl.glTranslatef(0, getOffset(), -8);

      // The spine is drawn first, behind everything, and only once the first cover has started or
      // finished turning.
      if (mAlbum.isFirstCoverFlipped || mAlbum.isFirstCoverFlipping)
        drawSpine(gl);

      // Depth testing is off, so later draws paint over earlier ones. This branch covers a closed
      // album or a first cover in motion: back cover, then pages, then the first cover on top. The
      // condition reduces to isFirstCoverFlipping or not isFirstCoverFlipped.
      if (mAlbum.isFirstCoverFlipping || (!mAlbum.isFirstCoverFlipping && !mAlbum.isFirstCoverFlipped)) {
        drawSecondCover(gl);
        drawPhotos(gl);
        drawFirstCover(gl);

      } else {
        // The first cover is open and the second is at rest, so the pages are painted last, over
        // both covers.
        if (!mAlbum.isSecondCoverFlipped && (!mAlbum.isSecondCoverFlipping)) {
          drawFirstCover(gl);
          drawSecondCover(gl);
          drawPhotos(gl);

        } else {
          // The second cover is turning or turned, so it is painted after the pages to lie over
          // them.
          drawFirstCover(gl);
          drawPhotos(gl);
          drawSecondCover(gl);
        }
      }
    }
  }

  @Override
  public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
    // The view rectangle spans y from 1 down to -1 and x from -ratio to ratio. Example: 1080 ×
    // 1920 gives ratio 0.5625, so x runs from -0.5625 to 0.5625. Because top is above bottom,
    // height() is -2.
    gl.glViewport(0, 0, width, height);
    mViewportWidth = width;
    mViewportHeight = height;

    /* Set view rectangle. */
    float ratio = (float) width / height;
    mViewRect.top = 1.0f;
    mViewRect.bottom = -1.0f;
    mViewRect.left = -ratio;
    mViewRect.right = ratio;
    // Must follow the view rectangle update. It does nothing after the first layout on this
    // surface.
    updatePageRects(gl);

    // Setup projection.
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    GLU.gluPerspective(gl, 20f, ratio, 0.1f, 100.0f);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();

  }

  /** Called when the OpenGL surface is created or recreated. */
  @Override
  public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // A new GL context drops earlier textures, so the surfaces are reset and mInitialized is
    // cleared to let the next onSurfaceChanged rebuild layout and textures. The action bar
    // rectangle is cleared, which stops drawing until it is set again.
    mInitialized = false;
    mActionbarRect = null;
    mLeftPageRect.setEmpty();
    mRightPageRect.setEmpty();
    mViewRect.setEmpty();
    mFirstCover.reset(gl);
    mSecondCover.reset(gl);
    mAlbumSpine.reset(gl);

    gl.glEnable(GL10.GL_LINE_SMOOTH);
    // With depth testing off, visibility depends only on the draw order in onDrawFrame.
    gl.glDisable(GL10.GL_DEPTH_TEST);
    gl.glShadeModel(GL10.GL_SMOOTH);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
    gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);


    // Posted through the Handler, so the observer runs after this callback returns and on another
    // thread.
    mObserver.onSurfaceCreated();
  }

  /**
   * Move selected cover
   * @param touchPos Position by touch.
   * @param cover If first then move to the first cover, if second cover then move to second cover.
   * @return The angle of the cover movement
   */
  public float moveCover(PointF touchPos, Cover cover) {
    // Returns 0 only if neither case matches, which cannot happen because Cover has only two
    // constants.
    float angle = 0.0f;

    switch (cover) {
      case FIRST:
        // Either cover moving clears the album's second-cover-flipped flag.
        mAlbum.isSecondCoverFlipped = false;

        angle = mFirstCover.moveCover(touchPos);
        // The shift grows linearly with the angle. Example: spine width 0.05 and angle 90 give
        // 0.05 × 90 / 180 = 0.025.
        txFromFistCover = mAlbumSpine.proxy_width()*angle/180.0F;
        // Calculate shadow rotating of the first cover
        float alpha = (Math.abs(angle + 90) / 90.0F);
        // Alpha is |angle + 90| / 90: 0 at -90 degrees and 1 at 0 or -180. Angles outside that
        // range give values above 1.
        mFirstCover.setShadowsAlpha(alpha);

        break;

      case SECOND:
        mAlbum.isSecondCoverFlipped = false;

        angle = mSecondCover.moveCover(touchPos);
        txFromSecondCover = mAlbumSpine.proxy_width()*angle/180.0F;
        // Calculate shadow rotating of the second cover
        float beta = (Math.abs(angle + 90) / 90.0F);
        mSecondCover.setShadowsAlpha(beta);
        break;
    }
    return angle;
  }

  /**
   * Removes a CurlMesh object.
   *
   * @param mesh The mesh to be removed.
   *
   */
  public synchronized void removeCurlMesh(CurlMesh mesh) {
    while (mCurlMeshes.remove(mesh));
  }

  /**
   * Translate touch position to view coordinates
   * @param pt PointF of touch position, changed in place
   *
   * i.e. change screen coordinates to world coordinates
   */
  public void translate(PointF pt) {
    // Maps 0..viewportWidth onto left..right. Example: width 1080 and ratio 0.5625 give -0.5625 +
    // (1.125 / 1080) × 540 = 0 for the middle pixel. Requires onSurfaceChanged to have run, or the
    // divisions are by zero.
    pt.x = mViewRect.left + Math.abs(mViewRect.width() / mViewportWidth) * pt.x;
    // Screen y grows downward, so it is flipped. abs is needed because the view height is
    // negative. Example: pt.y = 0 on 1920 px gives -1 + (2 / 1920) × 1920 = 1, the top edge.
    pt.y = mViewRect.bottom + Math.abs(mViewRect.height() / mViewportHeight) * (mViewportHeight - pt.y);
  }

  /**
   * Updates page bounds with the size of <code>mViewRect.</code>
   */
  private void updatePageRects(GL10 gl) {
    // Skips layout until the view has a size, and after it has already been done on this surface.
    if (mViewRect.width() == 0 || mViewRect.height() == 0 || mInitialized) return;

    RectF albumRect = new RectF(mViewRect);
    // The album is half the view width, with a height of 0.983 times that. Example ratio 0.5625:
    // width 0.5625, height about 0.553.
    float albumWidth = Math.abs(albumRect.width())/2;
    float albumHeight = albumWidth*0.983F;

    // Centres the album vertically, with the top at +height/2 and the bottom at -height/2.
    albumRect.top = albumHeight-(albumHeight/2);
    albumRect.bottom = -(albumHeight-(albumHeight/2));

    float spineWidth = (albumWidth*0.05F);

    // The right half runs from the centre line x = 0 to albumWidth; the offset mirrors it to the
    // left of centre.
    RectF childSurface = new RectF(0.0F, albumRect.top, albumWidth, albumRect.bottom);
    RectF parentSurface = new RectF(childSurface);
    parentSurface.offset(-(childSurface.width()), 0.0F);

    // The scale factor is a string resource parsed as a float, so a non-numeric value throws
    // NumberFormatException. Since height() is negative here, subtracting from top and adding to
    // bottom still grows the rectangle both ways.
    final float uniform_scale_factor = Float.parseFloat(mContext.getResources().getString(R.string.cover_scale_factor));
    RectF parentShadows = new RectF(parentSurface);
    parentShadows.left -= parentSurface.width()*uniform_scale_factor;
    parentShadows.right += parentSurface.width()*uniform_scale_factor;
    parentShadows.top -= parentSurface.height()*uniform_scale_factor;
    parentShadows.bottom += parentSurface.height()*uniform_scale_factor;

    RectF childShadows = new RectF(childSurface);
    childShadows.left -= childSurface.width()*uniform_scale_factor;
    childShadows.right += childSurface.width()*uniform_scale_factor;
    childShadows.top -= childSurface.height()*uniform_scale_factor;
    childShadows.bottom += childSurface.height()*uniform_scale_factor;

    // Each cover's geometry uses the enlarged rectangle, the same one its shadows use.
    mFirstCover.setBounds(parentShadows);
    mFirstCover.setShadowsBounds(parentShadows);

    mSecondCover.setBounds(childShadows);
    mSecondCover.setShadowsBounds(childShadows);

    /* Set page rectangles. */
    mRightPageRect.set(childSurface);
    // The height is negative, so these steps move top down and bottom up. The right page is thus
    // trimmed inside the back cover by 2 and 2.3 percent vertically and by 2.3 percent on its
    // right side.
    mRightPageRect.top += (mRightPageRect.height()*0.02F);
    mRightPageRect.bottom -= (mRightPageRect.height()*0.023F);
    mRightPageRect.right -= (mRightPageRect.width()*0.023F);
    // The left page has the same size and ends where the right page begins.
    mLeftPageRect.set(mRightPageRect);
    mLeftPageRect.right = mRightPageRect.left;
    mLeftPageRect.left = (mRightPageRect.left -mRightPageRect.width());

    // Spine bounds
    RectF spineSurface = new RectF();

    // The spine takes the back cover's enlarged vertical span, scaled by two string resources, and
    // runs from x = 0 to spineWidth.
    final float spine_scale_bottom = Float.parseFloat(mContext.getResources().getString(R.string.spine_scale_bottom));
    final float spine_scale_top = Float.parseFloat(mContext.getResources().getString(R.string.spine_scale_top));
    spineSurface.set(childShadows);
    spineSurface.left = 0.0f;  spineSurface.right = spineWidth;
    spineSurface.top *= spine_scale_top;
    spineSurface.bottom *= spine_scale_bottom;
    mAlbumSpine.setBounds(spineSurface);

    // Converts the page size from view units to pixels. Example 1080 × 1920: page width 0.5625 ×
    // 0.977 ≈ 0.5496 times 960 gives 527, and height about 0.529 times 960 gives 508.
    int bmpWidth = (int)Math.abs(mRightPageRect.width() * ((float)mViewportWidth/mViewRect.width()));
    int bmpHeight = (int)Math.abs(mRightPageRect.height() * ((float)mViewportHeight/mViewRect.height()));
    mObserver.onPageSizeChanged(bmpWidth, bmpHeight);

    // inJustDecodeBounds fills only outWidth and outHeight without loading pixels. The two option
    // objects are reused, so each later decode overwrites the sizes read here.
    BitmapFactory.Options dimensions = new BitmapFactory.Options();
    dimensions.inJustDecodeBounds = true;
    BitmapFactory.Options dimensions2 = new BitmapFactory.Options();
    dimensions2.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_front_shadow,dimensions);
    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_front_inside_shadow,dimensions2);

    int cover_front_shadow_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_offset_x);
    int cover_front_shadow_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_offset_y);
    int cover_front_shadow_width = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_width);
    int cover_front_shadow_height = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_height);

    // Pixel offsets and sizes divided by the image size give 0..1 texture coordinates. Example:
    // offset 10 in a 200 px image gives 0.05.
    float cover_shadow_start_u = (float) cover_front_shadow_offset_x / dimensions.outWidth;
    float cover_shadow_start_v = (float) cover_front_shadow_offset_y / dimensions.outHeight;

    float cover_shadow_end_u = (float)(cover_front_shadow_width + cover_front_shadow_offset_x)/dimensions.outWidth;
    float  cover_shadow_end_v = (float) (cover_front_shadow_height + cover_front_shadow_offset_y) /dimensions.outHeight;

    // Eight (u, v) corners, four per face. The second four have u swapped, mirroring that face
    // horizontally.
    float[] cover_front_shadow_new_uv = {
            cover_shadow_start_u, cover_shadow_end_v,
            cover_shadow_end_u, cover_shadow_end_v,
            cover_shadow_start_u, cover_shadow_start_v,
            cover_shadow_end_u,cover_shadow_start_v,
            cover_shadow_end_u, cover_shadow_end_v,
            cover_shadow_start_u, cover_shadow_end_v,
            cover_shadow_end_u, cover_shadow_start_v,
            cover_shadow_start_u, cover_shadow_start_v, };

    //Inside shadow
    int cover_front_inside_shadow_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_offset_x);
    int cover_front_inside_shadow_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_offset_y);
    int cover_front_inside_shadow_width = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_width);
    int cover_front_inside_shadow_height = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_height);

    float start_inside_shadow_u = (float) cover_front_inside_shadow_offset_x / dimensions2.outWidth;
    float start_inside_shadow_v = (float) cover_front_inside_shadow_offset_y / dimensions2.outHeight;

    float end_inside_shadow_u = (float)(cover_front_inside_shadow_width + cover_front_inside_shadow_offset_x)/dimensions2.outWidth;
    float  end_inside_shadow_v = (float) (cover_front_inside_shadow_height + cover_front_inside_shadow_offset_y) /dimensions2.outHeight;

    float[] cover_front_inside_shadow_uv = {
            start_inside_shadow_u, end_inside_shadow_v,
            end_inside_shadow_u, end_inside_shadow_v,
            start_inside_shadow_u, start_inside_shadow_v,
            end_inside_shadow_u,start_inside_shadow_v,
            end_inside_shadow_u, end_inside_shadow_v,
            start_inside_shadow_u, end_inside_shadow_v,
            end_inside_shadow_u, start_inside_shadow_v,
            start_inside_shadow_u, start_inside_shadow_v, };

    // UVs and bitmaps are both passed in inside-then-outer order, so each array pairs with the
    // bitmap in the same position.
    mFirstCover.setShadowUVS(cover_front_inside_shadow_uv,cover_front_shadow_new_uv);
    // Each DeferredBitmap reads its drawable only when get is called, not here.
    mFirstCover.setShadowsBitmap(gl, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_front_inside_shadow);
        return bd.getBitmap();
      }
    }, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_front_shadow);
        return bd.getBitmap();
      }
    });

    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_front,dimensions);
    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_front_inside,dimensions2);

    int cover_front_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_offset_x);
    int cover_front_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_offset_y);
    int cover_front_width = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_width);
    int cover_front_height = (int) mContext.getResources().getDimension(R.dimen.cover_front_shadow_height);

    float cover_start_u = (float) cover_front_offset_x /dimensions.outWidth;
    float cover_start_v = (float) cover_front_offset_y / dimensions.outHeight;

    float cover_end_u = (float)(cover_front_width + cover_front_offset_x)/dimensions.outWidth;
    float cover_end_v = (float) (cover_front_height + cover_front_offset_y) /dimensions.outHeight;

    float[] cover_front_new_uv = {
            cover_start_u, cover_end_v,
            cover_end_u, cover_end_v,
            cover_start_u, cover_start_v,
            cover_end_u,cover_start_v,
            cover_end_u, cover_end_v,
            cover_start_u, cover_end_v,
            cover_end_u, cover_start_v,
            cover_start_u, cover_start_v, };

    int cover_front_inside_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_offset_x);
    int cover_front_inside_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_offset_y);
    int cover_front_inside_width = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_width);
    int cover_front_inside_height = (int) mContext.getResources().getDimension(R.dimen.cover_front_inside_shadow_height);

    float cover_front_inside_start_u = (float) cover_front_inside_offset_x / dimensions2.outWidth;
    float cover_front_inside_start_v = (float) cover_front_inside_offset_y / dimensions2.outHeight;

    float cover_front_inside_end_u = (float)(cover_front_inside_width + cover_front_inside_offset_x)/dimensions2.outWidth;
    float  cover_front_inside_end_v = (float) (cover_front_inside_height + cover_front_inside_offset_y) /dimensions2.outHeight;

    float[] cover_front_inside_new_uv = {
            cover_front_inside_start_u, cover_front_inside_end_v,
            cover_front_inside_end_u, cover_front_inside_end_v,
            cover_front_inside_start_u, cover_front_inside_start_v,
            cover_front_inside_end_u,cover_front_inside_start_v,
            cover_front_inside_end_u, cover_front_inside_end_v,
            cover_front_inside_start_u, cover_front_inside_end_v,
            cover_front_inside_end_u, cover_front_inside_start_v,
            cover_front_inside_start_u, cover_front_inside_start_v, };

    mFirstCover.setUVS(cover_front_inside_new_uv,cover_front_new_uv);
    mFirstCover.setBitmaps(gl, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_front_inside);
        return bd.getBitmap();
      }
    }, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_front);
        return bd.getBitmap();
      }
    });

    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_back,dimensions);
    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_back_inside,dimensions2);

    int cover_back_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_offset_x);
    int cover_back_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_offset_y);
    int cover_back_width = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_width);
    int cover_back_height = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_height);

    float start_back_u = (float) cover_back_offset_x / dimensions.outWidth;
    float start_back_v = (float) cover_back_offset_y / dimensions.outHeight;

    float end_back_u = (float)(cover_back_width + cover_back_offset_x)/dimensions.outWidth;
    float  end_back_v = (float) (cover_back_height + cover_back_offset_y) /dimensions.outHeight;

    float[] new_back_uv = {
            start_back_u, end_back_v,
            end_back_u, end_back_v,
            start_back_u, start_back_v,
            end_back_u,start_back_v,
            end_back_u, end_back_v,
            start_back_u, end_back_v,
            end_back_u, start_back_v,
            start_back_u, start_back_v, };

    // getDimensionPixelOffset truncates to an integer, and getDimensionPixelSize rounds and
    // returns at least 1 for a non-zero size. These four values can therefore differ slightly from
    // the plain casts used elsewhere.
    int back_offset_x = mContext.getResources().getDimensionPixelOffset(R.dimen.cover_back_inside_shadow_offset_x);
    int back_offset_y = mContext.getResources().getDimensionPixelOffset(R.dimen.cover_back_inside_shadow_offset_y);
    int back_width = mContext.getResources().getDimensionPixelSize(R.dimen.cover_back_inside_shadow_width);
    int back_height = mContext.getResources().getDimensionPixelSize(R.dimen.cover_back_inside_shadow_height);

    float start_back_inside_u = (float) back_offset_x / dimensions2.outWidth;
    float start_back_inside_v = (float) back_offset_y / dimensions2.outHeight;

    float end_back_inside_u = (float)(back_width + back_offset_x)/dimensions2.outWidth;
    float  end_back_inside_v = (float) (back_height + back_offset_y) /dimensions2.outHeight;

    float[] new_back_inside_uv = {
            start_back_inside_u, end_back_inside_v,
            end_back_inside_u, end_back_inside_v,
            start_back_inside_u, start_back_inside_v,
            end_back_inside_u,start_back_inside_v,
            end_back_inside_u, end_back_inside_v,
            start_back_inside_u, end_back_inside_v,
            end_back_inside_u, start_back_inside_v,
            start_back_inside_u, start_back_inside_v, };

    mSecondCover.setUVS(new_back_inside_uv,new_back_uv);
    mSecondCover.setBitmaps(gl, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_back_inside);
        return bd.getBitmap();
      }
    }, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_back);
        return bd.getBitmap();
      }
    });

    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_back_shadow,dimensions);
    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_back_inside_shadow,dimensions2);

    int cover_back_shadow_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_offset_x);
    int cover_back_shadow_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_offset_y);
    int cover_back_shadow_width = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_width);
    int cover_back_shadow_height = (int) mContext.getResources().getDimension(R.dimen.cover_back_shadow_height);

    float start_back_shadow_u = (float) cover_back_shadow_offset_x / dimensions.outWidth;
    float start_back_shadow_v = (float) cover_back_shadow_offset_y / dimensions.outHeight;

    float end_back_shadow_u = (float)(cover_back_shadow_width + cover_back_shadow_offset_x)/dimensions.outWidth;
    float  end_back_shadow_v = (float) (cover_back_shadow_height + cover_back_shadow_offset_y) /dimensions.outHeight;

    float[] new_back_shadow_uv = {
            start_back_shadow_u, end_back_shadow_v,
            end_back_shadow_u, end_back_shadow_v,
            start_back_shadow_u, start_back_shadow_v,
            end_back_shadow_u,start_back_shadow_v,
            end_back_shadow_u, end_back_shadow_v,
            start_back_shadow_u, end_back_shadow_v,
            end_back_shadow_u, start_back_shadow_v,
            start_back_shadow_u, start_back_shadow_v, };

    int cover_back_inside_shadow_offset_x = (int) mContext.getResources().getDimension(R.dimen.cover_back_inside_shadow_offset_x);
    int cover_back_inside_shadow_offset_y = (int) mContext.getResources().getDimension(R.dimen.cover_back_inside_shadow_offset_y);
    int cover_back_inside_shadow_width = (int) mContext.getResources().getDimension(R.dimen.cover_back_inside_shadow_width);
    int cover_back_inside_shadow_height = (int) mContext.getResources().getDimension(R.dimen.cover_back_inside_shadow_height);

    float start_back_inside_shadow_u = (float) cover_back_inside_shadow_offset_x / dimensions2.outWidth;
    float start_back_inside_shadow_v = (float) cover_back_inside_shadow_offset_y / dimensions2.outHeight;

    float end_back_inside_shadow_u = (float)(cover_back_inside_shadow_width + cover_back_inside_shadow_offset_x)/dimensions2.outWidth;
    float  end_back_inside_shadow_v = (float) (cover_back_inside_shadow_height + cover_back_inside_shadow_offset_y) /dimensions2.outHeight;

    float[] new_back_inside_shadow_uv = {
            start_back_inside_shadow_u, end_back_inside_shadow_v,
            end_back_inside_shadow_u, end_back_inside_shadow_v,
            start_back_inside_shadow_u, start_back_inside_shadow_v,
            end_back_inside_shadow_u,start_back_inside_shadow_v,
            end_back_inside_shadow_u, end_back_inside_shadow_v,
            start_back_inside_shadow_u, end_back_inside_shadow_v,
            end_back_inside_shadow_u, start_back_inside_shadow_v,
            start_back_inside_shadow_u, start_back_inside_shadow_v, };

    mSecondCover.setShadowUVS(new_back_inside_shadow_uv,new_back_shadow_uv);
    mSecondCover.setShadowsBitmap(gl, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_back_inside_shadow);
        return bd.getBitmap();
      }
    }, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.cover_back_shadow);
        return bd.getBitmap();
      }
    });

    // The spine has only one texture; its second supplier returns null.
    mAlbumSpine.setBitmaps(gl, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.gl_binding);
        return bd.getBitmap();
      }
    }, new DeferredBitmap() {
      @Override
      public Bitmap get() {
        return null;
      }
    });

    // Marks layout done, so further onSurfaceChanged calls on this surface skip updatePageRects.
    mInitialized = true;
  }

  /**
   * Setup action bar rect, centered around the origin
   * @param actionbarRect Bounds of the action bar
   * @return false if the viewport size is not known yet
   */
  public boolean setActionBarRect(Rect actionbarRect){
    // Fails only while both viewport sizes are still zero, that is, before the first
    // onSurfaceChanged.
    if(mViewportHeight == 0 && mViewportWidth == 0)
      return false;
    mActionbarRect = new RectF(actionbarRect);
    // Re-centres the rectangle on the origin with top positive, which leaves height() negative for
    // getOffset.
    mActionbarRect.set(-actionbarRect.width()/2.0f,actionbarRect.height()/2.0f,actionbarRect.width()/2.0f,-actionbarRect.height()/2.0f);
    return true;
  }

  /** Handler that forwards renderer events to the observer. */
  private static class EventQueue extends Handler implements Observer {
    final Observer mObserver;
    /**
     * Message codes matched in handleMessage.
     */
    protected static final int FRAME = 0;
    protected static final int SIZE  = 1;
    protected static final int CREATE  = 2;

    public EventQueue(Observer observer) {
      mObserver = observer;
    }

    @Override
    public void onDrawFrame() {
      sendMessage(obtainMessage(FRAME));
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
      // Width and height travel in arg1 and arg2, so no object is attached to the message.
      sendMessage(obtainMessage(SIZE, width, height));
    }

    @Override
    public void onSurfaceCreated() {
      sendMessage(obtainMessage(CREATE));
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case FRAME:
          mObserver.onDrawFrame();
          break;
        case SIZE:
          mObserver.onPageSizeChanged(msg.arg1, msg.arg2);
          break;
        case CREATE:
          mObserver.onSurfaceCreated();
          break;
        default:
          // Codes other than the three above fall through to Handler's default handling.
          super.handleMessage(msg);
      }

    }
  }
}
