/*
 * A custom View that draws a progress bar from two bitmaps: a background image, and a fill image
 * cut off at the current percentage. init reads the background drawable, fill drawable and
 * starting value from XML attributes, then shrinks the fill so it fits inside the background.
 * onSizeChanged scales both bitmaps down when the view is smaller than the background and sets
 * startX to centre them horizontally. onDraw paints the background, then draws the fill in an
 * offscreen layer and erases the part beyond the progress. update sets a value from 0 to 100 and
 * redraws; destroy recycles both bitmaps, so the view should not draw afterwards.
 */
package org.egret.java.MahjongAndroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.egret.java.MahjongAndroid.R;

public class LoadingProgressBar extends View {
    private Paint mPaint;
    private Bitmap mBmpBg, mBmpProgress; // 进度条背景和进度
    private int mBmpBgWidth, mBmpBgHeight, mBmpProgressWidth, mBmpProgressHeight;
    private int mProgress, mWidth, mHeight, startX;
    private float mPerWidth;
    private static final String TAG = "flz";

    public LoadingProgressBar(Context context) {
        this(context, null);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingProgressBar);
        int bgResId = typedArray.getResourceId(R.styleable.LoadingProgressBar_bgSrc, R.drawable.icon_bg_update);
        int progressResId = typedArray.getResourceId(R.styleable.LoadingProgressBar_progressSrc, R.drawable.icon_progress_update);

        mProgress = typedArray.getInt(R.styleable.LoadingProgressBar_progressValue, 0);
        typedArray.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        mBmpBg = BitmapFactory.decodeResource(getResources(), bgResId);
        mBmpBgWidth = mBmpBg.getWidth();
        mBmpBgHeight = mBmpBg.getHeight();
        // Float, so that e.g. a 350 px background gives 3.5 px per percent and 99% reaches 346 px.
        mPerWidth = mBmpBgWidth / 100f;

        mBmpProgress = BitmapFactory.decodeResource(getResources(), progressResId);
        mBmpProgressWidth = mBmpProgress.getWidth();
        mBmpProgressHeight = mBmpProgress.getHeight();
        // A fill as large as the background is cut to 10 px less in that dimension, so it fits
        // inside the background with room for the (3, 4) offset used in onDraw.
        if (mBmpProgressWidth >= mBmpBgWidth) {
            mBmpProgressWidth = mBmpBgWidth - 10;
        }
        if (mBmpProgressHeight >= mBmpBgHeight) {
            mBmpProgressHeight = mBmpBgHeight - 10;
        }

        mBmpProgress = Bitmap.createScaledBitmap(
                mBmpProgress, mBmpProgressWidth, mBmpProgressHeight, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBmpBg, startX, 0, mPaint);

        // At 0 only the background is shown.
        if (mProgress <= 0) {
            return;
        }

        int left;
        // At 100 the erase rectangle has zero width, so nothing is cleared and the whole fill
        // stays visible.
        if (mProgress >= 100) {
            left = mBmpBgWidth;
        } else {
            // For example, with a 350 px background, 40% gives 140 px.
            left = (int) (mPerWidth * mProgress);
        }

        // The offscreen layer limits CLEAR to the fill drawn into it. Without it, the background
        // already on the canvas would be erased too. restoreToCount then composites the layer
        // back.
        int saveCount = canvas.saveLayer(
                new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
                null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(mBmpProgress, 3 + startX, 4, mPaint);
        // With CLEAR only the destination rectangle matters: everything from left to the right
        // edge of the centred background is erased, which hides the unfilled part.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawBitmap(mBmpBg,
                new Rect(100, 0, mBmpBgWidth, mBmpBgHeight),
                new Rect(left + startX, 0, mBmpBgWidth + startX,      mBmpBgHeight),
                mPaint);
        // mPaint is shared with the background draw at the top of onDraw, so leaving CLEAR set
        // would erase the background on the next frame.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skips rescaling when the size is unchanged; both fields start at 0.
        if (this.mWidth == w && this.mHeight == h) {
            return;
        }

        this.mWidth = w;
        this.mHeight = h;
        Log.e(TAG, "mWidth == " + this.mWidth + ",    mHeight == " + this.mHeight);

        int bgWidth = 0, bgHeight = 0;
        boolean isChanged = false;
        // Bitmaps only shrink, never grow, and keep their aspect ratio; width is checked first.
        // For example, a 300 px wide view with a 350x50 background gives 300x42, since 300/350*50
        // is about 42.86.
        if (mWidth < mBmpBgWidth) {
            bgWidth = mWidth;
            bgHeight = (int) (mWidth * 1.0 / mBmpBgWidth * mBmpBgHeight);
            isChanged = true;
        } else if (mHeight < mBmpBgHeight) {
            bgWidth = (int) (mHeight * 1.0 / mBmpBgHeight * mBmpBgWidth);
            bgHeight = mHeight;
            isChanged = true;
        }

        if (isChanged) {
            mBmpBgWidth = bgWidth;
            mBmpBgHeight = bgHeight;
            mBmpProgressWidth = mBmpBgWidth - 10;
            mBmpProgressHeight = mBmpBgHeight - 10;
            mPerWidth = mBmpBgWidth / 100f;

            // The current bitmaps are scaled, so each later shrink works from the already scaled
            // images.
            mBmpBg = Bitmap.createScaledBitmap(mBmpBg, mBmpBgWidth, mBmpBgHeight, true);
            mBmpProgress = Bitmap.createScaledBitmap(mBmpProgress, mBmpProgressWidth, mBmpProgressHeight, true);
        }

        // For example, a 400 px view with a 350 px background gives startX = 25.
        startX = (w - mBmpBgWidth) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are used whatever their mode, so wrap_content fills the space the parent
        // offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void update(int progress) {
        // Out-of-range values throw and leave the current progress unchanged.
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("进度为0~100");
        }

        this.mProgress = progress;

        invalidate();
    }

    public void destroy() {
        // The isRecycled checks make a second destroy call do nothing.
        if (mBmpBg != null && !mBmpBg.isRecycled()) {
            mBmpBg.recycle();
        }

        if (mBmpProgress != null && !mBmpProgress.isRecycled()) {
            mBmpProgress.recycle();
        }
    }
}
