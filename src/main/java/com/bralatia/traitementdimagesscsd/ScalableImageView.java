package com.bralatia.traitementdimagesscsd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The view that is used to display an image.
 * It manages custom zooming in and out, pinch to zoom, and scrolling.
 */
public class ScalableImageView extends View {

    //scaling and instance variables
    private static final int MINIMAL_SCROLL_WHEN_SCALING = 5;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector scrollDetector;
    private Image pictureDisplayed = null;
    private float scaleCoef = 1f;
    private float initialScaleCoef = 1f;

    //displaying variables
    private Rect bitmapRect = new Rect();
    private Rect canvasRect = new Rect();
    private Paint paint = new Paint();

    //screen dimensions
    private int w;
    private int h;

    //picture dimensions
    private int picW;
    private int picH;

    //offsets and scrolling variables
    private int scrollX = 0;
    private int scrollY = 0;
    private int canvasXOffset;
    private int canvasYOffset;
    private boolean scaling = false;
    private Timer doubleTapZoomTimer = null;
    private boolean scrollNeedsRecalibration = false;


    /**
     * Constructs a new ScalableImageView
     * @param context The context we create it from.
     */
    public ScalableImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        scrollDetector = new GestureDetector(context, new ScrollAndTouchListener());
    }

    /**
     * Constructs a new ScalableImageView from an XML file
     * @param context The context we create it from.
     * @param attrs The XML attributes of the view.
     */
    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        scrollDetector = new GestureDetector(context, new ScrollAndTouchListener());
    }

    /**
     * Constructs a new ScalableImageView displaying an image
     * @param context The context we create it from.
     * @param toDisplay The image to display.
     */
    public ScalableImageView(Context context, Image toDisplay) {
        super(context);
        setImage(toDisplay);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        scrollDetector = new GestureDetector(context, new ScrollAndTouchListener());
    }

    /**
     * Called when an Android device lifeCycle event happens.
     * In this case, it's called whenever the view is resized.
     * @param w The new Width of the ScalableImageView.
     * @param h The new Height of the ScalableImageView.
     * @param oldw The old Width of the ScalableImageView.
     * @param oldh The old Height of the ScalableImageView.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
        computeInitialScaleCoef();
        // Before the first layout w and h are 0, so the fit scale computed by setImage is 0 and
        // the scale is left at 1. The first real size, or a size whose fit scale is larger than
        // the current scale, resets to fit.
        if( oldh == 0 && oldw == 0 || scaleCoef < initialScaleCoef){
            setScaleCoef(initialScaleCoef);
        }
        applyNewScaleAndScrollFactor();
    }

    /**
     * Changes the displayed image.
     * @param toDisplay The image to display.
     */
    public void setImage(Image toDisplay){
        this.pictureDisplayed = toDisplay;
        picW = pictureDisplayed.getBitmap().getWidth();
        picH = pictureDisplayed.getBitmap().getHeight();
        // A new image always starts fully unscrolled at the fit scale.
        this.bitmapRect = new Rect(0,0,picW,picH);
        computeInitialScaleCoef();
        setScaleCoef(initialScaleCoef);
        invalidate();
    }

    /**
     * Returns the scaling coefficient of the displayed image
     * @return the scaling coefficient of the displayed image
     */
    public float getScaleCoef(){
        // -1 and null mean no image is set.
        if(pictureDisplayed != null)
            return scaleCoef;
        return -1;
    }

    /**
     * Returns the scrolling offsets of the displayed image
     * @return an array, where array[0] is x and array[1] is y
     */
    public int[] getScrollOffsets(){
       if(pictureDisplayed != null)
           return new int[]{bitmapRect.left, bitmapRect.top};
       return null;
    }

    /**
     * Returns the drawing offsets of the displayed image
     * @return an array, where array[0] is x and array[1] is y
     */
    public int[] getDrawingOffsets(){
       if(pictureDisplayed != null)
           return new int[]{canvasXOffset, canvasYOffset};
       return null;
    }

    public void notifyImageChange(){
        // This only redraws. picW, picH and the viewport stay as setImage left them.
        postInvalidate();
    }

    /**
     * Computes the Initial scaling coefficient when loading the image.
     * It is calculated so the image can be completely seen on the screen, and with a scaling factor that maximizes the displayed bitmap size,
     * without forgetting that the bitmap's screen to bitmap ratio has to be preserved.
     */
    private void computeInitialScaleCoef(){
        // For a 4000x3000 image in a 1080x1920 view this gives min(0.27, 0.64) = 0.27, so the
        // whole image is visible.
        initialScaleCoef = Math.min((float)w/(float)picW,(float)h/(float)picH);
        Log.i("initialScaleCoef", Float.toString(initialScaleCoef));
    }

    /**
     * Sets the current scaling coefficient to newSC.
     * Makes sure it is at least equal to initialScaleCoef and at most 5
     * @param newSC the new scaling coefficient
     */
    private void setScaleCoef(float newSC){
        // The scale stays between the fit scale and 5. If the fit scale is above 5, as with a
        // small image on a large view, the fit scale wins.
        scaleCoef = Math.max(initialScaleCoef,Math.min(newSC,5));
    }

    /**
     * Sets the initial scrolling offsets to x and y
     * @param x The x offset
     * @param y The y offset
     */
    private void setInitialScrollOffsets(int x, int y){
        this.scrollX = x;
        this.scrollY = y;
    }

    /**
     * Moves the viewport by the distance between the last touch position and the new one
     * @param scrollX The new x touch position
     * @param scrollY The new y touch position
     */
    private void setNewScrollOffset(int scrollX, int scrollY){
        // scrollX and scrollY hold the last touch in bitmap pixels, so dx is the finger's travel
        // in bitmap pixels. Dragging right gives a negative dx and shows more of the left side.
        int dx = this.scrollX - (int)(scrollX/scaleCoef);
        // During a pinch, drifts under 5 bitmap pixels are ignored so the focus wobble does not
        // pan the image.
        if(Math.abs(dx) < MINIMAL_SCROLL_WHEN_SCALING && scaling)
            dx = 0;
        int dy = this.scrollY - (int)(scrollY/scaleCoef);
        if(Math.abs(dy) < MINIMAL_SCROLL_WHEN_SCALING && scaling)
            dy = 0;
        this.scrollX = (int)(scrollX/scaleCoef);
        this.scrollY = (int)(scrollY/scaleCoef);
        int left = bitmapRect.left+dx;
        left = left < 0 ? 0 : left;
        int top = bitmapRect.top + dy;
        top = top < 0 ? 0 : top;
        // Only left and top ever move, while right and bottom stay at the image's right and bottom
        // edge, so the source rectangle always runs to the end of the bitmap and the canvas clips
        // whatever lands past the view.
        int right = bitmapRect.right;
        int bottom = bitmapRect.bottom;
        // A move is refused if the rest of the image would no longer fill the view. With picW
        // 1000, scaleCoef 2 and w 800, left can grow only to 600, since (1000-600)*2 = 800.
        if( (int)((right-left)*scaleCoef) < w)
            left = bitmapRect.left;
        if( (int)((bottom-top)*scaleCoef) < h)
            top = bitmapRect.top;

        bitmapRect.set(left, top, right, bottom);
    }

    /**
     * Sets the new scrolling offsets to scrollX and scrollY
     * @param scrollX The new x offset
     * @param scrollY The new y offset
     */
    private void setNewAbsoluteScrollOffset(int scrollX, int scrollY){
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        int left = scrollX;
        left = left < 0 ? 0 : left;
        int top = scrollY;
        top = top < 0 ? 0 : top;
        int right = bitmapRect.right;
        int bottom = bitmapRect.bottom;
        if( (int)((right-left)*scaleCoef) < w)
            left = picW*scaleCoef>w ? (int)(right-w/scaleCoef) : bitmapRect.left;
        if( (int)((bottom-top)*scaleCoef) < h)
            top = picH*scaleCoef>h ? (int)(bottom-h/scaleCoef) :  bitmapRect.top;

        bitmapRect.set(left, top, right, bottom);
    }

    /**
     * Called when a touch even occurs.
     * Delegates the task to the scaleDetector and scrollDetector
     * @param ev The MotionEvent to analyze
     * @return Always true
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent ev){
        if( ev.getAction() == MotionEvent.ACTION_DOWN ){
            this.performClick();
            scaling = false;
        }
        // When a finger is added or lifted, the tracked position jumps between pointers. The
        // scroll anchor is reset on the next scroll so that jump does not pan the image.
        if( ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP){
            scaling = false;
            scrollNeedsRecalibration = true;
        }
        if( ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            scrollNeedsRecalibration = true;
        scaleDetector.onTouchEvent(ev);
        scrollDetector.onTouchEvent(ev);
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
    


    /**
     * {@inheritDoc}
     * @return Always true
     */
    @Override
    public boolean performClick(){
        super.performClick();
        return true;
    }

    /**
     * Called when the ScalableImageView is being drawn.
     * Displays the image and changes the view's drawing properties when onDraw is called in response to a scale operation.
     * @param canvas The Canvas to draw on
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(pictureDisplayed == null)
            return;
        canvas.save();
        // The image is centred while its scaled size is smaller than the view. With w 1080 and a
        // scaled width of 800, the offset is 540-400 = 140.
        canvasXOffset = Math.max((w / 2) - ((int) (picW * scaleCoef)) / 2 , 0);
        canvasYOffset = Math.max((h / 2) - ((int) (picH * scaleCoef)) / 2 , 0);

        canvasRect.set(canvasXOffset, canvasYOffset, ((int) (bitmapRect.width() * scaleCoef))+canvasXOffset, ((int) (bitmapRect.height() * scaleCoef))+canvasYOffset);
        canvas.drawBitmap(pictureDisplayed.getBitmap(), bitmapRect, canvasRect, paint);
        canvas.restore();
    }

    /**
     * Computes the bitmapRect given the current valued of scaleCoef and scrollXAndY.
     * Makes sure the viewport doesn't go out of the bitmap's boundaries.
     */
    public void applyNewScaleAndScrollFactor(){

        if( (int)(bitmapRect.width()*scaleCoef) < w ){
            // Once zooming out leaves the visible part narrower than the view, left is pulled back
            // so the image's right edge meets the view's edge. With right 1000, w 800 and
            // scaleCoef 2, left becomes 600, and it is never below 0. When left is already 0, the
            // image is narrower than the view and onDraw centres it.
            if(bitmapRect.left > 0){
                int width = (int)(w/scaleCoef);
                int left = bitmapRect.right-width;
                left = left < 0 ? 0 : left;
                bitmapRect.set(left, bitmapRect.top, bitmapRect.right, bitmapRect.bottom);
            }
        }
        if( (int)(bitmapRect.height()*scaleCoef) < h ){
            if(bitmapRect.top > 0){
                int height = (int)(h/scaleCoef);
                int top = bitmapRect.bottom-height;
                top = top < 0 ? 0 : top;
                bitmapRect.set(bitmapRect.left, top, bitmapRect.right, bitmapRect.bottom);
            }
        }

        // postInvalidate rather than invalidate, because the double-tap animation calls this from
        // the Timer thread.
        postInvalidate();
    }

    public void centerZoom(float x, float y){
        // x and y are bitmap coordinates. The point lands at the view's centre, or the axis stays
        // at 0 when the image fits.
        int left = (picW*scaleCoef>w) ?  (int)(x-w/2f/scaleCoef) : 0;
        int top = (picH*scaleCoef>h) ? (int)(y-h/2f/scaleCoef) : 0;
        setNewAbsoluteScrollOffset(left,top);
    }



    /**
     * The private class responsible for reacting to pinch to zoom related events.
     * Scaling is changed when appropriate.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * {@inheritDoc}
         * @return Always true
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaling = true;
            setScaleCoef(scaleCoef * detector.getScaleFactor());
            applyNewScaleAndScrollFactor();
            return true;
        }

    }

    /**
     * The private class responsible for reacting to touches and scrolling related events.
     * In fact this class is currently responsible for little more than simple scrolling.
     */
    private class ScrollAndTouchListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * {@inheritDoc}
         * @return Always true
         */
        @Override
        public boolean onDown(MotionEvent e){
            setInitialScrollOffsets((int)(e.getX()/scaleCoef), (int)(e.getY()/scaleCoef));
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e){
            // A double tap during an animation stops the running one first, so two timers never
            // step the scale at once.
            if(doubleTapZoomTimer != null){
                doubleTapZoomTimer.cancel();
                doubleTapZoomTimer = null;
            }
            // The fill scale covers the view on both axes. For a 4000x3000 image on a 1080x1920
            // view it is max(0.64, 0.27) = 0.64. A double tap at or above it goes back to the fit
            // scale.
            float targetScaleCoef = Math.max((float)h/(float)picH, (float)w/(float)picW);
            final float fillScaleCoef = targetScaleCoef;
            if(scaleCoef >= targetScaleCoef)
                targetScaleCoef = initialScaleCoef;
            Log.d("zoomInfos", Float.toString(fillScaleCoef)+";"+Float.toString(initialScaleCoef));
            float step = scaleCoef >= targetScaleCoef ? -0.08f : 0.08f;
            doubleTapZoomTimer = new Timer();
            final Timer timer = doubleTapZoomTimer;
            final float capturedTargetScaleCoef = targetScaleCoef;
            // Every 10 ms the scale steps by 0.08 toward the target. Going from 1 to 1.5 takes
            // about seven ticks, with the last step cut back to 1.5. Each step holds the view's
            // lock, as touches and drawing do, so the Timer thread and the UI thread never change
            // or read the scale and the viewport at once.
            doubleTapZoomTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                    synchronized (ScalableImageView.this) {
                        float previousScaleCoef = scaleCoef;
                        setScaleCoef(scaleCoef + step);
                        if((step > 0 && scaleCoef > capturedTargetScaleCoef) || (step < 0 && scaleCoef < capturedTargetScaleCoef)){
                            scaleCoef = capturedTargetScaleCoef;
                        }
                        applyNewScaleAndScrollFactor();
                        // The exact float comparison works because an overshoot was set to the target
                        // itself. An unchanged scale means setScaleCoef's clamp stopped progress, for
                        // instance when the target is above 5.
                        // Cancelling the Timer, not only this task, ends its thread.
                        if(scaleCoef == capturedTargetScaleCoef || scaleCoef == previousScaleCoef){
                            timer.cancel();
                        }
                    }
                }
            },0,10);
            return true;
        }

        /**
         * {@inheritDoc}
         * @return Always true
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if( scrollNeedsRecalibration ) {
                // Re-anchoring at the current position makes dx and dy zero for this event.
                setInitialScrollOffsets((int)(e2.getX()/scaleCoef), (int)(e2.getY()/scaleCoef));
                scrollNeedsRecalibration = false;
            }
            setNewScrollOffset((int)e2.getX(), (int)e2.getY());
            applyNewScaleAndScrollFactor();
            return true;
        }
    }
}
