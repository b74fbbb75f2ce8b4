/*
 * Stores binaries as S3 objects keyed by sha1 and serves them back. It acts as one provider in a
 * chain, so download misses and, when asked, existence misses fall through to next(). initialize
 * reads the provider parameters, builds the S3 storage service, optionally creates the bucket, and
 * wires up the multipart upload service and, when enabled, the signed url redirect service; the
 * other methods rely on the fields it sets. Uploads, downloads, existence checks and deletes all
 * map a sha1 to an object key through getRelativePath. A shared cache of sha1s known to be present
 * is filled by uploads and existence checks and cleared on delete, which lets redirect checks skip
 * a call to S3.
 */
package org.jalrenor.type.s3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.binstore.validators.EnterpriseBinaryProviderProtector;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.S3CompatibleMultipartUploadService;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.metric.StorageMetricPublisher;
import org.jalrenor.type.s3.record.S3ObjectRecord;
import org.jalrenor.type.s3.service.S3GeneratePresignedUrlSupplier;
import org.jalrenor.type.s3.service.S3ProviderConfigUtils;
import org.jalrenor.type.s3.service.S3SignedUrlParametersUtils;
import org.jalrenor.type.s3.service.S3SignedUrlRedirectService;
import org.jalrenor.type.s3.service.S3StorageServiceFactory;
import org.jalrenor.type.s3.service.SignedUrlParameters;

/**
 * The class listens for context events so that license checks begin only after contextCreated has
 * run, and it meets the MultipartUploadInternal contract by forwarding each call to
 * multipartUploadService.
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "s3-storage-v3")
public class S3AwsBinaryProvider extends CloudBinaryProvider implements ContextListener, MultipartUploadInternal,
        BinaryProviderFileCollectionSupport {

    /**
     * Name of the provider parameter whose value is handed to the multipart upload service
     * constructor in initialize.
     */
    public static final String SSE_KMS_FLAG = "server-side-encryption-aws-kms";

    /**
     * Built by createBinaryProviderProtector and consulted only through permittedByLicense, and
     * only once contextReady is true.
     */
    private BinaryProviderProtector binaryProviderProtector;
    private String bucketName;
    /**
     * Configured path with trailing slashes trimmed; it prefixes every object key built by
     * getRelativePath and every directory listed by collectFiles.
     */
    private String s3Path;
    /**
     * False until contextCreated and again after contextDestroyed; while false, permittedByLicense
     * skips the license assertion.
     */
    private boolean contextReady = false;
    private boolean allowRedirects;
    /**
     * Number of leading sha1 characters used as an extra key segment; initialize rejects values
     * outside 0 to 5.
     */
    private int folderPrefixLength;
    private S3StorageService s3Service;
    private S3SignedUrlRedirectService signedUrlRedirectService;
    private boolean allowBucketTmpPrefix;
    private StorageMetricPublisher metricPublisher;
    @VisibleForTesting
    MultipartUploadInternal multipartUploadService;
    /**
     * Holds only true values: a present entry means the sha1 was seen in the bucket, while absence
     * means unknown rather than missing. Size and expiry come from configuration.
     */
    private Cache<String, Boolean> binaryExistenceCache;
    private File tempBinariesDir;
    /**
     * Upper bound, exclusive, for streaming an upload straight to S3; at or above it the stream is
     * first spooled to a temp file.
     */
    private long multiPartLimit;
    private boolean localIntegrityCheckEnabled;

    /**
     * Label maps that separate redirect metrics by where the signed url points.
     */
    private static final Map<String, Object> METRIC_LABEL_S3 = Map.of("source", "S3");
    private static final Map<String, Object> METRIC_LABEL_CDN = Map.of("source", "CloudFront");

    @Override
    public void initialize() {
        super.initialize();
        createBinaryProviderProtector();
        // The cache is bounded by a configured entry count and drops entries a configured number
        // of seconds after they were written.
        this.binaryExistenceCache = CacheBuilder.newBuilder()
                .maximumSize(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheSize))
                .expireAfterWrite(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheExpirySeconds), TimeUnit.SECONDS)
                .build();
        this.bucketName = getParam("bucketName");
        // A bucket name is mandatory; initialization fails at once without it.
        if (this.bucketName == null) {
            throw new RuntimeException("Couldn't find bucket name, Please set bucket name in binarystore.xml");
        }
        this.s3Path = PathUtils.trimTrailingSlashes(getParam("path"));
        this.folderPrefixLength = getIntParam("rootFoldersNameLength");
        // The folder prefix becomes sha1.substring(0, folderPrefixLength) in getRelativePath, so
        // only 0 to 5 characters are accepted.
        if ((this.folderPrefixLength < 0) || (this.folderPrefixLength > 5)) {
            throw new RuntimeException("S3 Binary store folder prefix length must be an integer between 0-5.");
        }
        this.allowRedirects = getBooleanParam("enableSignedUrlRedirect");
        this.multiPartLimit = getLongParam("multiPartLimit");
        this.metricPublisher = new StorageMetricPublisher();
        this.localIntegrityCheckEnabled = getBooleanParam("localIntegrityCheckEnabled");
        // The storage service must exist before shouldCreateBucket, the presigned url supplier and
        // the multipart and redirect services, because all of them call or hold it.
        s3Service = S3StorageServiceFactory.createS3StorageService(this);
        if (shouldCreateBucket()) {
            createContainer(this.bucketName);
        }
        S3GeneratePresignedUrlSupplier s3GeneratePresignedUrlSupplier = new S3GeneratePresignedUrlSupplier(this.bucketName,
                this.getIntParam("multipartUploadUrlExpirySeconds"), this.s3Service);
        // The multipart service gets the bucket, path, encryption settings, copy threshold and
        // callbacks for the tracing id, key layout and presigned upload urls.
        this.multipartUploadService = new S3CompatibleMultipartUploadService(
                s3Service, this.bucketName, this.s3Path, this::getContextTracingId,
                getParam(SSE_KMS_FLAG), S3ProviderConfigUtils.getClientSideKmsEncryptionId(this),
                getLongParam("multipartCopyThreshold"), this::getRelativePath,
                s3GeneratePresignedUrlSupplier::generateUploadUrl);
        // The redirect service is built only when redirects are enabled; getSignedUrl reaches it
        // only after canGenerateRedirection, which returns false in that case.
        if (allowRedirects) {
            signedUrlRedirectService = new S3SignedUrlRedirectService(
                    s3Service, this.getId(), getParam("bucketName"), getParam("cloudFrontDomainName"),
                    getParam("cloudFrontKeyPairId"), getParam("cloudFrontPrivateKey"), getBooleanParam("httpsOnly"),
                    getIntParam("signedUrlExpirySeconds"), getStorageUnitParam("cloudFrontFileSizeLimit"),
                    () -> getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().isAol()
            );
        }
        // Optional connection test against the bucket, run during startup when the testConnection
        // parameter is set.
        if (getBooleanParam("testConnection")) {
            log.debug("Testing S3 connection");
            CommonCloudProviderMethods.test(this, this.bucketName,
                    getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getArtifactoryDataDir());
        }
        // The parameter disables the feature, so the flag is its inverse; when false, addStream
        // never takes the direct streaming route.
        this.allowBucketTmpPrefix = !getBooleanParam("disableBucketTempPrefix");

        // Without a binariesDir parameter, null is handed to resolveTempBinariesFile to pick the
        // temp directory.
        File binariesDir = getParam("binariesDir") != null ? new File(getParam("binariesDir")) : null;
        this.tempBinariesDir = resolveTempBinariesFile(binariesDir);
        // Registration makes the callback service deliver contextCreated and contextDestroyed to
        // this provider.
        getCallbackService().registerContextListener(this);

        // Both source labels are registered on both redirect metrics, matching the two label maps
        // used by updateRedirectCountMetric.
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirect,
                METRIC_LABEL_S3);
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirect,
                METRIC_LABEL_CDN);
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirectBytes,
                METRIC_LABEL_S3);
        storageMetricRegistry.registerLabelsToMetric(BinaryStoreMetric.signedUrlRedirectBytes,
                METRIC_LABEL_CDN);
    }

    void createBinaryProviderProtector() {
        // The protector is built from the provider class, the configured endpoint and the config
        // service.
        this.binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(),
                getParam("endpoint"), getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService());
    }

    public boolean doesContainerExist(String bucketName) {
        return s3Service.doesBucketExist(bucketName);
    }

    public void createContainer(String bucketName) {
        log.debug("Creating S3 bucket {}", bucketName);
        s3Service.createBucket(bucketName);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // The public check also asks the next provider when this bucket lacks the object.
        return exists(request, true);
    }

    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) {
        // Before the context is ready this is a no-op, so downloads during startup are not license
        // checked.
        permittedByLicense();
        log.debug("Downloading item '{}' bucket '{}' from s3", request.getSha1(), bucketName);
        storageMetricRegistry.inc(BinaryStoreMetric.downloadedBinaries);

        try {
            long startMillis = System.currentTimeMillis();
            // The returned stream is wrapped so that reading it records download speed and byte
            // count from startMillis onward.
            InputStream is = s3Service.getStream(getRelativePath(request.getSha1()));
            return new MeasuredInputStream(is, startMillis, storageMetricRegistry, BinaryStoreMetric.downloadBinarySpeed
                    , BinaryStoreMetric.downloadedBytes);
        } catch (S3ServiceException se) {
            // A 404 means the object is absent from this bucket, so the request falls through to
            // the next provider; any other S3 failure is logged and rethrown unchecked.
            if (se.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return next().getStream(request);
            }

            log.error("Failed to download blob  '{}'  from s3", request.getSha1(), se);
            throw new RuntimeException("Failed to get Stream from s3", se);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        permittedByLicense();
        // A resolved length that is not positive keeps the upload off the direct streaming route
        // below.
        long contentLength =  BinaryServiceUtils.resolveContentLength(binaryStream);
        storageMetricRegistry.inc(BinaryStoreMetric.uploadBinary);
        String sha1;
        log.trace("allowBucketTmpPrefix: {},contentLength: {}, multiPartLimit: {}", allowBucketTmpPrefix, contentLength, multiPartLimit);
        long startMillis = System.currentTimeMillis();
        // Streams already backed by a file with checksums are uploaded as files. Other streams go
        // direct only if temp prefixes are allowed and the length is known and below
        // multiPartLimit: with a 100 MB limit a 5 MB stream goes direct, while 0 bytes or 200 MB
        // go through a temp file.
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            sha1 = uploadPreProcessChecksumBinary(binaryStream);
        } else if (allowBucketTmpPrefix && contentLength > 0 && contentLength < multiPartLimit) {
            log.debug("Uploading to S3 using a stream");
            s3Service.addStream(binaryStream, contentLength);
            sha1 = binaryStream.getSha1();
        } else {
            log.debug("Uploading to S3 by writing to temp file and upload it");
            sha1 = saveToTempFileAndUpload(binaryStream);
        }
        log.debug("Finished to add item '{}' bucket '{}' to s3", sha1, bucketName);

        // The element carries the checksums, length and headers reported by the stream after the
        // upload.
        BinaryElement binaryElement = getCallbackService().createBinaryElement(sha1, binaryStream.getSha2(),
                binaryStream.getMd5(), binaryStream.getLength(), binaryStream.getHeaders());
        // Optional post-write check; a miss here also queries the next provider before the upload
        // is reported as failed.
        if (getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getBoolValue(BinaryStoreConstValues.s3existsCheckAfterAddingStream)) {
            BinaryElementRequestImpl request = new BinaryElementRequestImpl(binaryElement);
            if (!exists(request).exists()) {
                throw new RuntimeException("An error occurred while uploading stream to bucket. Write operation completed," +
                        " but couldn't verify binary exist.");
            }
        }
        // Marking the sha1 present lets a later redirect request skip the existence call to S3.
        binaryExistenceCache.put(sha1, true);
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.uploadBinarySpeed, binaryStream.getLength(), startMillis);
        storageMetricRegistry.inc(BinaryStoreMetric.uploadedBytes, binaryElement.getLength());
        return binaryElement;
    }

    /**
     * Spools the stream to a temp file, wraps that file in a PreProcessChecksumBinaryStream with
     * the original checksums and headers, and uploads it under the sha1 key. The temp file is
     * deleted in the finally block on success or failure.
     */
    private String saveToTempFileAndUpload(BinaryStream binaryStream) {
        File tempFile = null;
        String relativePath = null;
        try {
            // The temp file suffix is built from the tracing id and the repository key header.
            tempFile = TmpFileHelper.createTempFile(tempBinariesDir, TmpFileHelper.buildSuffix(getContextTracingId(),
                    binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
            long startMillis = System.currentTimeMillis();
            // Whether a local integrity check runs while saving is passed in from the
            // localIntegrityCheckEnabled parameter.
            FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile, localIntegrityCheckEnabled);
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSaveTempSpeed, binaryStream.getLength(),
                    startMillis);
            try (BinaryStream preProcessStream = new PreProcessChecksumBinaryStream(tempFile, binaryStream.getSha1(),
                    binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength())) {
                preProcessStream.getHeaders().putAll(binaryStream.getHeaders());
                String sha1 = preProcessStream.getSha1();
                // relativePath is assigned only once the temp file is saved, so a failure message
                // can tell a save failure from an upload failure.
                relativePath = getRelativePath(sha1);
                s3Service.addFile(preProcessStream, relativePath);
                return sha1;
            }
        } catch (Exception e) {
            String message = relativePath == null ?
                    String.format("Failed while saving temp file %s", tempFile) :
                    String.format("Failed while uploading temp file %s to correct location %s",
                            tempFile, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw new StorageException("Failure during saveToTempFileAndUpload", e);
        } finally {
            // This also runs when createTempFile itself failed, in which case tempFile is still
            // null.
            CommonCloudProviderMethods.deleteTempFile(tempFile);
        }
    }

    /**
     * Uploads a file-backed stream under its sha1 key. S3ServiceException is converted into
     * BinaryStorageException, while other runtime exceptions are logged and rethrown unchanged.
     */
    private String uploadPreProcessChecksumBinary(BinaryStream binaryStream) {
        log.debug("Uploading to S3 using a file");
        String sha1 = binaryStream.getSha1();
        try {
            s3Service.addFile(binaryStream, getRelativePath(sha1));
            return sha1;
        } catch (S3ServiceException e) {
            String message = String.format("Unable to upload binary to %s", getRelativePath(sha1));
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw new BinaryStorageException(message, e);
        } catch (RuntimeException e) {
            String message = String.format("Unable to upload binary to %s", getRelativePath(sha1));
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw e;
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        log.debug("Deleting item '{}' bucket '{}' from s3", request.getSha1(), bucketName);
        try {
            boolean deleted = s3Service.delete(getRelativePath(request.getSha1()));
            if (deleted) {
                binaryExistenceCache.invalidate(request.getSha1());
            }
            return deleted;
        } catch (S3ServiceException | BinaryStorageException e) {
            String msg = "Unable to delete " + request.getSha1();
            ExceptionLogUtils.debugOrError(log, msg, e);
            throw new BinaryStorageException("Failed to delete " + request.getSha1(), e);
        }
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in S3 binary provider, returning infinite storage info");
        // S3 has no capacity figure here, so a constant infinite value is returned every time.
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // Always reports the provider as accessible, whatever headers are passed.
        return true;
    }

    @Override
    public void contextCreated() {
        // From here on permittedByLicense enforces the license assertion.
        contextReady = true;
    }

    @Override
    public void contextDestroyed() {
        // Turns license checks off again and shuts the storage service down.
        contextReady = false;
        s3Service.shutDown();
    }

    @Override
    public boolean allowedRedirection() {
        // Redirects are supported in principle, as supportsRedirection shows, but are used only
        // when this configuration flag is set.
        return allowRedirects;
    }

    /**
     * Checks whether a particular request can be served by a signed url redirect:
     * redirects must be enabled and the binary must be present in S3.
     */
    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        if (!allowRedirects) {
            log.debug("Provider {} cannot generate signed url since 'enableSignedUrlRedirect'" +
                    " parameter is not set to 'true' in provider configuration", getId());
            return false;
        }
        String sha1 = binaryElement.getSha1();
        if (binaryExistenceCache.getIfPresent(sha1) != null) {
            // Skip the existence call to S3 when the sha1 is already cached.
            log.debug("Artifact with sha1:'{}' present in S3, exists in sha1 cache", sha1);
            return true;
        }
        // Passing false keeps the check to this bucket, since a signed url can only point here; a
        // positive result is also cached inside exists, so the put below writes the same entry
        // again.
        BinaryProvidersResponseMap responseMap = exists(binaryElement, false);
        if (responseMap.exists()) {
            log.debug("Artifact with sha1:'{}' present in S3, doesn't exist in cache. Adding it to sha1 cache.", sha1);
            binaryExistenceCache.put(sha1, true);
            return true;
        }
        log.debug("Artifact with sha1:'{}' is not present in S3", sha1);
        return false;
    }

    @Override
    public boolean supportsRedirection() {
        return true;
    }

    @Override
    @Nullable
    public SignedUrl getSignedUrl(@NonNull BinaryElement request) {
        // Returns null when redirection is not possible, when the redirect service yields null, or
        // when anything throws; the redirect metric is updated only for a non-null url.
        if (canGenerateRedirection(new BinaryElementRequestImpl(request))) {
            try {
                // Parameters are built from the element, its object key and the current tracing
                // id.
                SignedUrlParameters parameters = S3SignedUrlParametersUtils.generateSignedUrlParameters(
                        request, getRelativePath(request.getSha1()), getContextTracingId()
                );
                SignedUrl signedUrl = signedUrlRedirectService.getSignedUrl(parameters);
                if (signedUrl != null) {
                    updateRedirectCountMetric(signedUrl.redirectType(), request.getLength());
                }
                return signedUrl;
            } catch (Exception e) {
                ExceptionLogUtils.debugOrWarn(log, "Failed to generate signed url", e);
            }
        }
        return null;
    }

    /**
     * Selects the S3 or CloudFront label set for the redirect metrics; any other redirect type
     * throws IllegalArgumentException.
     */
    private void updateRedirectCountMetric(RedirectType redirectType, long length) {
        switch (redirectType) {
            case S3:
                handleSignedUrlMetrics(METRIC_LABEL_S3, length);
                break;
            case CLOUD_FRONT:
                handleSignedUrlMetrics(METRIC_LABEL_CDN, length);
                break;
            default:
                // this should never happen.
                throw new IllegalArgumentException("Unexpected redirect type " + redirectType.name());
        }
    }

    /**
     * Records PRESENT or NOT_PRESENT on the request and caches positive results. On a miss with
     * checkNextProviders set, the next provider is asked, but its return value is discarded and
     * request.response() is returned.
     */
    private BinaryProvidersResponseMap exists(BinaryElementRequest request, boolean checkNextProviders) {
        log.debug("Starting to Check if the item '{}' bucket '{}' exists in s3", request.getSha1(), bucketName);
        boolean exist = s3Service.exists(getRelativePath(request.getSha1()));
        addResponse(exist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
        if (!exist) {
            if (checkNextProviders) {
                next().exists(request);
            }
        } else {
            binaryExistenceCache.put(request.getSha1(), true);
        }
        log.debug("Finished to check if the item '{}' bucket '{}' exists in s3", request.getSha1(), bucketName);
        return request.response();
    }

    /**
     * Does nothing until the context is ready; after that the protector asserts the license with
     * the given message.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            // license check will happen after the context is initialized
            return;
        }
        String errorMessage = "S3 binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    private boolean shouldCreateBucket() {
        // Creation is skipped if either the global skip setting or the provider's
        // skipBucketCreation parameter is set; otherwise the bucket is created only when it does
        // not already exist.
        if (getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getBoolValue(BinaryStoreConstValues.skipAutoBucketCreation)
                || getBooleanParam("skipBucketCreation")) {
            return false;
        } else {
            return !doesContainerExist(this.bucketName);
        }
    }

    /**
     * Builds the object key from s3Path and sha1. With s3Path "filestore" and a prefix length of
     * 2, sha1 "ab12..." maps to "filestore/ab/ab12..."; with a prefix length of 0 it maps to
     * "filestore/ab12...". The sha1 must have at least folderPrefixLength characters.
     */
    public String getRelativePath(String sha1) {
        // If folder path length is zero no need to add sha1 sub folder.
        if (folderPrefixLength == 0) {
            return String.join("/", s3Path, sha1);
        }
        return String.join("/", s3Path, sha1.substring(0, folderPrefixLength), sha1);
    }

    protected String getBucketName() {
        return bucketName;
    }

    protected S3StorageService getS3Service(){
        return s3Service;
    }

    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        // A request carrying the LOCAL_ONLY header is answered with nothing, since no objects here
        // are listed.
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.", BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }
        // The skip count and the minimum age in days both come from the request headers.
        int skipBlobs = getSkipBlobsCount(requestHeaders);
        int binaryOlderThanDaysConf = getSkipBlobsNewerThan(requestHeaders);
        Predicate<S3ObjectRecord> filterFunction = buildFilterFunction(binaryOlderThanDaysConf);
        // Objects under the directory are listed and filtered, and each one that passes is written
        // to the output stream.
        s3Service.listObjects(getDirectoryRelativePath(subDir), skipBlobs, filterFunction,
                buildS3ObjectRecordConsumer(out));
    }

    @Override
    public Optional<Integer> getFolderPrefixLength() {
        return Optional.of(folderPrefixLength);
    }

    private String getDirectoryRelativePath(@Nullable String subDir) {
        // A null subDir lists the whole configured path.
        return subDir == null ? s3Path : String.join("/", s3Path, subDir);
    }

    @Override
    public List<Metric> collectMetrics() {
        // The metrics listed here are collected from the registry, and then the publisher's
        // metrics for this provider id are appended.
        List<Metric> metrics = storageMetricRegistry.collectAndMap(List.of(BinaryStoreMetric.downloadedBinaries,
                BinaryStoreMetric.uploadBinary, BinaryStoreMetric.signedUrlRedirect, BinaryStoreMetric.signedUrlRedirectBytes,
                BinaryStoreMetric.internalCopyDuration, BinaryStoreMetric.internalSmallUploadSpeed,
                BinaryStoreMetric.internalUploadSpeed, BinaryStoreMetric.internalSaveTempSpeed,
                BinaryStoreMetric.downloadBinarySpeed, BinaryStoreMetric.downloadedBytes,
                BinaryStoreMetric.uploadBinarySpeed, BinaryStoreMetric.uploadedBytes));
        metrics.addAll(metricPublisher.getMetrics(getId()));
        return metrics;
    }

    @VisibleForTesting
    @NonNull
    static Predicate<S3ObjectRecord> buildFilterFunction(int binaryOlderThanDaysConf) {
        Date cutoffDate = null;
        if (binaryOlderThanDaysConf > 0) {
            LocalDateTime cutoffDateTime = LocalDateTime.now().minusDays(binaryOlderThanDaysConf);
            cutoffDate = Date.from(cutoffDateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        final Date cutoffDateFinal = cutoffDate;
        return objectRecord -> {
            if (objectRecord.size() == 0) {
                // ignore folders/placeholders in files list
                return false;
            } else if (cutoffDateFinal != null && objectRecord.lastModified().after(cutoffDateFinal)) {
                // ignore files that are too recent to even consider
                return false;
            } else {
                return true;
            }
        };
    }

    /**
     * The consumer turns a false result from streaming a record into a RuntimeException thrown
     * from inside the listing callback.
     */
    private static Consumer<S3ObjectRecord> buildS3ObjectRecordConsumer(ObjectOutputStream out) {
        return objectRecord -> {
            boolean streamed = streamCloudObjectDataToBinaryElement(objectRecord.key(), objectRecord.size(), out, log);
            if (!streamed) {
                throw new RuntimeException("Error while streaming to ObjectOutputStream");
            }
        };
    }

    public StorageMetricPublisher getMetricPublisher() {
        return metricPublisher;
    }

    public MultipartUploadInternal getMultipartUploadService() {
        return multipartUploadService;
    }

    // Multipart upload operations are delegated to the multipart upload service.

    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath,
            OutputStreamListener listener) throws MultipartUploadException {
        // Temp path and listener pass straight through, and the service's result is returned as
        // is.
        return getMultipartUploadService().downloadBinaryAfterMultipartUpload(uploadId, tempPath, listener);
    }

    @Override
    public void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener)
            throws MultipartUploadException {
        getMultipartUploadService().moveObject(path, sha1, originalUploadId, listener);
    }

    @Override
    public void cleanupTempPath(String tempPath) {
        getMultipartUploadService().cleanupTempPath(tempPath);
    }

    @Override
    public void cleanupFinalPath(String sha1) {
        getMultipartUploadService().cleanupFinalPath(sha1);
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // Whether multipart upload is supported is decided entirely by the delegate.
        return getMultipartUploadService().isMultipartUploadSupported();
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB)
            throws MultipartUploadException {
        return getMultipartUploadService().initiateMultipartUpload(repoKey, partSizeMB);
    }

    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters)
            throws MultipartUploadException {
        return getMultipartUploadService().generateUploadUrl(path, parameters);
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters uploadParameters) throws MultipartUploadException {
        // The requested part range is passed through unchanged, and the map of urls keyed by part
        // number comes from the delegate.
        return getMultipartUploadService().generateUploadUrls(fromPartNumber, toPartNumber, path, uploadParameters);
    }

    @Override
    public void completeMultipartUpload(String uploadId, String path, String sha1)
            throws MultipartUploadException {
        // The sha1 given here is handed to the delegate, which builds final keys with this
        // provider's getRelativePath.
        getMultipartUploadService().completeMultipartUpload(uploadId, path, sha1);
    }

    @Override
    public void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException {
        getMultipartUploadService().abortMultipartUpload(uploadId, path);
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId)
            throws MultipartUploadException {
        return getMultipartUploadService().getMultipartUploadStatus(uploadId);
    }

    @Override
    public void cleanupMultipartUploads() throws MultipartUploadException {
        getMultipartUploadService().cleanupMultipartUploads();
    }

    @Override
    public void onContextDestroyed() {
        // Only the multipart service is notified here; the storage service itself is shut down in
        // contextDestroyed.
        getMultipartUploadService().onContextDestroyed();
    }
}
