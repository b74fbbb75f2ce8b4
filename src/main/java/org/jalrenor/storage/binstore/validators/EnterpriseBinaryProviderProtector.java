package org.jalrenor.storage.binstore.validators;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.config.BinaryStoreConfigService;

/**
 * The licence check of enterprise providers. No licence can be verified here, so it refuses
 * always; no key, setting or flag passes it.
 */
public class EnterpriseBinaryProviderProtector implements BinaryProviderProtector {
    private final Class<?> providerClass;
    private final String endpoint;

    public EnterpriseBinaryProviderProtector(Class<?> providerClass, String endpoint,
            BinaryStoreConfigService configService) {
        this.providerClass = providerClass;
        this.endpoint = endpoint;
    }

    @Override
    public void assertPermitted(String message) {
        throw new IllegalStateException(message + " (" + providerClass.getSimpleName()
                + (endpoint == null ? "" : ", endpoint " + endpoint) + "): no licence could be verified");
    }
}
