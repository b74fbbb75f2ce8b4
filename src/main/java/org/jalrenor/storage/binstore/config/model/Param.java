package org.jalrenor.storage.binstore.config.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One named configuration value of a binary provider. Params are kept in sets, so two params with the
 * same name are the same param.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(of = "name")
@ToString
public class Param {
    private final String name;
    private final String value;
}
