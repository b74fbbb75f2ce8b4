package org.jalrenor.storage.binstore.config.model;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

/**
 * How one provider is configured: its id, its type (the nativeName of its
 * {@code @BinaryProviderClassInfo}) and its params.
 */
@Getter
public class ProviderMetaData {
    private final String id;
    private final String type;
    private final Set<Param> params = new LinkedHashSet<>();

    public ProviderMetaData(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Adds the param, replacing one of the same name.
     */
    public void addParam(Param param) {
        params.remove(param);
        params.add(param);
    }

    public String getParamValue(String name) {
        return params.stream().filter(p -> p.getName().equals(name)).findFirst().map(Param::getValue).orElse(null);
    }
}
