package snap;

import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the wallpaper pager to whole pages. Where a fling ends is left to the snap listener: it
 * gets the page the fling leaves, the page the fling's speed alone would reach and the fling's
 * direction, and returns the page to settle on.
 */
public class WpSnapHelper extends LinearSnapHelper {

    public interface SnapListener {
        /** forward: towards higher adapter positions. Returns the position to settle on. */
        int onSnap(int currentPosition, int targetPosition, boolean forward);
    }

    private SnapListener snapListener;

    public WpSnapHelper() {
    }

    public void setSnapListener(SnapListener listener) {
        snapListener = listener;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        int count = layoutManager.getItemCount();
        boolean horizontal = layoutManager.canScrollHorizontally();
        // towards the end of the screen (right or bottom): new content comes in from there
        boolean towardsEnd = horizontal ? velocityX > 0 : velocityY > 0;
        View leaving = findLeavingPage(layoutManager, horizontal, towardsEnd);
        if (snapListener == null || leaving == null || count == 0) {
            return target;
        }
        boolean forward = towardsEnd;
        if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            // RTL or reversed layouts put higher positions the other way round
            PointF vector = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager)
                    .computeScrollVectorForPosition(count - 1);
            if (vector != null && (vector.x < 0 || vector.y < 0)) {
                forward = !forward;
            }
        }
        int position = snapListener.onSnap(layoutManager.getPosition(leaving), target, forward);
        return Math.max(0, Math.min(count - 1, position));
    }

    /**
     * The page the fling moves away from: of the pages whose centre is on the side the content
     * leaves towards, the one nearest the pager's centre.
     */
    private static View findLeavingPage(RecyclerView.LayoutManager layoutManager, boolean horizontal, boolean towardsEnd) {
        int center = (horizontal ? layoutManager.getWidth() : layoutManager.getHeight()) / 2;
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int childCenter = horizontal ? (child.getLeft() + child.getRight()) / 2 : (child.getTop() + child.getBottom()) / 2;
            int distance = towardsEnd ? center - childCenter : childCenter - center;
            if (distance >= 0 && distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }
}
