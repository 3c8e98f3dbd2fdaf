package lockscreen.ribbon;

import com.transsion.lockscreen.widget.WidgetBean;

import data.DataLoader;

/** The ribbon widget's events: a shown widget is kept until the screen turns on, when it is seen. */
public class WidgetTracker {
    private WidgetBean pending;

    public void recordWidgetClick(DataLoader loader, WidgetBean widget) {
        loader.track("lockscreen_widget_click", "widgetId", widget.getTraceId(), "source", widget.getSourceName());
    }

    public void recordWidgetShow(WidgetBean widget) {
        pending = widget;
    }

    /** The kept widget, left kept; null when none. */
    public WidgetBean takePending() {
        return pending;
    }

    public void clearPending() {
        pending = null;
    }

    public void sendPending(DataLoader loader, WidgetBean widget) {
        loader.track("lockscreen_widget_show", "widgetId", widget.getTraceId(), "source", widget.getSourceName());
    }
}
