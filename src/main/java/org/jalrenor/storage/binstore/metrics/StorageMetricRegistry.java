package org.jalrenor.storage.binstore.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

import org.jalrenor.metrics.model.Metric;

/**
 * One provider's metrics, kept per metric and label set.
 */
public class StorageMetricRegistry {
    private static final Map<String, Object> NO_LABELS = Map.of();

    private final Map<BinaryStoreMetric, Map<Map<String, Object>, Series>> series = new ConcurrentHashMap<>();

    private static final class Series {
        final LongAdder count = new LongAdder();
        final DoubleAdder sum = new DoubleAdder();
    }

    private Series series(BinaryStoreMetric metric, Map<String, Object> labels) {
        return series.computeIfAbsent(metric, m -> new ConcurrentHashMap<>())
                .computeIfAbsent(labels == null ? NO_LABELS : labels, l -> new Series());
    }

    /**
     * Makes the label set report (as 0) before its first observation.
     */
    public void registerLabelsToMetric(BinaryStoreMetric metric, Map<String, Object> labels) {
        series(metric, labels);
    }

    public void inc(BinaryStoreMetric metric) {
        inc(metric, 1, NO_LABELS);
    }

    public void inc(BinaryStoreMetric metric, long amount) {
        inc(metric, amount, NO_LABELS);
    }

    public void inc(BinaryStoreMetric metric, long amount, Map<String, Object> labels) {
        Series s = series(metric, labels);
        s.count.increment();
        s.sum.add(amount);
    }

    /**
     * Records bytes per second since startMillis (an elapsed time under 1 ms counts as 1 ms).
     */
    public void observeSpeed(BinaryStoreMetric metric, long bytes, long startMillis) {
        long elapsed = Math.max(1, System.currentTimeMillis() - startMillis);
        Series s = series(metric, NO_LABELS);
        s.count.increment();
        s.sum.add(bytes * 1000d / elapsed);
    }

    /**
     * Runs the action and records its duration in millis, also when it throws.
     */
    public void time(BinaryStoreMetric metric, Runnable action) {
        long start = System.currentTimeMillis();
        try {
            action.run();
        } finally {
            Series s = series(metric, NO_LABELS);
            s.count.increment();
            s.sum.add(System.currentTimeMillis() - start);
        }
    }

    /**
     * One Metric per label set of each given metric that has been registered or observed.
     */
    public List<Metric> collectAndMap(List<BinaryStoreMetric> metrics) {
        List<Metric> result = new ArrayList<>();
        for (BinaryStoreMetric metric : metrics) {
            series.getOrDefault(metric, Map.of()).forEach((labels, s) -> {
                long count = s.count.sum();
                double value = metric.isAverage() ? (count == 0 ? 0 : s.sum.sum() / count) : s.sum.sum();
                result.add(new Metric(metric.name(), labels, count, value));
            });
        }
        return result;
    }
}
