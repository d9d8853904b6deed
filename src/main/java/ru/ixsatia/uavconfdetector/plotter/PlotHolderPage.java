/*
 * Represents one pager page that shows a plot view for a MasterFreqMode and passes scan results
 * and window attach or detach events to callbacks set by the caller. Scan results arrive through
 * accept and go to the acceptor given at construction or later through setOnScanResult. Touches on
 * the plot first pass through a wrapper that keeps the nearest ViewPager2 from taking horizontal
 * drags, then reach the PlotParam's own listener.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.viewpager2.widget.ViewPager2;

import java.util.function.Consumer;

import lombok.Getter;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

public class PlotHolderPage extends ViewHolderPage implements java.util.function.Consumer<ScanResultMsg>{

    @Getter
    protected MasterFreqMode mode;

    private Consumer<ScanResultMsg> scanResultAcceptor;

    @Getter
    private PlotParam plotParam;


    /**
     * Builds a page with no scan result acceptor; one can be set later with setOnScanResult.
     */
    public PlotHolderPage(MasterFreqMode mode, PlotParam plotParam) {
        this(mode, plotParam, null);

        this.plotParam = plotParam;
    }

    public PlotHolderPage(MasterFreqMode mode, PlotParam plotParam, Consumer<ScanResultMsg> scanResultAcceptor) {
        super(plotParam.getPlot());
        this.mode = mode;
        this.plotParam = plotParam;
        this.scanResultAcceptor = scanResultAcceptor;
        // The plot's listener is wrapped rather than set directly, so the pager handling below
        // runs on every event before the delegate sees it.
        this.view.setOnTouchListener(wrapWithDisallowIntercept(plotParam.getTouchListener()));
    }

    public void setOnScanResult(Consumer<ScanResultMsg> scanResultAcceptor) {
        this.scanResultAcceptor = scanResultAcceptor;
    }

    private View.OnTouchListener wrapWithDisallowIntercept(View.OnTouchListener original) {
        return new View.OnTouchListener() {
            private static final float CLICK_THRESHOLD_DP = 8;
            private float startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The click threshold is kept in dp and turned into pixels for the current screen:
                // at a density of 2.75, 8 dp gives 22 px.
                float slopPx = CLICK_THRESHOLD_DP *
                        v.getContext().getResources().getDisplayMetrics().density;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(event.getX() - startX);
                        float dy = Math.abs(event.getY() - startY);
                        // A drag that is more horizontal than vertical, for example dx 30 and dy
                        // 10, stops the pager from intercepting so the plot gets the gesture; a
                        // mostly vertical one hands interception back. The test is repeated on
                        // each move event.
                        disallowOnlyImmediateParent(v, dx > dy);
                        break;

                    case MotionEvent.ACTION_UP:
                        float totalDx = Math.abs(event.getX() - startX);
                        float totalDy = Math.abs(event.getY() - startY);

                        // Both offsets must stay under the threshold for the gesture to count as a
                        // click. A delegate clicks on its own, so the click is only made here
                        // without one.
                        if (original == null && totalDx < slopPx && totalDy < slopPx) {
                            v.performClick();
                        }
                        // Interception is given back at the end of each gesture, so the pager can
                        // swipe again on the next one.
                        disallowOnlyImmediateParent(v, false);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        disallowOnlyImmediateParent(v, false);
                        break;
                }

                // The delegate's result is returned as is; without a delegate, every event is
                // reported as unhandled.
                return original != null && original.onTouch(v, event);
            }

            // Toggles touch interception on the nearest ViewPager2 ancestor only
            private void disallowOnlyImmediateParent(View v, boolean disallow) {
                // The walk starts at the direct parent and stops at the first ViewPager2; with no
                // such ancestor nothing changes.
                ViewParent parent = v.getParent();
                while (parent != null) {
                    if (parent instanceof ViewPager2) {
                        parent.requestDisallowInterceptTouchEvent(disallow);
                        break;
                    }
                    parent = parent.getParent();
                }
            }
        };
    }

    private Consumer<View> onAttachToWindow;
    private Consumer<View> onDetachToWindow;

    public void setOnAttachToWindow(Consumer<View> onAttachToWindow) {
        this.onAttachToWindow = onAttachToWindow;
    }

    public void setOnDetachToWindow(Consumer<View> onDetachToWindow) {
        this.onDetachToWindow = onDetachToWindow;
    }

    @Override
    public void accept(ScanResultMsg scanResultMsg) {
        // Results that arrive while no acceptor is set are dropped, not queued.
        if(scanResultAcceptor != null)
            scanResultAcceptor.accept(scanResultMsg);
    }

    @Override
    public void attachView(View view) {
        if (onAttachToWindow != null)
            onAttachToWindow.accept(view);
    }

    @Override
    public void detachView(View view) {
        if (onDetachToWindow != null)
            onDetachToWindow.accept(view);
    }

}
