/*
 * An immutable pair, equal when both values are equal.
 */
package org.jalrenor.security.util;

import lombok.Value;

@Value
public class Pair<F, S> {
    F first;
    S second;
}
