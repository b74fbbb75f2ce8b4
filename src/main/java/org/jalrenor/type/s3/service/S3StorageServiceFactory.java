package org.jalrenor.type.s3.service;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletionException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.exception.S3SdkException;
import org.jalrenor.type.s3.exception.S3ServiceException;

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkServiceException;

/**
 * Builds the S3 storage service of a provider. Every service it hands out reports SDK errors as
 * S3ServiceException (the service answered, with its HTTP status) or S3SdkException (client side), also
 * when an async client wraps them in a CompletionException; the providers' catches rely on that.
 */
@Slf4j
@UtilityClass
public class S3StorageServiceFactory {

    /**
     * The client is chosen by the provider's param awsSdkV2Client (see S3V2Client).
     */
    public static S3StorageService createS3StorageService(S3AwsBinaryProvider provider) {
        S3V2Client client = S3V2Client.fromParam(provider.getParam("awsSdkV2Client"));
        log.debug("Creating S3 storage service with the {} client", client);
        S3StorageService service = switch (client) {
            case SYNC -> new S3StorageServiceV2SyncClient(provider);
            case ASYNC, CRT -> new S3StorageServiceV2AsyncClient(provider, client);
            case STRATEGY -> new S3StorageServiceV2StrategyClient(provider);
        };
        return translatingSdkErrors(service);
    }

    /**
     * An S3-API service on the GCS endpoint for the GCS provider's multipart upload; requests carry the
     * GCP bearer token (CustomGCPSigner). GCS has no UploadPartCopy, so moves are single copies.
     */
    public static S3StorageService createGcpStorageService(BinaryProviderBase provider, String endpoint,
                                                           StaticCredentialsProvider credentialsProvider,
                                                           String bucketName) {
        S3StorageServiceV2SyncClient service = new S3StorageServiceV2SyncClient(
                S3ClientV2Builder.createGcpClient(provider, endpoint, credentialsProvider), bucketName,
                provider.getStorageMetricRegistry(), provider::getContextTracingId) {
            @Override
            public boolean isMultipartCopySupported() {
                return false;
            }
        };
        return translatingSdkErrors(service);
    }

    private static S3StorageService translatingSdkErrors(S3StorageService service) {
        return (S3StorageService) Proxy.newProxyInstance(S3StorageService.class.getClassLoader(),
                new Class<?>[]{S3StorageService.class}, (proxy, method, args) -> {
                    try {
                        Object result = method.invoke(service, args);
                        // A stream read from S3 is marked as such, so a provider can tell it from one
                        // that the rest of the chain answered
                        return result instanceof InputStream in ? new S3ObjectInputStream(in, null) : result;
                    } catch (InvocationTargetException e) {
                        throw translate(e.getCause());
                    }
                });
    }

    static Throwable translate(Throwable thrown) {
        Throwable cause = thrown instanceof CompletionException && thrown.getCause() != null ? thrown.getCause() : thrown;
        if (cause instanceof SdkServiceException serviceException) {
            return new S3ServiceException(serviceException.getMessage(), serviceException.statusCode(), serviceException);
        }
        if (cause instanceof SdkException sdkException) {
            return new S3SdkException(sdkException.getMessage(), sdkException);
        }
        // Anything else the way it was thrown; a checked cause stays inside its CompletionException.
        return cause instanceof RuntimeException || cause instanceof Error ? cause : thrown;
    }
}
