/*
 * Hosts an OpenGL surface that draws a two-page album and turns touch gestures into front or back
 * cover flips and page curls. onTouch converts each pointer into renderer coordinates, decides
 * whether a cover flip or a left or right curl starts, and on release sets up an animation from
 * mAnimationSource to mAnimationTarget. The renderer calls back into onDrawFrame each frame, which
 * eases the pointer toward the target, moves the cover or curl, and at the end swaps the three
 * CurlMesh objects and steps mCurrentIndex. updatePages maps mCurrentIndex and mCurlState to page
 * indices and asks the PageProvider to fill each mesh's texture. Rendering is on demand: state
 * changes call requestRender, which does nothing until a provider is set and the renderer has
 * reported a page size.
 */
package com.pellavan.mosaic.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;

import com.pellavan.mosaic.preview.AlbumRenderer.Cover;

/**
 * Album view showing the covers and pages of a book.
 * <p/>
 * The class provides methods for flipping the covers and curling the pages (in horizontal orientation).
 * <p/>
 * External bitmap providers can be utilized by implementing the PageProvider interface.
 */
public class AlbumView extends GLSurfaceView implements View.OnTouchListener, AlbumRenderer.Observer {

    /** Set curl to left */
    private static final int SET_CURL_TO_LEFT = 1;

    /** Set curl to right */
    private static final int SET_CURL_TO_RIGHT = 2;

    /** Current renderer instance */
    private AlbumRenderer mRenderer;

    /**
     * VelocityTracker returns current velocity of dragging the page
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * Keep the last velocity of page dragging
     */
    private float last_velocity_x = 0.0f;

    /** Flag for allowing last page curl. */
    private boolean mAllowLastPageCurl = true;


    /** Is an animation running */
    private boolean mAnimate = false;
    /**
     * Length of the current animation in milliseconds; onTouch sets 125 for taps and flings and
     * 300 for slow releases, and cover flips reuse whatever value was set last.
     */
    private long mAnimationDurationTime = 300;
    private long mAnimationStartTime;
    /**
     * Start and end points of the animated pointer, in renderer coordinates; onDrawFrame
     * interpolates between them.
     */
    private final PointF mAnimationSource = new PointF();
    private final PointF mAnimationTarget = new PointF();

    private PageProvider mPageProvider;
    private SizeChangedObserver mSizeChangedObserver;

    /** Direction of the page curl. */
    private final PointF mCurlDir = new PointF();

    /** Curl position. */
    private final PointF mCurlPos = new PointF();

    /** Page curl state. */
    private AlbumRenderer.CurlState mCurlState = AlbumRenderer.CurlState.NONE;

    /** Current index to bitmap */
    private int mCurrentIndex = 0;

    /**
     * Anchor of the current curl: the press point with x snapped to the outer edge of the page
     * being curled; the curl direction is measured from here.
     */
    private final PointF mDragStartPos = new PointF();
    /**
     * Press position in raw view pixels; (0,0) means no accepted press is active.
     */
    private final PointF mFirstEventPos = new PointF();

    /**
     * Page texture size reported by the renderer; -1 until onPageSizeChanged, which keeps
     * updatePages and requestRender inactive.
     */
    private int mPageBitmapHeight = -1;
    private int mPageBitmapWidth = -1;

    /**
     * Latest pointer in renderer coordinates after mRenderer.translate; onDrawFrame overwrites it
     * with the animated position.
     */
    private final PointF mPointerPos = new PointF();

    /** Page meshes. */
    private CurlMesh mPageLeft;
    /**
     * mPageLeft, mPageRight and mPageCurl are swapped between roles, so a given CurlMesh object
     * may serve any side over time.
     */
    private CurlMesh mPageRight;
    private CurlMesh mPageCurl;

    /**
     * When false, the left page mesh is kept out of the renderer at every point that would
     * otherwise add it.
     */
    private boolean mRenderLeftPage = true;


    /**
     * Last cover angle returned by the renderer, in degrees; compared against new angles to detect
     * arrival at 0 or ±180.
     */
    private float mAngle = 0.0f;


    /**
     * Cover most recently moved; onDrawFrame uses it to decide which cover's flags to finalise.
     */
    private Cover mCurrCover = Cover.FIRST;

    /**
     * Flipped means the cover has completed its turn, flipping means a drag or animation is moving
     * it; onTouch allows page curls only when the front cover is flipped and the back cover is
     * not.
     */
    protected boolean isFirstCoverFlipped = false;

    protected boolean isFirstCoverFlipping = false;
    public boolean isSecondCoverFlipped = false;
    public boolean isSecondCoverFlipping = false;

    private AlbumActivityListener albumActivityListener;
    /**
     * Last action bar rect, kept so it can be sent to the renderer again when the surface is
     * recreated.
     */
    Rect mActionbar;
    /**
     * True from a press until the finger travels more than 0.05 inch or the gesture is cancelled.
     */
    private boolean mPossibleTapGesture = true;

    /**
     * Receives cover open and close and page-turn callbacks from moveCover and startCurl; when
     * null those notifications are skipped.
     */
    public void setAlbumActivityListener(AlbumActivityListener albumActivityListener) {
        this.albumActivityListener = albumActivityListener;
    }

    /**
     * AlbumView class constructor.
     *
     * @param context
     *            Current context.
     */
    public AlbumView(Context context) {
        // Runs the shared GL and mesh setup, then clears the flag that would skip drawing for this
        // view.
        super(context);
        init(context);
        setWillNotDraw(false);
    }

    /**
     * AlbumView class constructor.
     *
     * @param context
     *            Current context.
     * @param attrs
     *            Attributes.
     */
    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Observer for size changes
     */
    public interface SizeChangedObserver {

        /**
         * Called with the view size from onSizeChanged and with the page bitmap size from
         * onPageSizeChanged.
         */
        public void onSizeChanged(int w, int h);
    }

    /**
     * Page provider interface. Page provider will provide bitmaps used in the
     * album view.
     */
    public interface PageProvider {
        /**
         * Returns amount of pages.
         *
         * @return Amount of pages.
         */
        int getPageCount();

        /**
         * Updates given CurlPage with new page contents.
         *
         * @param page
         *            CurlPage to be updated.
         * @param width
         *            Width of the texture in pixels.
         * @param height
         *            Height of the texture in pixels.
         * @param index
         *            Index of the requested bitmap.
         */
        void updatePage(CurlPage page, int width, int height, int index);

        /**
         * Called by shuffleCover before all page textures are rebuilt.
         */
        void shuffleCover();

        /**
         * Called by changePageColor with the new color before all page textures are rebuilt.
         */
        void changePageColor(int color);
    }

    /**
     * Sets the current page index and optionally closes the album.
     *
     * @param index
     *            New page index.
     * @param isUserCall
     *            Whether the album is to be closed.
     */
    public void setCurrentIndex(int index, boolean isUserCall) {
        // Clamps the index to the provider's range: with last-page curl allowed it may equal the
        // page count, one past the last page, otherwise it stops at the last page; e.g. with 10
        // pages, 15 becomes 10 or 9. A missing provider or a negative index resets it to 0.
        if (mPageProvider != null && index >= 0) {
            // without last page curl the index stays below the page count
            if (mAllowLastPageCurl) {
                mCurrentIndex = Math.min(index, mPageProvider.getPageCount());
            }
            else {
                mCurrentIndex = Math.min(index, mPageProvider.getPageCount() - 1);
            }
        }
        else {
            mCurrentIndex = 0;
        }
        // A user call closes the album in the renderer and clears all four cover flags, so the
        // next touch starts again from the closed front cover.
        if (isUserCall) {
            mRenderer.closeAlbum();
            isFirstCoverFlipped = false;
            isFirstCoverFlipping = false;
            isSecondCoverFlipped = false;
            isSecondCoverFlipping = false;
        }
        // Textures are rebuilt for the new index before a frame is requested.
        updatePages();
        requestRender();
    }

    /**
     * Sets page provider implementation.
     *
     * @param pageProvider
     *            Page provider.
     */
    public void setPageProvider(PageProvider pageProvider) {
        // Restarting at index 0 keeps the index within the new provider's page count.
        mPageProvider = pageProvider;
        mCurrentIndex = 0;
        updatePages();
        requestRender();
    }

    /**
     * Sets SizeChangedObserver implementation.
     *
     * @param observer
     *            SizeChangedObserver implementation.
     */
    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    /**
     * AlbumView constructor.
     *
     * @param context
     *            Context.
     * @param attrs
     *            Attribute set.
     * @param defStyle
     *            Default style.
     */
    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Configures the GL surface and builds the renderer and the three page meshes; every
     * constructor path runs it once before any touch or render callback.
     */
    private void init(Context context) {
        // Requests 8 bits each for red, green, blue and alpha with no depth or stencil buffer; the
        // alpha channel, the translucent holder format and the top Z order together let the area
        // around the pages stay see-through.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT); // Needed for transparent background
        // The renderer receives this view, which also serves as its Observer for the frame,
        // page-size and surface callbacks below.
        mRenderer = new AlbumRenderer(this, this, context);
        setRenderer(mRenderer);
        // Frames are drawn only after requestRender, so every state change below must request one.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setOnTouchListener(this);

        // Three meshes rotate between the left, right and curl roles; startCurl and onDrawFrame
        // swap the references instead of allocating new meshes.
        mPageLeft = new CurlMesh(10);
        mPageRight = new CurlMesh(10);
        mPageCurl = new CurlMesh(10);
    }

    /**
     * Advances a running cover or curl animation by one frame. The pointer is eased from
     * mAnimationSource toward mAnimationTarget; moveCover and setCurlPos each request another
     * frame, which keeps on-demand rendering going until the duration has elapsed.
     */
    @Override
    public void onDrawFrame() {

        if (mAnimate) {
            long currentTime = System.currentTimeMillis();

            mPointerPos.set(mAnimationSource);
            // Elapsed milliseconds, clamped at zero in case the clock reads earlier than the start
            // time.
            float progress = currentTime - mAnimationStartTime;

            if (progress < 0)
                progress = 0;

            // t runs from 1 at the start to 0 at the duration, and the next line maps it to a
            // progress factor of 1 - t³(3 - 2t). Halfway through a 300 ms animation t = 0.5 gives
            // 0.125 × 2 = 0.25, so the pointer has covered 0.75 of the distance.
            float t = 1.0f - (progress / mAnimationDurationTime);
            t = 1 - t * t * t * (3 - 2 * t);
            mPointerPos.x += (mAnimationTarget.x - mAnimationSource.x) * t;
            mPointerPos.y += (mAnimationTarget.y - mAnimationSource.y) * t;

            // A flipping cover takes priority over a page curl; both read the freshly interpolated
            // mPointerPos.
            if (isFirstCoverFlipping)
                moveCover(Cover.FIRST);
            else if (isSecondCoverFlipping)
                moveCover(Cover.SECOND);
            else
                updateCurlPos(mPointerPos);

            if (currentTime >= (mAnimationStartTime + mAnimationDurationTime)) {
                if (isFirstCoverFlipping || isSecondCoverFlipping) {
                    // Flags are finalised only when the renderer reports exactly 0 degrees (not
                    // flipped) or ±180 (flipped) for the cover in mCurrCover; any other angle
                    // leaves its flipping flag set.
                    if (0 == Math.abs(mAngle)) {
                        if (Cover.FIRST == mCurrCover) {
                            isFirstCoverFlipped = false;
                            isFirstCoverFlipping = false;
                        }
                        else {
                            isSecondCoverFlipped = false;
                            isSecondCoverFlipping = false;
                        }
                    }
                    else if (180 == Math.abs(mAngle)) {
                        if (Cover.FIRST == mCurrCover) {
                            isFirstCoverFlipped = true;
                            isFirstCoverFlipping = false;
                        }
                        else {
                            isSecondCoverFlipped = true;
                            isSecondCoverFlipping = false;
                        }
                    }
                    // Cover animations end here without touching the meshes or the page index.
                    mAnimate = false;
                    dispatchAnimationEnd();
                    return;
                }
                // The finished page now rests on the right: the curl mesh becomes the right page,
                // and the old right mesh becomes the spare curl mesh and is removed from the
                // renderer. Only a curl that began on the left moves the index back; a right curl
                // that falls back leaves it unchanged.
                if (mAnimationTargetEvent == AlbumView.SET_CURL_TO_RIGHT) {
                    // Switch curled page to right
                    mPageCurl.isMeshFlipped = false;
                    CurlMesh right = mPageCurl;
                    CurlMesh curl = mPageRight;
                    right.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));
                    right.reset();
                    mRenderer.removeCurlMesh(curl);
                    mPageCurl = curl;
                    mPageRight = right;
                    // If we were curling left page update current index
                    if (mCurlState == AlbumRenderer.CurlState.LEFT)
                        mCurrentIndex--;
                }
                else if (mAnimationTargetEvent == AlbumView.SET_CURL_TO_LEFT) {
                    // Switch curled page to left
                    mPageCurl.isMeshFlipped = true;
                    // Mirror of the right case: the curl mesh becomes the flipped left page, and
                    // with mRenderLeftPage off it is taken out of the renderer again. Only a curl
                    // that began on the right advances the index.
                    CurlMesh left = mPageCurl;
                    CurlMesh curl = mPageLeft;
                    left.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT));
                    left.reset();
                    mRenderer.removeCurlMesh(curl);
                    if (!mRenderLeftPage) {
                        mRenderer.removeCurlMesh(left);
                    }
                    mPageCurl = curl;
                    mPageLeft = left;
                    // If we were curling right page update current index
                    if (mCurlState == AlbumRenderer.CurlState.RIGHT)
                        mCurrentIndex++;
                }

                // Resetting the state lets updatePages and onTouch treat the spread as at rest
                // again.
                mCurlState = AlbumRenderer.CurlState.NONE;
                mAnimate = false;
                dispatchAnimationEnd();
                requestRender();
            }
        }
    }

    /** Called from renderer once surface (page bitmap) size has changed. */
    @Override
    public void onPageSizeChanged(int width, int height) {
        // Stores the page texture size reported by the renderer; until this arrives both values
        // are -1 and updatePages and requestRender do nothing, so this is the first point where
        // textures get filled.
        mPageBitmapWidth = width;
        mPageBitmapHeight = height;
        updatePages();
        requestRender();

        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(width, height);
        }
    }

    /**
     * The size observer gets the view's own pixel size here, whereas onPageSizeChanged passes it
     * the page bitmap size.
     */
    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        updatePages();
        requestRender();

        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
    }

    /**
     * On a new GL surface the meshes' textures are reset and the stored action bar rect is sent to
     * the renderer again.
     */
    @Override
    public void onSurfaceCreated() {
        mPageLeft.resetTexture();
        mPageRight.resetTexture();
        mPageCurl.resetTexture();
        setActionBarSize(mActionbar);
    }

    /**
     * Turns touch events into cover flips and page curls. Events are ignored during an animation
     * and without a provider; the pointer is converted into renderer coordinates and compared
     * against the page rects shifted by the renderer's offset.
     */
    @Override
    public boolean onTouch(View view, MotionEvent me) {
        if (mAnimate || mPageProvider == null) {
            // Nothing to do while animating or without a page provider
            return false;
        }

        // Only the first pointer drives gestures; events for secondary pointers are rejected.
        if (me.getActionIndex() > 0) {
            return false;
        }

        // mAnimate is already false at this point, so this reports a start while a cover flip or
        // curl is in progress and an end otherwise.
        if (mAnimate || isFirstCoverFlipping || isSecondCoverFlipping || mCurlState != AlbumRenderer.CurlState.NONE) {
            dispatchAnimationStart();
        }
        else {
            dispatchAnimationEnd();
        }

        // Page rects are shifted vertically by the renderer's tilt offset so hit tests match where
        // the pages are drawn.
        RectF leftPageRect = mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT);
        RectF rightPageRect = mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT);

        float tiltedOffset = mRenderer.getOffset();
        leftPageRect.top += tiltedOffset;
        leftPageRect.bottom += tiltedOffset;
        rightPageRect.top += tiltedOffset;
        rightPageRect.bottom += tiltedOffset;

        RectF screenRect = new RectF();

        // Bounding rect of both pages, independent of edge order
        screenRect.left = Math.min(Math.min(rightPageRect.left, rightPageRect.right), Math.min(leftPageRect.left, leftPageRect.right));
        screenRect.right = Math.max(Math.max(rightPageRect.left, rightPageRect.right), Math.max(leftPageRect.left, leftPageRect.right));
        screenRect.top = Math.min(Math.min(rightPageRect.top, rightPageRect.bottom), Math.min(leftPageRect.top, leftPageRect.bottom));
        screenRect.bottom = Math.max(Math.max(rightPageRect.top, rightPageRect.bottom), Math.max(leftPageRect.top, leftPageRect.bottom));

        // Store pointer position
        mPointerPos.set(me.getX(), me.getY());

        // From here mPointerPos is in renderer coordinates, while mFirstEventPos below stays in
        // raw view pixels for the tap distance check.
        mRenderer.translate(mPointerPos);


        switch (me.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                // A press outside both pages is not consumed, so the event can reach other views.
                if (!screenRect.contains(mPointerPos.x, mPointerPos.y)) {
                    return false;
                }

                // Remember touch point position for possible drag event
                mFirstEventPos.set(new PointF(me.getX(), me.getY()));

                // Each press starts as a possible tap until ACTION_MOVE sees it travel more than
                // 0.05 inch.
                mPossibleTapGesture = true;
                //Track Velocity
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(me);
                // If cover not flipped, see if we can start flip
                mDragStartPos.set(mPointerPos);
                // Cover flips are checked before page curls; the cover is moved to the press point
                // at once and the event is consumed.
                if (canFlipFirstCover()) {
                    isFirstCoverFlipped = false;
                    isFirstCoverFlipping = true;
                    moveCover(Cover.FIRST);
                    return true;
                }
                else if (canFlipSecondCover()) {
                    isSecondCoverFlipped = false;
                    isSecondCoverFlipping = true;
                    moveCover(Cover.SECOND);
                    return true;
                }

                // 封面翻完后才可以进行翻页操作
                if (!isFirstCoverFlipped || isSecondCoverFlipped) {
                    // The back cover must also still be unflipped; any other combination drops the
                    // press and clears the curl state.
                    mCurlState = AlbumRenderer.CurlState.NONE;
                    mAnimate = false;
                    return false;
                }

                // A press left of the right page curls the left page back when one exists; the
                // drag anchor snaps to the left page's outer edge so the curl is measured from
                // there.
                if (mDragStartPos.x < rightPageRect.left && mCurrentIndex > 0) {
                    mDragStartPos.x = leftPageRect.left;
                    startCurl(AlbumRenderer.CurlState.LEFT);
                }
                else if (mDragStartPos.x >= rightPageRect.left && mCurrentIndex < mPageProvider.getPageCount()) {
                    // A press on the right half curls the right page forward while pages remain,
                    // anchoring at the right page's outer edge. With last-page curl disabled the
                    // last page cannot be turned, e.g. with 10 pages a press at index 9 is
                    // rejected.
                    mDragStartPos.x = rightPageRect.right;
                    // Check if right side edge was hit when allowLastPageCurl is false
                    if (!mAllowLastPageCurl && mCurrentIndex >= mPageProvider.getPageCount() - 1) {
                        return false;
                    }
                    startCurl(AlbumRenderer.CurlState.RIGHT);
                }

                // Check if pointer is touching "nothing"
                if (mCurlState == AlbumRenderer.CurlState.NONE)
                    return false;

                // Places the curl under the finger straight away so the page reacts on the press
                // itself.
                updateCurlPos(mPointerPos);

                break;
            }

            // A cancel rules out a tap and then falls through into the ACTION_UP handling, since
            // this case has no break.
            case MotionEvent.ACTION_CANCEL: {
                mPossibleTapGesture = false;
            }
            case MotionEvent.ACTION_UP: {
                //Reset First Event Position
                mFirstEventPos.set(0, 0);

                // Tap: animate the cover flip or page turn
                if (mPossibleTapGesture) {
                    // A tap animates from the release point. On a cover, tapping the right page
                    // heads for 0.05 past the first cover's left edge and tapping the left page
                    // heads for 0.05 past the second cover's right edge.
                    mAnimationSource.set(mPointerPos);
                    mAnimationStartTime = System.currentTimeMillis();
                    mAnimate = true;


                    // 封面翻转的动画
                    if (isFirstCoverFlipping || isSecondCoverFlipping) {
                        if (isOnRect(rightPageRect, mPointerPos)) {
                            mAnimationTarget.x = mRenderer.getCoverRect(Cover.FIRST).left - 0.05f;
                        }
                        else if (isOnRect(leftPageRect, mPointerPos)) {
                            mAnimationTarget.x = mRenderer.getCoverRect(Cover.SECOND).right + 0.05f;
                        }
                    }
                    else {
                        // A tapped curl turns toward the opposite side in 125 ms: tapping the
                        // right page sends it to the left page's outer edge, tapping the left page
                        // to the right page's outer edge. mAnimationTargetEvent then tells
                        // onDrawFrame which mesh swap to perform.
                        if (mCurlState == AlbumRenderer.CurlState.LEFT || mCurlState == AlbumRenderer.CurlState.RIGHT) {
                            mAnimationTarget.set(mDragStartPos);
                            if (isOnRect(rightPageRect, mPointerPos)) {
                                mAnimationTarget.x = leftPageRect.left;
                                mAnimationTargetEvent = SET_CURL_TO_LEFT;
                                mAnimationDurationTime = 125;
                            }
                            else if (isOnRect(leftPageRect, mPointerPos)) {
                                mAnimationTarget.x = rightPageRect.right;
                                mAnimationTargetEvent = SET_CURL_TO_RIGHT;
                                mAnimationDurationTime = 125;
                            }
                        }
                    }
                    requestRender();

                    return true;
                }

                // After a drag the cover finishes on the side where the finger was released: left
                // of the right page goes to the first cover's edge, otherwise to the second
                // cover's edge, each 0.05 beyond it.
                if (isFirstCoverFlipping || isSecondCoverFlipping) {
                    mAnimationSource.set(mPointerPos);
                    mAnimationStartTime = System.currentTimeMillis();
                    mAnimate = true;
                    // 翻回的话就直接将角度置为0，否则就置为180
                    if (mPointerPos.x < rightPageRect.left) {
                        mAnimationTarget.x = mRenderer.getCoverRect(Cover.FIRST).left - 0.05f;
                    }
                    else {
                        mAnimationTarget.x = mRenderer.getCoverRect(Cover.SECOND).right + 0.05f;
                    }
                    requestRender();
                    return true;
                }

                // Flip, drop or continue?
                if (mCurlState == AlbumRenderer.CurlState.LEFT || mCurlState == AlbumRenderer.CurlState.RIGHT) {
                    // A released curl either completes or falls back. A horizontal fling faster
                    // than 500 px/s decides by its sign in 125 ms, e.g. -800 sends the page left
                    // and +600 right. Slower releases decide by position in 300 ms: past the right
                    // page's left edge returns right, otherwise left.
                    mAnimationSource.set(mPointerPos);
                    mAnimationStartTime = System.currentTimeMillis();
                    mAnimate = true;

                    //Check for fast velocity
                    if (last_velocity_x < -500 || last_velocity_x > 500) {

                        mAnimationTarget.set(mDragStartPos);
                        if (last_velocity_x < 0) {
                            mAnimationTarget.x = leftPageRect.left;
                            mAnimationTargetEvent = SET_CURL_TO_LEFT;
                            mAnimationDurationTime = 125;
                        }
                        else {
                            mAnimationTarget.x = rightPageRect.right;
                            mAnimationTargetEvent = SET_CURL_TO_RIGHT;
                            mAnimationDurationTime = 125;
                        }
                    }
                    else if (mPointerPos.x > rightPageRect.left) {
                        mAnimationTarget.set(mDragStartPos);
                        mAnimationTarget.x = rightPageRect.right;
                        mAnimationTargetEvent = SET_CURL_TO_RIGHT;
                        mAnimationDurationTime = 300;
                    }
                    else {
                        mAnimationTarget.set(mDragStartPos);
                        mAnimationTarget.x = leftPageRect.left;
                        mAnimationTargetEvent = SET_CURL_TO_LEFT;
                        mAnimationDurationTime = 300;
                    }

                    requestRender();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // (0,0) means no accepted press is active, as it is reset on release and set only
                // on an in-page press, so stray moves are ignored and the velocity tracker is only
                // fed after a press has created it.
                if (mFirstEventPos.x == 0 && mFirstEventPos.y == 0) {
                    return false;
                }
                // Distance from the press in inches: density × 160 gives pixels per inch, e.g.
                // density 2 gives 320, so the 0.05 inch threshold is 16 px; beyond it the gesture
                // counts as a drag, not a tap.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                double dpi = 160.0 * metrics.density;
                float deltaX = mFirstEventPos.x - me.getX();
                float deltaY = mFirstEventPos.y - me.getY();
                double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                double movedInch = length / dpi;
                if (movedInch > 0.05) {
                    mPossibleTapGesture = false;
                }

                //Calculate Gesture velocity
                mVelocityTracker.addMovement(me);
                // Units of 1000 give pixels per second, which ACTION_UP compares against ±500.
                mVelocityTracker.computeCurrentVelocity(1000);
                last_velocity_x = mVelocityTracker.getXVelocity();

                // If cover is flipping
                if (!isFirstCoverFlipped && isFirstCoverFlipping) {
                    moveCover(Cover.FIRST);
                    return true;
                }
                else if (!isSecondCoverFlipped && isSecondCoverFlipping) {
                    moveCover(Cover.SECOND);
                    return true;
                }

                // The curl follows the finger only while the front cover is flipped and the back
                // cover is not, the same rule ACTION_DOWN applies.
                if (isFirstCoverFlipped && !isSecondCoverFlipped) {
                    updateCurlPos(mPointerPos);
                }
                break;
            }
        }

        return true;
    }

    /**
     * Shuffle book's covers
     */
    public void shuffleCover() {
        // Asks the provider to change its covers, then rebuilds page textures and redraws; does
        // nothing without a provider.
        if (mPageProvider != null) {
            mPageProvider.shuffleCover();
            refresh();
        }
    }

    /**
     * Change all book's pages color
     * 
     * @param color Pages new color
     */
    public void changePageColor(int color) {
        // Same pattern as shuffleCover: the provider applies the color, then all textures are
        // rebuilt.
        if (mPageProvider != null) {
            mPageProvider.changePageColor(color);
            refresh();
        }
    }

    /**
     * Sets the curl position.
     *
     * @param pos  Position of the curl.
     * @param dir  Curl direction.
     * @param radius Radius of the curl.
     */
    private void setCurlPos(PointF pos, PointF dir, double radius) {
        // First reposition curl so that page doesn't 'rip off'
        if (mCurlState == AlbumRenderer.CurlState.RIGHT) {
            // Check for too far
            RectF pageRect = mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT);

            // if focus point is at right of the right page,
            // then end the curl
            if (pos.x >= pageRect.right) {
                // Curl position and direction are kept inside the active page before the mesh is
                // curled; dragged to or past the right page's outer edge, the curl mesh is reset
                // and nothing more is done.
                mPageCurl.reset();
                requestRender();
                return;
            }

            // If curl pos is too far on left
            if (pos.x < pageRect.left)
                pos.x = pageRect.left;

            // The curl line runs through pos perpendicular to dir, and leftY is where it meets the
            // page's left edge. If that point passes pageRect.top or pageRect.bottom in the
            // direction dir.y points, dir is replaced by a vector perpendicular to the line from
            // pos to that corner, so the curl line passes exactly through (left, top) or (left,
            // bottom).
            if (dir.y != 0) {
                // Get the y position the curl line would have at the left
                // edge of the page.
                float diffX = pos.x - pageRect.left;
                float leftY = pos.y + dir.x * diffX / dir.y;

                if (dir.y < 0 && leftY < pageRect.top) {
                    dir.x = pos.y - pageRect.top;
                    dir.y = pageRect.left - pos.x;
                }
                else if (dir.y > 0 && leftY > pageRect.bottom) {
                    dir.x = pageRect.bottom - pos.y;
                    dir.y = pos.x - pageRect.left;
                }
            }
        }
        else if (mCurlState == AlbumRenderer.CurlState.LEFT) {
            // Check for too far
            RectF pageRect = mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT);

            // if focus point is at left of the left page,
            // then end the curl
            if (pos.x <= pageRect.left) {
                // Mirror for a left curl: dragged to or past the left page's outer edge the curl
                // mesh is reset, and pos.x is clamped to the page's right edge.
                mPageCurl.reset();
                requestRender();
                return;
            }

            // If curl pos is too far on right
            if (pos.x > pageRect.right)
                pos.x = pageRect.right;

            // rightY is where the curl line meets the page's right edge; the same corner rotation
            // keeps the line through (right, top) or (right, bottom).
            if (dir.y != 0) {
                // Get the y position the curl line would have at the right
                // edge of the page.
                float diffX = pos.x - pageRect.right;
                float rightY = pos.y + dir.x * diffX / dir.y;

                if (dir.y < 0 && rightY < pageRect.top) {
                    dir.x = pageRect.top - pos.y;
                    dir.y = pos.x - pageRect.right;
                }
                else if (dir.y > 0 && rightY > pageRect.bottom) {
                    dir.x = pos.y - pageRect.bottom;
                    dir.y = pageRect.right - pos.x;
                }
            }
        }

        // dir is normalised before curling, e.g. (3, 4) becomes (0.6, 0.8); a zero vector, as when
        // the pointer sits on the drag anchor, has no direction and resets the mesh instead.
        double len = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
        if (len != 0) {
            dir.x = (float) (dir.x / len);
            dir.y = (float) (dir.y / len);
            mPageCurl.curl(pos, dir, radius);
        }
        else {
            mPageCurl.reset();
        }

        requestRender();
    }

    /**
     * Hands the pointer to the renderer, which returns the cover's angle, and notifies the
     * listener only when that angle changes to exactly ±180 or 0; for 0 the matching flipping flag
     * must also be set. The returned angle is kept in mAngle for the next comparison and for
     * onDrawFrame.
     */
    private void moveCover(Cover cover) {
        mCurrCover = cover;
        float angle = mRenderer.moveCover(mPointerPos, cover);
        if (null != albumActivityListener) {
            if (cover == Cover.FIRST && Math.abs(angle) == 180 && angle != mAngle) {
                albumActivityListener.onFrontCoverOpened();
            }
            else if (cover == Cover.FIRST && Math.abs(angle) == 0 && angle != mAngle && isFirstCoverFlipping) {
                albumActivityListener.onFrontCoverClosed();
            }
            else if (cover == Cover.SECOND && Math.abs(angle) == 180 && angle != mAngle) {
                albumActivityListener.onBackCoverClosed();
            }
            else if (cover == Cover.SECOND && Math.abs(angle) == 0 && angle != mAngle && isSecondCoverFlipping) {
                albumActivityListener.onBackCoverOpened();
            }
         }

        mAngle = angle;
        requestRender();
    }

    /**
     * Render requests are dropped until a provider exists and the page size is known, so callers
     * can request frames freely during setup.
     */
    @Override
    public void requestRender() {
        if (mPageProvider != null && mPageBitmapWidth > 0 && mPageBitmapHeight > 0) {
            super.requestRender();
        }
    }

    /** Starts curling the given page. */
    private void startCurl(AlbumRenderer.CurlState page) {
        // Prepares the meshes for a new curl and sets mCurlState to the curled side. For LEFT the
        // left and curl meshes swap, so the curl mesh carries the texture the left page was
        // showing and the new left mesh loads index-2 underneath; e.g. at index 4, page 3 curls
        // and page 2 shows beneath. Listeners hear onPageTurned while a right page remains, or
        // onLastPageTurned when the index equals the page count.
        switch (page) {

            // Curl the left page back to the right.
            case LEFT: {
                // Remove meshes from renderer
                mRenderer.removeCurlMesh(mPageLeft);
                mRenderer.removeCurlMesh(mPageRight);
                mRenderer.removeCurlMesh(mPageCurl);

                // Switch meshes
                CurlMesh temp = mPageLeft;
                mPageLeft = mPageCurl;
                mPageCurl = temp;

                mPageLeft.isMeshFlipped = true;
                mPageCurl.isMeshFlipped = true;

                // Init left page (bottom) texture.
                if (mCurrentIndex > 1) {
                    updatePage(mPageLeft.getTexturePage(), mCurrentIndex - 2);
                    mPageLeft.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT));
                    mPageLeft.reset();

                    if (mRenderLeftPage)
                        mRenderer.addCurlMesh(mPageLeft);
                }

                // Init right page (bottom) texture.
                if (mCurrentIndex < mPageProvider.getPageCount()) {
                    mPageRight.isMeshFlipped = false;
                    mPageRight.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));
                    mPageRight.reset();
                    mRenderer.addCurlMesh(mPageRight);
                    if (albumActivityListener != null) {
                        albumActivityListener.onPageTurned();
                    }
                }
                else if (mCurrentIndex == mPageProvider.getPageCount()) {
                    if (null != albumActivityListener) {
                        albumActivityListener.onLastPageTurned();
                    }
                }

                // Set curl rect
                if (mCurlState == AlbumRenderer.CurlState.LEFT)
                    mPageCurl.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));
                else {
                    mPageCurl.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT));
                }

                // The curl mesh starts on the right page rect if a left curl was already active,
                // otherwise on the left page rect, and is reset flat before being added.
                mPageCurl.reset();
                mRenderer.addCurlMesh(mPageCurl);

                mCurlState = AlbumRenderer.CurlState.LEFT;

                break;
            }

            // Curl the right page over to the left.
            case RIGHT: {
                // Remove meshes from renderer
                mRenderer.removeCurlMesh(mPageLeft);
                mRenderer.removeCurlMesh(mPageRight);
                mRenderer.removeCurlMesh(mPageCurl);

                // Switch meshes
                CurlMesh temp = mPageRight;
                // The right and curl meshes swap, so the curl mesh carries the current right
                // page's texture and the new right mesh loads index+1 underneath; e.g. at index 4,
                // page 4 curls over and page 5 is revealed. At index count-1 there is nothing
                // underneath and onLastPageTurned fires instead of onPageTurned.
                mPageRight = mPageCurl;
                mPageCurl = temp;

                mPageRight.isMeshFlipped = false;
                mPageCurl.isMeshFlipped = false;

                // Init left page (bottom) texture.
                if (mCurrentIndex > 0) {
                    mPageLeft.isMeshFlipped = true;
                    mPageLeft.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT));
                    mPageLeft.reset();
                    if (mRenderLeftPage)
                        mRenderer.addCurlMesh(mPageLeft);
                }

                // Init right page (bottom) texture.
                if (mCurrentIndex < mPageProvider.getPageCount() - 1) {
                    updatePage(mPageRight.getTexturePage(), mCurrentIndex + 1);
                    mPageRight.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));
                    mPageRight.reset();
                    mRenderer.addCurlMesh(mPageRight);
                    if (albumActivityListener != null) {
                        albumActivityListener.onPageTurned();
                    }
                }
                else if (mCurrentIndex == mPageProvider.getPageCount() - 1) {
                    if (null != albumActivityListener) {
                        albumActivityListener.onLastPageTurned();
                    }
                }

                // Set curl rect to right
                mPageCurl.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));

                mPageCurl.reset();
                mRenderer.addCurlMesh(mPageCurl);

                mCurlState = AlbumRenderer.CurlState.RIGHT;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Updates curl position.
     *
     * @param pos
     *            Position of the curl
     */
    private void updateCurlPos(PointF pos) {
        // Derives the fold position and radius from the drag vector running from mDragStartPos to
        // pos. The radius is about 6.67% of the page width; e.g. width 1.0 gives radius 0.0667 and
        // midDist = πr ≈ 0.21, the length of half a turn around the curl cylinder.
        double radius = mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT).width() * 0.0667;

        mCurlPos.set(pos);
        mCurlDir.x = mCurlPos.x - mDragStartPos.x;
        mCurlDir.y = mCurlPos.y - mDragStartPos.y;
        float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y * mCurlDir.y);

        float pageWidth = mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT).width();
        double midDist = radius * Math.PI;
        // Shrink the curl when dragged close to the end of the double page
        if (dist > (pageWidth * 2) - midDist) {
            // Near the far end of the spread, where dist exceeds two page widths minus midDist,
            // midDist shrinks to what is left and the radius with it; e.g. width 1.0 and dist 1.9
            // give midDist 0.1 and radius ≈ 0.032, never below zero.
            midDist = Math.max(pageWidth * 2 - dist, 0f);
            radius = midDist / Math.PI;
        }

        double translate;
        // Past midDist the fold is pulled back toward the anchor by half the unwrapped length:
        // dist 1.0 with midDist 0.21 moves it back by 0.395, to about 0.605 from the anchor.
        if (dist >= midDist) {
            translate = (dist - midDist) / 2;
            mCurlPos.x -= mCurlDir.x * translate / dist;
            mCurlPos.y -= mCurlDir.y * translate / dist;
        }
        else {
            // Short drags push the fold slightly ahead of the finger along a sine so the curl
            // grows in smoothly; at dist = midDist the angle is π and the offset is zero, joining
            // the branch above.
            double angle = Math.PI * Math.sqrt(dist / midDist);
            translate = radius * Math.sin(angle);
            mCurlPos.x += mCurlDir.x * translate / dist;
            mCurlPos.y += mCurlDir.y * translate / dist;
        }

        setCurlPos(mCurlPos, mCurlDir, radius);
    }

    /** Update/set page texture
     * @param page
     * @param index
     */
    private void updatePage(CurlPage page, int index) {
        // Resets the page before the provider fills it at the current bitmap size; callers must
        // already have a provider and a known size.
        page.reset();
        mPageProvider.updatePage(page, mPageBitmapWidth, mPageBitmapHeight, index);
    }

    /**
     * Updates bitmaps for the pages and requests a render.
     */
    public void refresh() {
        // Public entry for rebuilding all textures after the provider's content has changed.
        updatePages();
        requestRender();
    }

    /**
     * Rebuilds the three meshes from mCurrentIndex and mCurlState. At rest the left mesh shows
     * index-1 and the right mesh index; a right curl moves index into the curl mesh and index+1 to
     * the right, a left curl moves index-1 into the curl mesh and index-2 to the left. E.g. index
     * 4 with a right curl gives left 3, curl 4, right 5; indices outside 0 to count-1 leave that
     * mesh out of the renderer.
     */
    private void updatePages() {
        if (mPageProvider != null && mPageBitmapWidth > 0 && mPageBitmapHeight > 0) {
            // Remove meshes from renderer
            mRenderer.removeCurlMesh(mPageLeft);
            mRenderer.removeCurlMesh(mPageRight);
            mRenderer.removeCurlMesh(mPageCurl);

            int leftIdx = mCurrentIndex - 1;
            int rightIdx = mCurrentIndex;
            int curlIdx = -1;

            if (mCurlState == AlbumRenderer.CurlState.LEFT) {
                curlIdx = leftIdx;
                leftIdx--;
            }
            else if (mCurlState == AlbumRenderer.CurlState.RIGHT) {
                curlIdx = rightIdx;
                rightIdx++;
            }

            // Add meshes to renderer and set bitmaps
            if (rightIdx >= 0 && rightIdx < mPageProvider.getPageCount()) {
                updatePage(mPageRight.getTexturePage(), rightIdx);
                mPageRight.isMeshFlipped = false;
                mPageRight.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));
                mPageRight.reset();
                mRenderer.addCurlMesh(mPageRight);
            }
            if (leftIdx >= 0 && leftIdx < mPageProvider.getPageCount()) {
                updatePage(mPageLeft.getTexturePage(), leftIdx);
                mPageLeft.isMeshFlipped = true;
                mPageLeft.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT));
                mPageLeft.reset();
                if (mRenderLeftPage)
                    mRenderer.addCurlMesh(mPageLeft);
            }
            if (curlIdx >= 0 && curlIdx < mPageProvider.getPageCount()) {
                updatePage(mPageCurl.getTexturePage(), curlIdx);
                if (mCurlState == AlbumRenderer.CurlState.RIGHT) {
                    mPageCurl.isMeshFlipped = false;
                    mPageCurl.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.RIGHT));
                }
                else {
                    mPageCurl.isMeshFlipped = true;
                    mPageCurl.setRect(mRenderer.getPageRect(AlbumRenderer.CurlState.LEFT));
                }
                mPageCurl.reset();
                mRenderer.addCurlMesh(mPageCurl);
            }
        }
    }

    /**
     * Hit test in renderer coordinates, where top is numerically above bottom: x must lie in
     * (left, right] and y in (bottom, top].
     */
    public boolean isOnRect(RectF rt, PointF pointer) {
        return ( pointer.x >  rt.left  &&
                       pointer.x <=  rt.right &&
                       pointer.y <=  rt.top &&
                       pointer.y >  rt.bottom );
    }

    /**
     * A front-cover flip can start from the unflipped state when the press lands on the second
     * cover's rect, or from the flipped state when it lands on the first cover's rect at index 0.
     */
    public boolean canFlipFirstCover() {
        return (!isFirstCoverFlipped && isOnRect(mRenderer.getCoverRect(Cover.SECOND), mPointerPos))
                || (isFirstCoverFlipped && isOnRect(mRenderer.getCoverRect(Cover.FIRST), mPointerPos) && mCurrentIndex == 0);
    }

    /**
     * A back-cover flip can start only with the index one past the last page, equal to the count,
     * and the press on the second cover's rect, or, when both covers are flipped, with the press
     * on the first cover's rect.
     */
    public boolean canFlipSecondCover() {
        return (!isSecondCoverFlipped && mPageProvider != null && mCurrentIndex == mPageProvider.getPageCount() && isOnRect(mRenderer.getCoverRect(Cover.SECOND), mPointerPos))
                || (isFirstCoverFlipped && isSecondCoverFlipped && isOnRect(mRenderer.getCoverRect(Cover.FIRST), mPointerPos));
    }

    /**
     * Optional listener that receives onAnimationStart and onAnimationEnd with a null Animation
     * argument.
     */
    private Animation.AnimationListener mAnimationListener;

    public void setAnimationListener(Animation.AnimationListener animationListener) {
        mAnimationListener = animationListener;
    }

    /**
     * Delivers the callback on the UI thread, through the Activity when the context is one and
     * otherwise through the view's message queue, so it can be triggered from onDrawFrame as well
     * as from touch handling.
     */
    private void dispatchAnimationStart() {
        if (mAnimationListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mAnimationListener.onAnimationStart(null);
                }
            };
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(runnable);
            }
            else {
                post(runnable);
            }
        }
    }

    /**
     * Same delivery as dispatchAnimationStart, for the end callback.
     */
    private void dispatchAnimationEnd() {
        if (mAnimationListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mAnimationListener.onAnimationEnd(null);
                }
            };

            if (getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(runnable);
            }
            else {
                post(runnable);
            }
        }
    }

    /**
     * Keeps the rect so onSurfaceCreated can resend it, and passes it to the renderer on the GL
     * thread through queueEvent rather than on the caller's thread.
     */
    public void setActionBarSize(final Rect rect) {
        mActionbar = rect;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setActionBarRect(rect);
                requestRender();
            }
        });
    }

    /**
     * SET_CURL_TO_LEFT or SET_CURL_TO_RIGHT, chosen on release; onDrawFrame reads it to pick the
     * mesh swap when a curl animation ends. It starts as 0, which matches neither.
     */
    private int mAnimationTargetEvent;
}
