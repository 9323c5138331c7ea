/*
 * A custom Android view that draws a horizontal progress bar: a background strip, an optional
 * buffer indicator and a progress indicator whose right edges sit at fractions of the view width,
 * with an optional centred line of text beneath. The progress setters clamp values into the range
 * from 0 to their max and invalidate, so onDraw recomputes the positions. Touches on a clickable
 * bar turn the x coordinate into a progress value and ask the OnSeekListener, if one is set,
 * before applying it. Drawables are loaded in init, dropped on detach and reloaded on attach;
 * onDraw and onMeasure read them.
 */
package cn.velrovo.musicgo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MGProgressBar extends View {

    private int mMax;
    private int mProgress;
    private Drawable mBg;
    private Drawable mBarIndicator;
    private Drawable mBufferIndicator;
    private boolean mShowBuffer;
    private TextPaint mPaint;
    private String mText;
    private int mBufferMax;
    private int mBufferProgress;
    private OnSeekListener mListener;
    /**
     * Pixels between the bottom of the background strip and the text line; both onMeasure's height
     * and onDraw's vertical centring count it.
     */
    private static final int SPACING = 5;

    public MGProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MGProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MGProgressBar(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A bar attached again after a detach loads the drawables that the detach dropped.
        if (mBg == null) {
            mBg = getResources().getDrawable(R.drawable.progress_bg);
            mBarIndicator = getResources().getDrawable(R.drawable.progress_indicator);
            mBufferIndicator = getResources().getDrawable(R.drawable.buffer_indicator);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing each callback stops the drawable from referring back to this view; nulling the
        // field makes onAttachedToWindow load it again.
        if (mBg != null) {
            mBg.setCallback(null);
            mBg = null;
        }
        if (mBarIndicator != null) {
            mBarIndicator.setCallback(null);
            mBarIndicator = null;
        }
        if (mBufferIndicator != null) {
            mBufferIndicator.setCallback(null);
            mBufferIndicator = null;
        }
        super.onDetachedFromWindow();
    }

    private void init() {
        mMax = 100;
        mBufferMax = 100;

        mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(getResources().getDimension(R.dimen.progress_font_size));
        mPaint.setColor(Color.WHITE);

        mBg = getResources().getDrawable(R.drawable.progress_bg);
        mBarIndicator = getResources().getDrawable(R.drawable.progress_indicator);
        mBufferIndicator = getResources().getDrawable(R.drawable.buffer_indicator);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int biHeight = mBarIndicator.getIntrinsicHeight();
        int biWidth = mBarIndicator.getIntrinsicWidth();
        int bgHeight = mBg.getIntrinsicHeight();

        int height = getHeight();
        int width = getWidth();

        int x;
        int y;

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int lineHeight = (int) (fm.descent - fm.ascent);
        // Padding
        final int lp = getPaddingLeft();
        // Pos
        y = (height - lineHeight - SPACING - bgHeight) / 2;
        // Progress
        x = (mMax == 0) ? 0 : mProgress * width / mMax;
        final int bufRight = (mBufferMax == 0) ? 0 : mBufferProgress * width / mBufferMax;

        mBg.setBounds(0, y, width, y + bgHeight);
        mBg.draw(canvas);

        canvas.save();
        // Indicators extend biWidth to the left of their position, so near zero progress the clip
        // cuts off the part that would fall inside the left padding.
        canvas.clipRect(new Rect(lp, 0, width, height));
        if (mShowBuffer) {
            mBufferIndicator.setBounds(bufRight - biWidth, y, bufRight, y + biHeight);
            mBufferIndicator.draw(canvas);
        }
        mBarIndicator.setBounds(x - biWidth, y, x, y + biHeight);
        mBarIndicator.draw(canvas);
        canvas.restore();

        if (!TextUtils.isEmpty(mText)) {
            // Moves y from the strip top to the text baseline; ascent is negative, so subtracting
            // it adds the height above the baseline.
            y += bgHeight + SPACING - fm.ascent;
            String text = mText;
            int tW = (int) mPaint.measureText(text);
            if (tW > width) {
                // Only this draw shows the shortened text; mText stays whole for a wider bar and
                // getText.
                text = TextUtils.ellipsize(text, mPaint, width, TextUtils.TruncateAt.END)
                        .toString();
                tW = (int) mPaint.measureText(text);
            }
            canvas.drawText(text, (width - tW) / 2, y, mPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Same sum onDraw centres: strip height, one text line and SPACING.
        int h = (int) (mBg.getIntrinsicHeight() + fm.descent - fm.ascent) + SPACING;
        // The result never exceeds what super measured, and the width is also capped at the
        // background's intrinsic width.
        setMeasuredDimension(Math.min(mBg.getIntrinsicWidth(), getMeasuredWidth()),
                Math.min(h, getMeasuredHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-clickable bar still consumes every touch but never seeks.
        if (!isClickable())
            return true;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int width = getWidth();
                // E.g. width 200, touch at x 50, max 100 gives 25; touches dragged past either
                // edge give values outside the range, which setProgress clamps.
                int progress = mMax * x / width;
                if (mListener == null || mListener.shouldSeek(progress))
                    setProgress(progress);
                break;

            default:
                // Up, cancel and other actions get the default View handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        // The current progress is not re-clamped here; only the next setProgress clamps it against
        // the new max.
        mMax = max;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // E.g. max 100: 130 becomes 100 and -5 becomes 0.
        mProgress = Math.min(mProgress, mMax);
        mProgress = Math.max(0, mProgress);
        invalidate();
    }

    public int getBufferMax() {
        return mBufferMax;
    }

    public void setBufferMax(int bufferMax) {
        // No invalidate is called here, so the new max shows only on the next redraw;
        // setShowBuffer behaves the same way.
        this.mBufferMax = bufferMax;
    }

    public int getBufferProgress() {
        return mBufferProgress;
    }

    public void setBufferProgress(int bufferProgress) {
        mBufferProgress = bufferProgress;
        mBufferProgress = Math.min(mBufferProgress, mBufferMax);
        mBufferProgress = Math.max(0, mBufferProgress);
        invalidate();
    }

    public boolean isShowBuffer() {
        return mShowBuffer;
    }

    public void setShowBuffer(boolean showBuffer) {
        this.mShowBuffer = showBuffer;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
        invalidate();
    }

    /**
     * With a null listener, every touch seek is applied.
     */
    public void setOnSeekListener(OnSeekListener l) {
        mListener = l;
    }

    public static interface OnSeekListener {
        /**
         * Decides whether a touch seek is applied to the bar.
         * 
         * @param progress the progress the user touched.
         * @return true to set the bar to this progress.
         */
        boolean shouldSeek(int progress);
    }
}
