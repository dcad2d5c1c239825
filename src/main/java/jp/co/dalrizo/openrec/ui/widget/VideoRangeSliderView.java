/*
 * Draws a horizontal trim control on a translucent SurfaceView and turns its pixel positions into
 * times: a left and a right handle bound the kept range, with a seek marker between them. setVideo
 * reads the video's duration, which scales every conversion. surfaceChanged lays the handles out
 * across the width and, if a MovieEditModel is set, moves them to its start, stop and current
 * times. Each drag is clamped so the left handle, seek marker and right handle keep that order,
 * then reports the three times to the OnMoveListener, if one is set. mDraggableSlier switches both
 * touch handling and drawing between editable and locked modes.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;

public class VideoRangeSliderView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnMoveListener {
        /**
         * sec1, sec2 and currentSec are the left handle, right handle and seek times, in the unit
         * of getDuration. fromPlayer is false only when the right handle moved or setTrimFix
         * unlocked the handles.
         */
        public void onChange(VideoRangeSliderView seekbar, int sec1, int sec2, int currentSec, boolean fromPlayer);
    }

    private SurfaceHolder mHolder;
    private Paint mPaint;
    private RectF mSliderLeft;
    private RectF mSliderRight;
    private RectF mSeekPos;
    private RectF mBar;
    /**
     * Rightmost left edge for the right handle: the surface width minus the handle's width.
     */
    private float mMaxPos;
    /**
     * Extra touch margin, in pixels, on each side of a handle.
     */
    private float mExtraWidth;
    /**
     * Video length read by setVideo; -1 until then.
     */
    private int mDuration = -1;

    private Bitmap mSliderBitmap;
    private Bitmap mSeekPosBitmap;
    private int mBackgroundColor;
    private int mBarColor;
    private int mInvalidBarColor;

    private boolean mMoveSliderLeft;
    private boolean mMoveSliderRight;
    private boolean mMoveSeekPos;
    /**
     * Distance from the touch point to the grabbed element's left edge, kept so a drag moves the
     * element without snapping its edge to the finger.
     */
    private float mOffset;

    private boolean mDraggableSlier = true;
    private OnMoveListener mOnMoveListener;
    boolean mIsRecording = false;

    public VideoRangeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoRangeSliderView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Loads colours and bitmaps and sizes the three rectangles from the bitmaps; their x positions
     * are set later in surfaceChanged, once the width is known.
     */
    public void init(Context context) {
        mHolder = null;
        this.getHolder().addCallback(this);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // A translucent format lets the CLEAR in drawSlider show what lies behind the surface.
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        Resources res = context.getResources();
        mBackgroundColor = res.getColor(R.color.dark_black_half);
        mBarColor = res.getColor(R.color.green_on);
        mInvalidBarColor = res.getColor(R.color.white_half);

        mSliderBitmap = BitmapFactory.decodeResource(res, R.drawable.edit_video_seekbar_start);
        mSeekPosBitmap = BitmapFactory.decodeResource(res, R.drawable.edit_video_seekbar_now);

        int sliderHeight = mSliderBitmap.getHeight();
        int sliderWidth = mSliderBitmap.getWidth();
        int seekHeight = mSeekPosBitmap.getHeight();
        int seekWidth = mSeekPosBitmap.getWidth();

        int barHeight = res.getDimensionPixelSize(R.dimen.bar_height);
        int sliderWrapperWidth = res.getDimensionPixelSize(R.dimen.slider_wrapper_width);

        // For example, a 48 px wrapper around a 20 px handle bitmap gives 14 px of extra touch
        // width on each side.
        mExtraWidth = (sliderWrapperWidth - sliderWidth) / 2.f;

        mBar = new RectF();
        // Centres the bar vertically within the handle's height.
        mBar.top = (sliderHeight - barHeight) / 2.f;
        mBar.bottom = mBar.top + barHeight;

        mSliderLeft = new RectF(0, 0, sliderWidth, sliderHeight);
        mSliderRight = new RectF(0, 0, sliderWidth, sliderHeight);
        mSeekPos = new RectF(0, 0, seekWidth, seekHeight);

        mPaint.setColor(Color.WHITE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size change resets the handles to the full range with the marker beside the left
        // handle, then reapplies the model's times if a model is set.
        mMaxPos = width - mSliderRight.width();
        mSliderLeft.offsetTo(0, 0);
        mSliderRight.offsetTo(mMaxPos, 0);
        mSeekPos.offsetTo(mSliderLeft.right, 0);

        if (mMovieEditModel != null) {
            setMovieEditStatus();
        }
        drawSlider();
    }

    public void drawSlider() {
        // Before the surface is created there is nothing to draw on; surfaceChanged draws then.
        if (getVisibility() == View.VISIBLE && mHolder != null) {
            // lockCanvas returns null when the surface cannot be locked, and then nothing is
            // drawn.
            Canvas canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //描画エリアをクリアにして透過させる
                canvas.drawColor(mBackgroundColor);

                // Editable mode draws both handle bitmaps, with the grey parts outside the range
                // beside them.
                if (mDraggableSlier) {
                    /*
                     * slider left
                     */
                    if (mSliderLeft.left > 0) {
                        mPaint.setColor(mInvalidBarColor);
                        canvas.drawRect(mSliderLeft.width(), mBar.top,
                                mSliderLeft.left, mBar.bottom, mPaint);
                    }
                    mPaint.setColor(Color.WHITE);
                    canvas.drawBitmap(mSliderBitmap, mSliderLeft.left, mSliderLeft.top, mPaint);

                    /*
                     * bar
                     */
                    mPaint.setColor(mBarColor);
                    //有効範囲
                    canvas.drawRect(mSliderLeft.right, mBar.top,
                            mSliderRight.left, mBar.bottom, mPaint);

                    /*
                     * seek pos
                     */
                    canvas.drawBitmap(mSeekPosBitmap, mSeekPos.left, mSeekPos.top, mPaint);

                    /*
                     * end
                     */
                    canvas.drawBitmap(mSliderBitmap, mSliderRight.left, mSliderRight.top, mPaint);

                    // The grey part after the right handle is drawn only when the range stops
                    // short of the end.
                    if (mSliderRight.left < mMaxPos) {
                        mPaint.setColor(mInvalidBarColor);
                        canvas.drawRect(mSliderRight.right, mBar.top,
                                getWidth() - mSliderRight.width(), mBar.bottom, mPaint);
                    }

                } else {
                    // Locked mode draws no handle bitmaps; instead the grey parts run up to the
                    // inner edges of the handles.
                    if (mSliderLeft.left > 0) {
                        mPaint.setColor(mInvalidBarColor);
                        //前の部分
                        canvas.drawRect(0, mBar.top,
                                mSliderLeft.right, mBar.bottom, mPaint);
                    }

                    /*
                     * bar
                     */
                    mPaint.setColor(mBarColor);
                    //有効範囲
                    canvas.drawRect(mSliderLeft.right, mBar.top,
                            mSliderRight.left, mBar.bottom, mPaint);

                    /*
                     * seek pos
                     */
                    canvas.drawBitmap(mSeekPosBitmap, mSeekPos.left, mSeekPos.top, mPaint);

                    if (mSliderRight.left < mMaxPos) {
                        mPaint.setColor(mInvalidBarColor);
                        //後ろの部分
                        canvas.drawRect(mSliderRight.left, mBar.top,
                                getWidth(), mBar.bottom, mPaint);
                    }
                }

                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    //録画中は編集出来なくするように
    public void changeRecording(boolean isRecording) {
        // While true, onTouchEvent still consumes every touch but changes nothing.
        mIsRecording = isRecording;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsRecording) {
            float x = event.getX();
            float y = event.getY();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Hit tests run seek marker, then left handle, then right handle, and mOffset
                // keeps the last match. Handles get mExtraWidth added on both sides; the marker
                // counts only inside its bitmap.
                if (mSeekPos.contains(x, y)) {
                    mMoveSeekPos = true;
                    mOffset = mSeekPos.left - x;
                } else {
                    mMoveSeekPos = false;
                }

                if (mDraggableSlier &&
                        mSliderLeft.left - mExtraWidth < x &&
                        mSliderLeft.right + mExtraWidth > x &&
                        mSliderLeft.top < y &&
                        mSliderLeft.bottom > y) {
                    mMoveSliderLeft = true;
                    mOffset = mSliderLeft.left - x;
                } else {
                    mMoveSliderLeft = false;
                }

                if (mDraggableSlier && mSliderRight.left - mExtraWidth < x &&
                        mSliderRight.right + mExtraWidth > x &&
                        mSliderRight.top < y &&
                        mSliderRight.bottom > y) {
                    mMoveSliderRight = true;
                    mOffset = mSliderRight.left - x;
                } else {
                    mMoveSliderRight = false;
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving the left handle pulls the seek marker to its right edge. Moving the right
                // handle leaves the marker in place, because setSliderRight keeps the handle to
                // the right of it.
                x += mOffset;
                if (mMoveSliderLeft) {
                    setSliderLeft(x);
                    setSeekPos(mSliderLeft.right);
                    callOnMove(true);
                } else if (mMoveSliderRight) {
                    setSliderRight(x);
                    callOnMove(false);
                } else if (mMoveSeekPos) {
                    setSeekPos(x);
                    callOnMove(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Releasing the touch ends the drag, so the next move does nothing until a new
                // down hits an element.
                mMoveSliderLeft = false;
                mMoveSliderRight = false;
                mMoveSeekPos = false;
            }
        }
        return true;
    }


    public void setVideo(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(getContext(), Uri.parse(path));
            String dstr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is in milliseconds, so times converted after this call are
            // milliseconds. A missing value makes parseInt throw.
            mDuration = Integer.parseInt(dstr);
        } finally {
            // The retriever is released however the read ends.
            try {
                r.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Each slider maps over its own track, as callOnMove maps it.
     */
    public int getStart() {
        return posToSec(mSliderLeft.left, getSliderLeftMinPos(), getSliderLeftMaxPos());
    }

    public int getEnd() {
        return posToSec(mSliderRight.left, getSliderRightMinPos(), getSliderRightMaxPos());
    }

    public void setOnMoveListener(OnMoveListener onMove) {
        mOnMoveListener = onMove;
    }

    /**
     * Stores the requested time in the model unchanged, while the marker itself is clamped between
     * the handles. Redraws without notifying the listener.
     */
    public void setSeek(int sec) {
        float pos = secToPos(sec, getSeekMinPos(), getSeekMaxPos());
        setSeekPos(pos);
        if(mMovieEditModel != null) {
            mMovieEditModel.setCurrentTime(sec);
        }
        drawSlider();
    }

    public int getSeek() {
        return posToSec(mSeekPos.left, getSeekMinPos(), getSeekMaxPos());
    }

    /*
     * Movie Edit
     */
    MovieEditModel mMovieEditModel;

    public void setMovieEditModel(MovieEditModel model) {
        mMovieEditModel = model;
    }

    /**
     * Each element's track: the left handle runs from 0 to mMaxPos minus the marker and handle
     * widths, the right handle from those two widths to mMaxPos, and the marker from one handle
     * width to mMaxPos minus its own width. With width 500, 20 px handles and a 10 px marker,
     * mMaxPos is 480 and the tracks are 0–450, 30–480 and 20–470.
     */
    private float getSliderLeftMaxPos() {
        return mMaxPos - mSeekPos.width() - mSliderLeft.width();
    }

    private float getSliderRightMaxPos() {
        return mMaxPos;
    }

    private float getSeekMaxPos() {
        return mMaxPos - mSeekPos.width();
    }

    private float getSliderLeftMinPos() {
        return 0;
    }

    private float getSliderRightMinPos() {
        return mSliderLeft.width() + mSeekPos.width();
    }

    private float getSeekMinPos() {
        return mSliderLeft.width();
    }


    /**
     * Handles are placed before the marker so the marker's clamp uses their new positions. The
     * right handle's lower clamp uses the marker where surfaceChanged left it. A recorded model
     * locks the handles.
     */
    private void setMovieEditStatus() {
        setSliderLeft(secToPos(
                mMovieEditModel.getStartTime(),
                getSliderLeftMinPos(),
                getSliderLeftMaxPos()));

        setSliderRight(secToPos(
                mMovieEditModel.getStopTime(),
                getSliderRightMinPos(),
                getSliderRightMaxPos()));

        setSeekPos(secToPos(
                mMovieEditModel.getCurrentTime(),
                getSeekMinPos(),
                getSeekMaxPos()));

        if (mMovieEditModel.isRecorded()) {
            mDraggableSlier = false;
        } else {
            mDraggableSlier = true;
        }

    }

    /**
     * Keeps the left handle inside the view and far enough left of the right handle to leave room
     * for the seek marker between them.
     */
    private void setSliderLeft(float x) {
        if (x < 0) {
            x = 0;
        } else if (x > mSliderRight.left - mSeekPos.width() -mSliderLeft.width()) {
            x = mSliderRight.left - mSeekPos.width() -mSliderLeft.width();
        }
        mSliderLeft.offsetTo(x, mSliderLeft.top);
    }

    private void setSliderRight(float x) {
        // Keeps the right handle at or after the marker's right edge and no further than mMaxPos.
        if (x < mSeekPos.right) {
            x = mSeekPos.right;
        } else if (x > mMaxPos) {
            x = mMaxPos;
        }
        mSliderRight.offsetTo(x, mSliderRight.top);
    }

    private void setSeekPos(float x) {
        // Keeps the marker between the left handle's right edge and the right handle's left edge.
        if (x < mSliderLeft.right) {
            x = mSliderLeft.right;
        } else if (x > mSliderRight.left - mSeekPos.width()) {
            x = mSliderRight.left - mSeekPos.width();
        }
        mSeekPos.offsetTo(x, mSeekPos.top);
    }

    public void setDraggableSeek(boolean draggable) {
        // Sets the same handle-locking flag that setTrimFix uses, without changing the bar colour
        // or redrawing.
        mDraggableSlier = draggable;
    }

    public boolean isDraggableSlier() {
        return mDraggableSlier;
    }

    public boolean isChanged() {
        // True when either handle sits more than 10 px from its end of the view, for example the
        // left handle at 12 px; the marker is not checked.
        return Math.abs(mSliderLeft.left - 0) > 10f ||
               Math.abs(mMaxPos - mSliderRight.left) > 10;
    }

    /**
     * 範囲の編集を出来るようにするなどの切り替え
     */
    public void setTrimFix(boolean fix) {
        // Locking only changes state, which shows on the next drawSlider. Unlocking also runs
        // callOnMove, which notifies the listener and redraws only when a listener is set.
        if (fix) {
            mDraggableSlier = false;
            mBarColor = getResources().getColor(R.color.rec);
        } else {
            mDraggableSlier = true;
            mBarColor = getResources().getColor(R.color.green_on);
            callOnMove(false);
        }
    }



    private int posToSec(float pos, float min ,float max) {
        // Maps a position on [min, max] linearly to [0, duration], truncated toward zero: pos 245
        // on 20–470 with duration 9000 gives 225 / 450 * 9000 = 4500.
        float sec = ((float) getDuration() * (pos - min) / (max - min));
        return (int) sec;
    }

    private float secToPos(int sec, float min, float max) {
        // Inverse of posToSec, with no rounding; the setter that receives the result clamps it.
        return ((sec / (float) getDuration()) * (max - min)) + min;
    }

    private void callOnMove(boolean fromPlayer) {
        if (mOnMoveListener != null) {
            mOnMoveListener.onChange(this,
                    posToSec(mSliderLeft.left  , getSliderLeftMinPos(), getSliderLeftMaxPos()),
                    posToSec(mSliderRight.left , getSliderRightMinPos(), getSliderRightMaxPos()),
                    posToSec(mSeekPos.left , getSeekMinPos(), getSeekMaxPos()),
                    fromPlayer);
            drawSlider();
        }
    }
}
