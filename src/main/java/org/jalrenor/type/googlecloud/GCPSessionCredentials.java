package org.jalrenor.type.googlecloud;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.google.auth.oauth2.GoogleCredentials;

import lombok.RequiredArgsConstructor;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * Google credentials handed to the AWS SDK as its credentials, so that the S3-API client of the GCS
 * endpoint can carry them to {@link CustomGCPSigner}. There is no AWS key pair behind them.
 */
@RequiredArgsConstructor
public class GCPSessionCredentials implements AwsCredentials {
    private final GoogleCredentials googleCredentials;

    @Override
    public String accessKeyId() {
        return "gcp";
    }

    @Override
    public String secretAccessKey() {
        return "";
    }

    /**
     * The current OAuth access token, refreshed first when it has expired.
     */
    public String getToken() {
        try {
            googleCredentials.refreshIfExpired();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to refresh the GCP access token", e);
        }
        return googleCredentials.getAccessToken().getTokenValue();
    }
}
