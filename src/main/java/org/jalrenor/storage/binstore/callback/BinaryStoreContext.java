package org.jalrenor.storage.binstore.callback;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;

/**
 * What the host shares with all providers: settings, thread pools, and what only the host knows
 * (tokens for other nodes, the members of a federated repo), which it sets here.
 */
@Getter
public class BinaryStoreContext {
    private final BinaryStoreConfigService binaryStoreConfigService;
    private final BinaryStoreExecutorFactory binaryStoreExecutorFactory = new BinaryStoreExecutorFactory();
    @Setter
    private Supplier<AuthenticationTokenProvider> tokenProvider = () -> {
        throw new IllegalStateException("The host gave no authentication token provider");
    };
    /**
     * Repo key to the base URLs of the other members of its federation.
     */
    @Setter
    @Getter(AccessLevel.NONE)
    private Function<String, List<String>> federatedMembersLookup;

    public BinaryStoreContext(BinaryStoreConfigService binaryStoreConfigService) {
        this.binaryStoreConfigService = binaryStoreConfigService;
    }

    /**
     * @throws FederationClientException when the host gave no lookup or the lookup fails
     */
    public List<String> getFederatedMemberUrls(String repoKey) {
        if (federatedMembersLookup == null) {
            throw new FederationClientException("The host gave no federated members lookup", null);
        }
        try {
            return federatedMembersLookup.apply(repoKey);
        } catch (RuntimeException e) {
            throw new FederationClientException("Failed to get the federation members of " + repoKey, e);
        }
    }
}
