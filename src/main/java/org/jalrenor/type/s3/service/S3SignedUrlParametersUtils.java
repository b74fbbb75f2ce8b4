package org.jalrenor.type.s3.service;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

@UtilityClass
public class S3SignedUrlParametersUtils {

    /**
     * The parameters of a signed URL for element stored at path; the file name comes from its artifact
     * name header. The URLs made from them do not carry traceId.
     */
    public static SignedUrlParameters generateSignedUrlParameters(BinaryElement element, String path, String traceId) {
        return SignedUrlParameters.builder()
                .path(path)
                .sha1(element.getSha1())
                .length(element.getLength())
                .artifactName(element.getHeaders().get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName()))
                .build();
    }
}
