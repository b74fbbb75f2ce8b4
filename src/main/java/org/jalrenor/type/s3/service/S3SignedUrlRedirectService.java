package org.jalrenor.type.s3.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.record.S3GeneratePresignedUrlRequestRecord;

import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.services.cloudfront.CloudFrontUtilities;
import software.amazon.awssdk.services.cloudfront.model.CannedSignerRequest;

/**
 * Makes the download URL of an S3 provider's redirect: a CloudFront signed URL when a CloudFront domain, key
 * pair id and private key are configured and the binary is within cloudFrontFileSizeLimit (0: no limit),
 * otherwise an S3 presigned GET. Both make the download save under the artifact's name.
 */
@Slf4j
public class S3SignedUrlRedirectService {
    private final S3StorageService s3Service;
    private final String providerId;
    private final String bucketName;
    private final String cloudFrontDomainName;
    private final String cloudFrontKeyPairId;
    private final PrivateKey cloudFrontPrivateKey;
    private final boolean httpsOnly;
    private final int signedUrlExpirySeconds;
    private final long cloudFrontFileSizeLimit;

    /**
     * cloudFrontPrivateKey is the PEM text of a PKCS#8 RSA key. isAol is the host's cloud flag; the URLs
     * made here do not depend on it.
     */
    public S3SignedUrlRedirectService(S3StorageService s3Service, String providerId, String bucketName,
                                      String cloudFrontDomainName, String cloudFrontKeyPairId,
                                      String cloudFrontPrivateKey, boolean httpsOnly, int signedUrlExpirySeconds,
                                      long cloudFrontFileSizeLimit, BooleanSupplier isAol) {
        this.s3Service = s3Service;
        this.providerId = providerId;
        this.bucketName = bucketName;
        this.cloudFrontDomainName = StringUtils.removeEnd(cloudFrontDomainName, "/");
        this.cloudFrontKeyPairId = cloudFrontKeyPairId;
        this.cloudFrontPrivateKey = StringUtils.isBlank(cloudFrontPrivateKey) ? null : parsePrivateKey(cloudFrontPrivateKey);
        this.httpsOnly = httpsOnly;
        this.signedUrlExpirySeconds = signedUrlExpirySeconds;
        this.cloudFrontFileSizeLimit = cloudFrontFileSizeLimit;
    }

    /**
     * Null when the expiry setting is not a positive number of seconds.
     */
    public SignedUrl getSignedUrl(SignedUrlParameters parameters) {
        if (!CommonCloudProviderMethods.isSignedUrlExpiryValid(signedUrlExpirySeconds, providerId)) {
            return null;
        }
        String contentDisposition = CommonCloudProviderMethods.getContentDisposition(parameters.getArtifactName());
        if (useCloudFront(parameters.getLength())) {
            log.debug("Signing CloudFront URL for {}", parameters.getSha1());
            String resourceUrl = (httpsOnly ? "https://" : "http://") + cloudFrontDomainName + "/" + parameters.getPath()
                    + "?response-content-disposition=" + URLEncoder.encode(contentDisposition, StandardCharsets.UTF_8);
            String url = CloudFrontUtilities.create().getSignedUrlWithCannedPolicy(CannedSignerRequest.builder()
                    .resourceUrl(resourceUrl)
                    .keyPairId(cloudFrontKeyPairId)
                    .privateKey(cloudFrontPrivateKey)
                    .expirationDate(Instant.now().plusSeconds(signedUrlExpirySeconds))
                    .build()).url();
            return new SignedUrl(url, RedirectType.CLOUD_FRONT);
        }
        log.debug("Presigning S3 URL for {}", parameters.getSha1());
        String url = s3Service.generatePresignedUrl(new S3GeneratePresignedUrlRequestRecord(bucketName,
                parameters.getPath(), SdkHttpMethod.GET, Duration.ofSeconds(signedUrlExpirySeconds),
                contentDisposition, null, null)).toString();
        // The scheme is not part of the signature, so the URL stays valid over https.
        if (httpsOnly && url.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        }
        return new SignedUrl(url, RedirectType.S3);
    }

    private boolean useCloudFront(long length) {
        return StringUtils.isNoneBlank(cloudFrontDomainName, cloudFrontKeyPairId) && cloudFrontPrivateKey != null
                && (cloudFrontFileSizeLimit <= 0 || length <= cloudFrontFileSizeLimit);
    }

    private static PrivateKey parsePrivateKey(String pem) {
        String base64 = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("cloudFrontPrivateKey is not a PEM PKCS#8 RSA private key", e);
        }
    }
}
