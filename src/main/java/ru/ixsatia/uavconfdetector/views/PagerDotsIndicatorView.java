/*
 * Draws one dot per page in a row or column, plus a filled active shape that slides between dots
 * as pages change. attachTo copies the pager's orientation and adapter count. It then registers a
 * callback whose onPageSelected animates animatedOffset from its current value to the new page
 * index. onMeasure sizes the view from pageCount, dotRadius and dotSpacing. onDraw centers the
 * dots in the actual bounds and places the active shape at the fractional offset, so mid-slide it
 * sits between two dots. setPageCount and setCurrentPage reset or jump the offset without
 * animation.
 */
package ru.ixsatia.uavconfdetector.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import ru.ixsatia.uavconfdetector.R;

/**
 * A lightweight dots indicator that attaches to a {@link ViewPager2} and
 * animates a "filled pill" of size {@code 2×dotRadius} sliding across discrete
 * dots.
 *
 * <p><b>Orientation:</b> supports both horizontal (default) and vertical layouts
 * via the {@code dotsOrientation} XML attribute. For vertical mode the dots are
 * centered horizontally and the pill slides top-bottom.</p>
 */
public class PagerDotsIndicatorView extends View {

    /**
     * Values equal ViewPager2's orientation constants and the integers read from the
     * dotsOrientation attribute.
     */
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL   = 1;

    /**
     * Length of one slide between pages.
     */
    private static final long ANIMATION_DURATION_MS = 300L;

    // State
    private int pageCount      = 0;
    /**
     * Clamped target page; updated when a slide starts, before animatedOffset arrives there.
     */
    private int currentPage    = 0;

    /** Position in the "dot index" space; animated value from 0 to (pageCount-1). */
    private float animatedOffset = 0f;

    // Configuration
    private int orientation   = ORIENTATION_HORIZONTAL;
    /**
     * In pixels; also half the side and the corner radius of the active shape.
     */
    private float dotRadius;
    /**
     * Center-to-center distance between neighbouring dots, in pixels.
     */
    private float dotSpacing;

    // Paints & bounds
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw instead of allocating in onDraw.
     */
    private final RectF pillRect      = new RectF();

    // Animator
    private ValueAnimator slideAnimator;

    // ViewPager link
    private final ViewPager2.OnPageChangeCallback pageChangeCallback =
            new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // ViewPager2 calls this for every selection it reports after attachTo
                    // registers the callback.
                    animateToPage(position);
                }
            };

    // ------------------------------------------------------------------ //
    // Constructors
    // ------------------------------------------------------------------ //

    public PagerDotsIndicatorView(Context context) {
        super(context);
        init(context, null);
    }

    public PagerDotsIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerDotsIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // ------------------------------------------------------------------ //
    // Initialization
    // ------------------------------------------------------------------ //

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Defaults are in dp, converted with the display density: at density 2 the radius is 12 px
        // and the spacing 40 px.
        float density = context.getResources().getDisplayMetrics().density;
        float defaultRadius  = 6f  * density;
        float defaultSpacing = 20f * density;
        int   defaultOrientation = ORIENTATION_HORIZONTAL;

        float   radius      = defaultRadius;
        float   spacing     = defaultSpacing;
        int     inactiveColor = 0x40FFFFFF;
        int     activeColor   = 0xFFFFFFFF;

        // Without attrs the defaults stand and orientation keeps its field value; with attrs, any
        // attribute left out falls back to the same defaults.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PagerDotsIndicatorView);
            try {
                radius      = ta.getDimension(R.styleable.PagerDotsIndicatorView_dotRadius,       defaultRadius);
                spacing     = ta.getDimension(R.styleable.PagerDotsIndicatorView_dotSpacing,      defaultSpacing);
                inactiveColor = ta.getColor(R.styleable.PagerDotsIndicatorView_dotColorInactive,  0x40FFFFFF);
                activeColor   = ta.getColor(R.styleable.PagerDotsIndicatorView_dotColorActive,    0xFFFFFFFF);
                orientation   = ta.getInt  (R.styleable.PagerDotsIndicatorView_dotsOrientation,    defaultOrientation);
            } finally {
                // Recycled in finally so the TypedArray is released even if a read throws.
                ta.recycle();
            }
        }

        this.dotRadius  = radius;
        this.dotSpacing = spacing;
        this.inactivePaint.setColor(inactiveColor);
        this.activePaint.setColor(activeColor);
    }

    // ------------------------------------------------------------------ //
    // Public API
    // ------------------------------------------------------------------ //

    /**
     * Attaches this indicator to the given ViewPager2.
     * Reads the current item count from the adapter automatically.
     */
    public void attachTo(@NonNull ViewPager2 viewPager) {
        // The pager's orientation overrides any dotsOrientation set in XML.
        setOrientation(viewPager.getOrientation() == ViewPager2.ORIENTATION_VERTICAL
                ? ORIENTATION_VERTICAL
                : ORIENTATION_HORIZONTAL);
        // The count is read only here; later adapter changes need another setPageCount call.
        setPageCount(viewPager.getAdapter() != null ? viewPager.getAdapter().getItemCount() : 0);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * Sets the number of pages manually (e.g. if there's no adapter).
     */
    public void setPageCount(int count) {
        // Negative counts become 0. Selection and offset return to the first page, and layout is
        // requested because the measured length depends on the count.
        this.pageCount   = Math.max(0, count);
        this.currentPage = 0;
        this.animatedOffset = 0f;
        requestLayout();
        invalidate();
    }

    /**
     * Jumps to a specific page without animation.
     */
    public void setCurrentPage(int page) {
        // Cancelling first keeps a running slide from overwriting the jump on its next update.
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        currentPage = clamp(page);
        // Offset equal to the page index puts the shape exactly on that dot.
        animatedOffset = currentPage;
        invalidate();
    }

    /**
     * Any value other than ORIENTATION_VERTICAL is measured and drawn horizontally.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
        invalidate();
    }

    /**
     * Size changes, so layout is requested; returning this allows chaining.
     */
    public PagerDotsIndicatorView setDotRadius(float radius) { dotRadius = radius;
        requestLayout(); return this; }

    public PagerDotsIndicatorView setDotSpacing(float spacing) { dotSpacing = spacing;
        requestLayout(); return this; }

    /**
     * Color only affects drawing, so a redraw is enough.
     */
    public PagerDotsIndicatorView setInactiveColor(int color) {
        inactivePaint.setColor(color);
        invalidate(); return this;
    }

    public PagerDotsIndicatorView setActiveColor(int color) {
        activePaint.setColor(color);
        invalidate(); return this;
    }
    // ------------------------------------------------------------------ //
    // Animate pill between pages
    // ------------------------------------------------------------------ //

    private void animateToPage(int targetPage) {
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }

        // currentPage jumps to the target at once while animatedOffset catches up through the
        // animator.
        int newPage = clamp(targetPage);
        currentPage = newPage;

        // Starting from the current offset keeps an interrupted slide continuous: at 1.4 heading
        // to 2, selecting page 0 slides back from 1.4.
        slideAnimator = ValueAnimator.ofFloat(animatedOffset, newPage);
        slideAnimator.setDuration(ANIMATION_DURATION_MS);
        slideAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        // Each frame stores the value that onDraw reads and requests a redraw.
        slideAnimator.addUpdateListener(anim -> {
            animatedOffset = (float) anim.getAnimatedValue();
            invalidate();
        });
        slideAnimator.start();
    }

    // ------------------------------------------------------------------ //
    // Measure
    // ------------------------------------------------------------------ //

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least one dot's footprint is reserved with no pages. For 3 pages, radius 6 px and
        // spacing 20 px: length 20 × 2 + 12 = 52 px, thickness 12 px.
        int n        = Math.max(1, pageCount);
        float totalLength = dotSpacing * (n - 1) + dotRadius * 2;
        float thickness   = dotRadius * 2;

        int w, h;
        if (orientation == ORIENTATION_VERTICAL) {
            // Vertical mode swaps axes; resolveSizeAndState honours EXACTLY and AT_MOST specs, and
            // onDraw centers in whatever size results.
            w = resolveSizeAndState((int) Math.ceil(thickness),   widthMeasureSpec,  0);
            h = resolveSizeAndState((int) Math.ceil(totalLength),  heightMeasureSpec, 0);
        } else {
            w = resolveSizeAndState((int) Math.ceil(totalLength),  widthMeasureSpec,  0);
            h = resolveSizeAndState((int) Math.ceil(thickness),    heightMeasureSpec, 0);
        }
        setMeasuredDimension(w, h);
    }

    // ------------------------------------------------------------------ //
    // Draw
    // ------------------------------------------------------------------ //

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Nothing is drawn with no pages, even though onMeasure reserved space for one dot.
        if (pageCount == 0) return;

        float cx = getWidth()  / 2f;
        float cy = getHeight() / 2f;

        // 1. Draw background dots
        for (int i = 0; i < pageCount; i++) {
            float dx = 0, dy = 0;
            if (orientation == ORIENTATION_VERTICAL) {
                // Dots sit symmetrically around the center: with 3 pages at -1, 0 and +1 spacings,
                // with 4 at -1.5, -0.5, 0.5 and 1.5.
                dy = cy + (i - (pageCount - 1) / 2f) * dotSpacing;
                dx = cx;
            } else {
                dx = cx + (i - (pageCount - 1) / 2f) * dotSpacing;
                dy = cy;
            }
            canvas.drawCircle(dx, dy, dotRadius, inactivePaint);
        }

        // 2. Draw sliding filled pill
        float pillCx, pillCy;
        // Same centering as the dots but with a fractional index: offset 1.5 of 4 pages gives 0,
        // midway between the two middle dots.
        float centerIdx = animatedOffset - (pageCount - 1) / 2f;

        if (orientation == ORIENTATION_VERTICAL) {
            pillCx = cx;
            pillCy = cy + centerIdx * dotSpacing;
            pillRect.set(pillCx - dotRadius, pillCy - dotRadius, pillCx + dotRadius, pillCy + dotRadius);
        } else {
            pillCx = cx + centerIdx * dotSpacing;
            pillCy = cy;
            pillRect.set(pillCx - dotRadius, pillCy - dotRadius, pillCx + dotRadius, pillCy + dotRadius);
        }

        // A square 2×dotRadius wide with corner radius dotRadius, so the shape covers one dot as a
        // circle.
        canvas.drawRoundRect(pillRect, dotRadius, dotRadius, activePaint);
    }

    private int clamp(int page) {
        // With no pages every target maps to 0; with 4 pages, 7 becomes 3 and -2 becomes 0.
        if (pageCount == 0) return 0;
        return Math.max(0, Math.min(page, pageCount - 1));
    }
}
