/*
 * Text view that paints its own filled, bordered box inside the padding and draws its text centred
 * in it. Fill and border colours come from the borderColor and backColor XML attributes, falling
 * back to hard-coded defaults. A fixed grey fill replaces the fill colour while the view is
 * disabled.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ru.ixsatia.uavconfdetector.R;

public class LegendView extends AppCompatTextView {

    private int mBorderColor = 0xFF41709A; // TODO: use a default from R.color...
    private int mBackColor = 0xFF00B050; // TODO: use a default from R.color...
    /**
     * Not read from attributes; onDraw uses it in place of mBackColor whenever isEnabled() is
     * false.
     */
    private int mDisableBackColor = 0xFF8190A6; // блеклый, неактивный

    private TextPaint mTextPaint;
    private Paint mBorderPaint;
    private Paint mBackPaint;

    public LegendView(Context context) {
        super(context);
        init(null, 0);
    }

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LegendView, defStyle, 0);

        // The field's current value is the fallback when the attribute is absent, so the defaults
        // above only apply then.
        mBorderColor = a.getColor(
                R.styleable.LegendView_borderColor,
                mBorderColor);

        mBackColor = a.getColor(
                R.styleable.LegendView_backColor,
                mBackColor);

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = getPaint();
        // setFlags replaces every existing flag with anti-aliasing alone.
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // The paints are built only after the attributes are read, so their initial colours
        // reflect the XML values.
        mBorderPaint = new Paint() {
            {
                this.setFlags(Paint.ANTI_ALIAS_FLAG);
                this.setColor(mBorderColor);
                this.setStyle(Style.STROKE);
                // The stroke is centred on the rectangle edge, so about 2.5 px of it falls on each
                // side of the content box.
                this.setStrokeWidth(5);
            }
        };

        mBackPaint = new Paint() {
            {
                this.setFlags(Paint.ANTI_ALIAS_FLAG);
                this.setColor(mBackColor);
            }
        };


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // TODO: consider storing these as member variables to reduce
        // allocations per draw cycle.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        // After translating, the content box runs from 0,0 to contentWidth,contentHeight.
        canvas.translate(paddingLeft, paddingTop);
        // The fill colour is chosen on every draw, which overrides whatever setBackColor put on
        // the paint while the view is disabled.
        mBackPaint.setColor(isEnabled() ? mBackColor : mDisableBackColor);
        canvas.drawRect(0, 0, contentWidth, contentHeight, mBackPaint);
        canvas.drawRect(0, 0, contentWidth, contentHeight, mBorderPaint);
        String text = getText().toString();
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);

        // x is the centre because the paint aligns text to CENTER; y is the baseline, e.g. a
        // content height of 40 with text bounds 12 high gives 26.
        canvas.drawText(text, contentWidth / 2f, contentHeight / 2f + bounds.height() / 2f, mTextPaint);
    }

    public int getBackColor() {
        return mBackColor;
    }

    /**
     * The setters update the field and the paint but do not invalidate, so the new colour shows on
     * the next redraw.
     */
    public void setBackColor(int backColor) {
        mBackColor = backColor;
        mBackPaint.setColor(backColor);
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        mBorderPaint.setColor(borderColor);
    }

    public int getBorderColor() {
        return mBorderColor;
    }
}
