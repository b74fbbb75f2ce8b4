/*
 * Maps each header constant to its key string in the headers maps of BinaryElement, BinaryStream
 * and BinaryElementRequest, so code looks headers up by constant rather than by literal.
 */
package org.jalrenor.storage.binstore.ifc.model;

import lombok.Getter;

/**
 * Headers a request or a binary carries, by the name they have in the headers map.
 */
@Getter
public enum BinaryElementHeaders {
    ARTIFACT_NAME("artifactName"),
    ARTIFACT_PATH("artifactPath"),
    CONTENT_TYPE("contentType"),
    FEDERATED_REPO("federatedRepo"),
    LOCAL_ONLY("localOnly"),
    ORIGIN_PACKAGE_TYPE("originPackageType"),
    ORIGIN_PROJECT_KEY("originProjectKey"),
    ORIGIN_REPOSITORY_KEY("originRepoKey"),
    ORIGIN_REPO_TYPE("originRepoType"),
    PACKAGE_TYPE("packageType"),
    PROJECT_KEY("projectKey"),
    REPOSITORY_KEY("repoKey"),
    REPO_TYPE("repoType"),
    SKIP_BLOBS("skipBlobs"),
    SKIP_BLOBS_NEWER_THAN_DAYS("skipBlobsNewerThanDays"),
    SKIP_CACHE("skipCache"),
    SKIP_FEDERATED("skipFederated"),
    STORAGE_TYPE("storageType"),
    SUBJECT("subject"),
    TRACE_ID("traceId"),
    USERNAME("username");

    /**
     * Keys are camelCase and can be shorter than the constant, e.g. ORIGIN_REPOSITORY_KEY is
     * stored as originRepoKey.
     */
    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }
}
