package com.transsion.lockscreen.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Collects the widgets shown (their source and trace id) and hands the batch to a sink: on
 * flush(), or at once for each one when built with reportEach. buildReport turns a batch into
 * the lists an image-show event carries.
 */
public class WidgetReporter {
    private final boolean reportEach;
    private final Consumer<Map> sink;
    private final Map<String, List<String>> pending = new LinkedHashMap<>();

    /** The ids and sources of a batch: "source#traceId" per shown widget, each source once. */
    public static class ReportResult {
        public final List<String> ids = new ArrayList<>();
        public final List<String> sources = new ArrayList<>();
    }

    public WidgetReporter(boolean reportEach, Consumer<Map> sink) {
        this.reportEach = reportEach;
        this.sink = sink;
    }

    /** Notes one widget shown. */
    public synchronized void reportClick(String source, String traceId) {
        pending.computeIfAbsent(source == null ? "" : source, k -> new ArrayList<>()).add(traceId);
        if (reportEach) {
            flush();
        }
    }

    /** Hands what was noted since the last flush to the sink; nothing when there is nothing. */
    public synchronized void flush() {
        if (pending.isEmpty()) {
            return;
        }
        Map<String, List<String>> batch = new LinkedHashMap<>(pending);
        pending.clear();
        sink.accept(batch);
    }

    public static ReportResult buildReport(Map data) {
        ReportResult result = new ReportResult();
        if (data == null) {
            return result;
        }
        for (Object entryObject : data.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            String source = String.valueOf(entry.getKey());
            result.sources.add(source);
            if (entry.getValue() instanceof List) {
                for (Object id : (List) entry.getValue()) {
                    result.ids.add(source + "#" + id);
                }
            }
        }
        return result;
    }
}
