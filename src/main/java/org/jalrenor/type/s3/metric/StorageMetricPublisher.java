/*
 * The SDK hands publish the metric collection of each API call; publish folds it into LongAdder
 * totals kept per operation in a concurrent map, so client threads add up without locks.
 * getMetrics reads the running sums at any time without resetting them.
 */
package org.jalrenor.type.s3.metric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.jalrenor.metrics.model.Metric;

import software.amazon.awssdk.core.metrics.CoreMetric;
import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;

/**
 * Receives the request metrics of a provider's S3 clients and keeps, per S3 operation, the number of calls,
 * the failed calls, the retries and the total call time. getMetrics gives them back labelled with the
 * provider id and the operation.
 */
public class StorageMetricPublisher implements MetricPublisher {
    static final String API_CALLS = "s3ApiCalls";
    static final String API_CALL_FAILURES = "s3ApiCallFailures";
    static final String API_CALL_RETRIES = "s3ApiCallRetries";
    static final String API_CALL_DURATION_MILLIS = "s3ApiCallDurationMillis";

    /**
     * Entries are only ever added, so every count is cumulative since this publisher was created.
     */
    private final Map<String, OperationStats> operations = new ConcurrentHashMap<>();

    @Override
    public void publish(MetricCollection metricCollection) {
        // Calls whose collection has no operation name are counted together under "unknown".
        String operation = metricCollection.metricValues(CoreMetric.OPERATION_NAME).stream().findFirst().orElse("unknown");
        OperationStats stats = operations.computeIfAbsent(operation, name -> new OperationStats());
        stats.calls.increment();
        // A call counts as failed only when a false success value is present; a collection with no
        // success value counts as a call but not as a failure.
        if (metricCollection.metricValues(CoreMetric.API_CALL_SUCCESSFUL).contains(Boolean.FALSE)) {
            stats.failures.increment();
        }
        // Retry counts add up across calls: two calls with 1 and 2 retries give 3.
        metricCollection.metricValues(CoreMetric.RETRY_COUNT).forEach(stats.retries::add);
        // Each duration is cut to whole milliseconds before it is summed.
        metricCollection.metricValues(CoreMetric.API_CALL_DURATION).stream().mapToLong(Duration::toMillis)
                .forEach(stats.durationMillis::add);
    }

    public List<Metric> getMetrics(String providerId) {
        List<Metric> metrics = new ArrayList<>();
        operations.forEach((operation, stats) -> {
            Map<String, Object> labels = Map.of("providerId", providerId, "operation", operation);
            long calls = stats.calls.sum();
            // Each metric carries the call count as its third argument; for the call metric it is
            // also the value.
            metrics.add(new Metric(API_CALLS, labels, calls, calls));
            metrics.add(new Metric(API_CALL_FAILURES, labels, calls, stats.failures.sum()));
            metrics.add(new Metric(API_CALL_RETRIES, labels, calls, stats.retries.sum()));
            // Duration is a mean per call: 3 calls totalling 450 ms give 150.0. The zero check
            // matters because a concurrent read can see an entry before its first increment.
            metrics.add(new Metric(API_CALL_DURATION_MILLIS, labels, calls, calls == 0 ? 0 : (double) stats.durationMillis.sum() / calls));
        });
        return metrics;
    }

    @Override
    public void close() {
        // Nothing is held outside this object.
    }

    private static final class OperationStats {
        private final LongAdder calls = new LongAdder();
        private final LongAdder failures = new LongAdder();
        private final LongAdder retries = new LongAdder();
        private final LongAdder durationMillis = new LongAdder();
    }
}
