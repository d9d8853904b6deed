/*
 * Replaces the Material switch drawing with a custom shape: a round knob at the left, a filled
 * band to its right joined by slanted edges, the text centred in the band, and a dot in the knob
 * when checked. Colours come from app colour resources, optionally overridden by the UavSwitch
 * styleable attributes. initPaints then copies them into the paints, so initDefaults,
 * parseAttributes and initPaints must run in that order. onMeasure fixes the height at twice the
 * text size, and onDraw derives all geometry from that height and the width, minus padding.
 * Subclasses change only the checked mark, through drawChecked.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.ixsatia.uavconfdetector.R;

public class UavSwitch extends SwitchMaterial {

    final protected static String TAG = "UAV24";
    protected static final int[] backEnableColors = {-8286042, -10773547};
    /**
     * Colours resolved during construction. initPaints copies them into the paints, and
     * setBackgroundColor later overrides backgroundColor.
     */
    private int backgroundColor, backgroundStrokeColor, textColor;
    Paint textPaint;
    /**
     * A stroke-only paint, 5 px wide, that outlines both the band and the knob. Its colour comes
     * from backgroundStrokeColor.
     */
    Paint borderPaint = new Paint() {
        {
            this.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.setStyle(Paint.Style.STROKE);
            this.setStrokeWidth(5);
        }
    };
    /**
     * Fill for the knob. It keeps this fixed colour until setBackgroundColor replaces it.
     */
    Paint switchBack = new Paint() {
        {
            this.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.setColor(0xFFC4D5EC);
        }
    };
    /**
     * Fill for the band behind the text.
     */
    Paint textBack = new Paint() {
        {
            this.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.setStrokeWidth(0);
        }
    };
    /**
     * Fill for the checked mark drawn inside the knob.
     */
    Paint checkPaint = new Paint() {
        {
            this.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.setColor(0xFF41709A);
        }
    };

    public UavSwitch(Context context) {
        super(context);
        initDefaults(context);
        initPaints();
    }

    public UavSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults(context);
        if (attrs != null) {
            parseAttributes(context, attrs, 0);
        }
        initPaints();
    }

    public UavSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults(context);
        if (attrs != null) {
            parseAttributes(context, attrs, defStyle);
        }
        initPaints();
    }

    private void initDefaults(Context context) {
        // This is the widget's own text paint, so the flags and colour set on it also apply to the
        // inherited text measurement. setFlags replaces all existing flags with anti-aliasing
        // alone.
        textPaint = getPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // When attrs are given but do not set backgroundColor, parseAttributes replaces this
        // primary default with secondary.
        backgroundColor = ContextCompat.getColor(context, R.color.primary);
        backgroundStrokeColor = ContextCompat.getColor(context, R.color.black);
        textColor = ContextCompat.getColor(context, R.color.gray_100);
    }

    private void initPaints() {
        textPaint.setColor(textColor);
        borderPaint.setColor(backgroundStrokeColor);
        textBack.setColor(backgroundColor);
    }

    private void parseAttributes(Context context, AttributeSet attrs, int defStyle) {
        // try-with-resources closes the TypedArray, which releases it once the three colours are
        // read.
        try (TypedArray te = context.obtainStyledAttributes(attrs, R.styleable.UavSwitch, defStyle, 0)) {
            backgroundColor = te.getColor(R.styleable.UavSwitch_backgroundColor, ContextCompat.getColor(context, R.color.secondary));
            backgroundStrokeColor = te.getColor(R.styleable.UavSwitch_backgroundStrokeColor, ContextCompat.getColor(context, R.color.black));
            textColor = te.getColor(R.styleable.UavSwitch_textColor, ContextCompat.getColor(context, R.color.gray_100));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        // The knob is a circle whose diameter is availableHeight, at the left. The band spans from
        // x = availableHeight to availableWidth.
        final int availableWidth = getWidth() - paddingLeft - paddingRight;
        final int availableHeight = getHeight() - paddingTop - paddingBottom;
        // Later coordinates start at the content origin because of this translation.
        canvas.translate(paddingLeft, paddingTop);

        // точки на окружности переключателя под углом 45°
        float dx = 0.85355f * availableHeight, dy = 0.14645f * availableHeight;
        // The knob's centre is (h/2, h/2) and its radius h/2, so its 45° points lie at h/2 ±
        // (h/2)·cos45°, which is 0.85355h and 0.14645h. For h = 100, the path starts at (85.4,
        // 14.6), passes the band corners (100,0), (w,0), (w,100) and (100,100), and ends at (85.4,
        // 85.4).
        Path borderPath = new Path();
        borderPath.moveTo(dx, dy);
        borderPath.lineTo(availableHeight, 0);
        borderPath.lineTo(availableWidth, 0);
        borderPath.lineTo(availableWidth, availableHeight);
        borderPath.lineTo(availableHeight, availableHeight);
        borderPath.lineTo(dx, dx);

        // The outline is stroked first and the fill is drawn over it, so only the outer half of
        // the stroke shows. The open path is closed implicitly when it is filled.
        canvas.drawPath(borderPath, borderPaint);


        textBack.setColor(backgroundColor);
        canvas.drawPath(borderPath, textBack);
        // The knob uses the same order, outline then fill, and is drawn over the band's slanted
        // end.
        canvas.drawArc(0, 0, availableHeight, availableHeight, 0, 360, false, borderPaint);
        canvas.drawArc(0, 0, availableHeight, availableHeight, 0, 360, false, switchBack);

        String text = getText().toString();
        Rect rect = getTextBounds();

        // Centres the text in the band: for h = 40, w = 200 and text 60 px wide, x = 40 + 80 − 30
        // = 90. The baseline is the middle plus half the text height.
        float textOffX = availableHeight + (float) (availableWidth - availableHeight) / 2 - (float) rect.width() / 2;
        int textOffY = availableHeight / 2 + rect.height() / 2;

        canvas.drawText(text, textOffX,textOffY , textPaint);

        // The mark is drawn last so it sits on top of the knob fill.
        drawChecked(canvas, availableWidth, availableHeight);

    }

    protected void drawChecked(Canvas canvas, int availableWidth, int availableHeight) {
        if (isChecked()) {
            // A circle of radius h/4 centred in the knob. Its box runs from h/4 to 3h/4.
            float r = availableHeight / 4.0f;
            canvas.drawArc(r, r, 3 * r, 3 * r, 0, 360, false, checkPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getTextBounds();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the normal switch measurement, but the height is forced to twice
        // the text size and ignores heightMeasureSpec. For example, 24 px text gives a view 48 px
        // tall.
        setMeasuredDimension(getMeasuredWidth(), 2 * (int) this.textPaint.getTextSize());
    }

    private Rect getTextBounds() {
        String text = getText().toString();
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // The colour is also stored, because onDraw resets textBack from backgroundColor on every
        // frame. The knob fill takes the same colour.
        backgroundColor = color;
        textBack.setColor(color);
        switchBack.setColor(color);
        this.invalidate();
    }
}
