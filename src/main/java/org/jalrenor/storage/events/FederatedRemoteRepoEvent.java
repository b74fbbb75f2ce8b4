package org.jalrenor.storage.events;

import java.util.EventObject;

import lombok.Getter;

/**
 * Published when a federated provider goes to the remotes of a repo.
 */
@Getter
public class FederatedRemoteRepoEvent extends EventObject {
    private final String repoKey;

    public FederatedRemoteRepoEvent(Object source, String repoKey) {
        super(source);
        this.repoKey = repoKey;
    }
}
