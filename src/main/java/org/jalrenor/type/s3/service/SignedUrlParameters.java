package org.jalrenor.type.s3.service;

import lombok.Builder;
import lombok.Value;

/**
 * What a signed download URL is made for: the object's key, the binary's sha1 and length, and the file name
 * the download is saved under.
 */
@Value
@Builder
public class SignedUrlParameters {
    String path;
    String sha1;
    long length;
    String artifactName;
}
