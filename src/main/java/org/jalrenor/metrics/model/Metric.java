package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Value;

/**
 * One reported metric value: for a counter the total, for a speed or a timing the average of its
 * observations; count is the number of observations.
 */
@Value
public class Metric {
    String name;
    Map<String, Object> labels;
    long count;
    double value;
}
