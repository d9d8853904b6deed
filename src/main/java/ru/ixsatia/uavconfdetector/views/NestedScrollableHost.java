/*
 * Decides, gesture by gesture, whether a ViewPager2 ancestor or this host's first child gets a
 * touch drag. On each intercept pass it finds the nearest pager and checks whether the child can
 * scroll on either axis. It then sets requestDisallowInterceptTouchEvent on its parent.
 * ACTION_DOWN records the start point. The first ACTION_MOVE past the weighted touch slop picks a
 * side by axis and direction. gestureLockedToChild keeps a win by the child until the next
 * ACTION_DOWN.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

public class NestedScrollableHost extends FrameLayout {
    /**
     * Scaled touch slop in pixels, set in both constructors.
     */
    private float touchSlop = 0; //min distance to start recognizing as swipe
    /**
     * Down coordinates in this view's local space, compared against each later ACTION_MOVE.
     */
    private float initialX = 0;
    private float initialY = 0;
    private ViewPager2 parentViewPager;
    private View child;
    /**
     * Set once a move is granted to the child and cleared only on the next ACTION_DOWN, so later
     * moves in the same gesture skip the slop and axis tests.
     */
    private boolean gestureLockedToChild;

    public NestedScrollableHost(@NonNull Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureLockedToChild = false;
    }

    public NestedScrollableHost(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureLockedToChild = false;
    }


    public ViewPager2 getParentViewPager(){
        // Climbs the whole ancestor chain, so the pager need not be the direct parent; returns
        // null when there is none, which makes the intercept handling do nothing.
        ViewParent v = getParent();
        while (v != null && !(v instanceof ViewPager2)){
            v = v.getParent();
        }
        return (ViewPager2) v;
    }

    public View getChild() {
        // Only the first child is used by the scroll checks.
        if (getChildCount() > 0) {
            return getChildAt(0);
        } else {
            return null;
        }
    }

    private boolean canChildScroll(int orientation, float delta) {
        // A finger moving toward larger coordinates drags content toward its start, so the
        // direction is the negated sign: dx = +30 gives -1, i.e. canScrollHorizontally(-1).
        // Orientation 0 is horizontal and 1 vertical, matching ViewPager2's constants.
        int direction = (int) -Math.signum(delta);
        switch (orientation) {
            case 0:
                return getChild().canScrollHorizontally(direction);
            case 1:
                return getChild().canScrollVertically(direction);
            default:
                throw new IllegalStateException("Unexpected value: " + orientation);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs the pager negotiation first, then returns FrameLayout's own decision, so the host
        // only steers ancestors and still lets events reach its child.
        handleInterceptTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        // ViewGroup forwards this request up the hierarchy, so it reaches the pager even through
        // intermediate layouts.
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disallow);
    }

    private void handleInterceptTouchEvent(MotionEvent e) {
        ViewPager2 vp = getParentViewPager();
        if (vp == null)
            return;

        // A second finger keeps the gesture inside the child
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            disallowParentIntercept(true);
            return;
        }

        // 1 - orientationFlag below gives the cross axis.
        int orientationFlag = vp.getOrientation();

        //Let the parent intercept only if the child cannot scroll in any direction
        boolean orientation = canChildScroll(orientationFlag, -1f) || canChildScroll(orientationFlag, 1f);
        boolean antiOrientation = canChildScroll(1 - orientationFlag, -1f) || canChildScroll(1 - orientationFlag, 1f);

        if (orientation || antiOrientation) {

            // Store coordinates of the first touch
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Each new gesture starts unlocked, and the pager is held off until a move shows
                // the direction.
                gestureLockedToChild = false;
                initialX = e.getX();
                initialY = e.getY();
                disallowParentIntercept(true);
                // Keep waiting for ACTION_MOVE that contains info about direction
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (gestureLockedToChild) {
                    disallowParentIntercept(true);
                    return;
                }
                float dx = e.getX() - initialX;
                float dy = e.getY() - initialY;

                boolean isHorizontalScroll = orientationFlag == ViewPager2.ORIENTATION_HORIZONTAL;

                // Calculate the displacement along the x-axis (horizontal) and y-axis (vertical)
                float scaledDx = Math.abs(dx) * (isHorizontalScroll ? .5f : 1f);  //the pager axis movement is weighted by half
                float scaledDy = Math.abs(dy) * (isHorizontalScroll ? 1f : .5f);
                // Make sure movement exceeds the touch slop
                if (scaledDx > touchSlop || scaledDy > touchSlop) {
                    // Match the interceptor axis with swipe gesture angle
                    boolean isMainSwipe = isHorizontalScroll == (scaledDy > scaledDx);
                    if (isMainSwipe) {
                        // Cross-axis drag: the child keeps it only if it can scroll that way on
                        // the cross axis, otherwise the parent may intercept.
                        boolean isDeltaInDirectionOfScroll = canChildScroll(isHorizontalScroll ? 1 : 0, isHorizontalScroll ? dy : dx);
                        if (isDeltaInDirectionOfScroll) {
                            gestureLockedToChild = true;
                            disallowParentIntercept(true);
                        } else {
                            disallowParentIntercept(false);
                        }
                    } else {
                        // Along-pager drag: the child wins only while it can still scroll in the
                        // drag direction, so a child at its edge hands the swipe to the pager.
                        boolean isDeltaInDirectionOfScroll = canChildScroll(orientationFlag, isHorizontalScroll ? dx : dy);
                        if (isDeltaInDirectionOfScroll) {
                            gestureLockedToChild = true;
                            disallowParentIntercept(true);
                        } else {
                            disallowParentIntercept(false);
                        }
                    }
                }
            }
        }
    }
}
