package snap;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns every fling of the wallpaper pager into exactly one page in the fling's direction, so a
 * hard fling does not skip pages and a soft one still turns the page.
 */
public class TouchHelper {

    public TouchHelper() {
    }

    public int onSnap(int currentPosition, int targetPosition, boolean forward) {
        if (currentPosition == RecyclerView.NO_POSITION) {
            return targetPosition;
        }
        return forward ? currentPosition + 1 : currentPosition - 1;
    }
}
