package org.jalrenor.type.googlecloud;

import software.amazon.awssdk.auth.signer.AwsSignerExecutionAttribute;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.signer.Signer;
import software.amazon.awssdk.http.SdkHttpFullRequest;

/**
 * Signs the S3-API requests to the GCS endpoint: GCS takes the OAuth bearer token of the
 * {@link GCPSessionCredentials} that the client was built with instead of an AWS signature.
 */
@SuppressWarnings("deprecation")
public class CustomGCPSigner implements Signer {

    @Override
    public SdkHttpFullRequest sign(SdkHttpFullRequest request, ExecutionAttributes executionAttributes) {
        Object credentials = executionAttributes.getAttribute(AwsSignerExecutionAttribute.AWS_CREDENTIALS);
        if (!(credentials instanceof GCPSessionCredentials gcpCredentials)) {
            throw new IllegalStateException("The GCP signer needs GCPSessionCredentials");
        }
        return request.toBuilder().putHeader("Authorization", "Bearer " + gcpCredentials.getToken()).build();
    }
}
