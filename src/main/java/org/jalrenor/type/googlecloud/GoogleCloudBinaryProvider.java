/*
 * Stores and serves content-addressed binaries in a Google Cloud Storage bucket as one link in a
 * provider chain, handing requests to next() when a blob is missing here. initialize reads the
 * provider params and builds one Apache HTTP client. That client is shared by the Storage service
 * and by whichever GoogleClient is chosen, SDK-based or HTTP-based. initialize also creates the
 * bucket if needed and sets up a cache of SHA-1s known to be present; uploads fill it, delete
 * clears it and signed-URL generation reads it. Uploads come from a pre-checksummed file, go
 * through a local temp file, or stream to a "_pre_" temp blob that is MD5-checked and then copied
 * to its SHA-1 key. Multipart calls are forwarded to mpuService, and initialize must run before
 * any of them.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.TransportOptions;
import com.google.cloud.http.HttpTransportOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.StringInputStream;
import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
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
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.MultipartUploadUnsupported;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.CommonCloudProviderMethods;
import org.jalrenor.type.S3CompatibleMultipartUploadService;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.service.S3StorageServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * Implements ContextListener so that license checks start only once contextCreated has run; file
 * collection and MultipartUploadInternal are layered on the cloud provider base.
 */
@SuppressWarnings("UnstableApiUsage")
@BinaryProviderClassInfo(nativeName = "google-storage-v2")
public class GoogleCloudBinaryProvider extends CloudBinaryProvider
        implements ContextListener, BinaryProviderFileCollectionSupport, MultipartUploadInternal {

    private static final Logger log = LoggerFactory.getLogger(GoogleCloudBinaryProvider.class);
    private static final String GCP_AUTH_API = "https://www.googleapis.com/auth/cloud-platform";
    private static final String GCS_ENDPOINT = "https://storage.googleapis.com";
    /**
     * Built in initialize from the endpoint param and the config service; permittedByLicense
     * consults it only after contextReady turns true.
     */
    private BinaryProviderProtector binaryProviderProtector;

    /**
     * Stays false until contextCreated runs; while false, permittedByLicense does nothing, so
     * calls made earlier, including any during initialize, are not license-checked.
     */
    private boolean contextReady = false;
    private String bucketName;
    /**
     * Either empty or the trimmed "path" param plus a trailing slash; prefixed to every blob key
     * and listing prefix, e.g. " bin " becomes "bin/".
     */
    private String path;
    private boolean enableSignedUrlRedirect;
    private int signedUrlExpirySeconds;
    /**
     * Validated in initialize to lie in 0–6 and passed to FilePersistenceHelper.getRelativePath to
     * build blob keys for both final and temp blobs.
     */
    private int folderPrefixLength;
    private GoogleClient googleClient;
    /**
     * Size limit in bytes used by isArchiveNotDirect; a value of 0 or less turns local spooling
     * off for every storage class.
     */
    private long archiveDirectThreshold;
    private File tempBinariesDir;
    /**
     * Either the S3-compatible multipart service or a MultipartUploadUnsupported stub; every
     * multipart method of this class forwards to it.
     */
    @Getter
    @VisibleForTesting
    MultipartUploadInternal mpuService;

    /**
     * Maps SHA-1 to true for blobs seen present in this bucket; its size bound and write expiry
     * come from config. Only true is ever stored, so an absent key means "unknown", not "missing".
     */
    private Cache<String, Boolean> binaryExistenceCache;
    /**
     * The default is replaced by the validateStream param in initialize, so it only matters before
     * initialization.
     */
    private boolean shouldValidateStreamMd5 = true;

    @Override
    public void initialize() {
        // Parent setup runs first; the getParam/getIntParam readers used below come from the base
        // class.
        super.initialize();
        BinaryStoreConfigService binaryStoreConfigService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"), binaryStoreConfigService);

        // When this param is false, doDirectUpload accepts the temp blob without comparing its MD5
        // to the stream's MD5.
        shouldValidateStreamMd5 = getBooleanParam("validateStream");
        bucketName = getParam("bucketName");
        if (StringUtils.isBlank(bucketName)) {
            throw new RuntimeException("Couldn't find bucket name, please set bucket name in binarystore.xml");
        }

        // Both retry values are handed to whichever GoogleClient implementation is built below.
        int retryInterval = getIntParam("retryIntervalMillis");
        int maxRetries = getIntParam("maxRetries");

        // A blank or missing param yields "", which places keys at the bucket root.
        path = StringUtils.isBlank(getParam("path")) ? "" : (getParam("path").trim() + "/");
        enableSignedUrlRedirect = getBooleanParam("enableSignedUrlRedirect");
        signedUrlExpirySeconds = getIntParam("signedUrlExpirySeconds");
        folderPrefixLength = getIntParam("rootFoldersNameLength");
        archiveDirectThreshold = getLongParam("archiveDirectThreshold");

        // binariesDir is optional; when the param is absent, null is passed to
        // resolveTempBinariesFile.
        File binariesDir = getParam("binariesDir") != null ? new File(getParam("binariesDir")) : null;
        tempBinariesDir = resolveTempBinariesFile(binariesDir);

        // An out-of-range value aborts initialization before any client or connection is created.
        if (folderPrefixLength < 0 || folderPrefixLength > 6) {
            throw new RuntimeException("Binary store folder prefix length must be an integer between 0-6");
        }

        // This single client is shared by the Storage transport and by GoogleHttpClient, so its
        // connection limits and proxy apply to both.
        CloseableHttpClient httpClient = configureHttpClient();
        Storage googleStorageService = createService(httpClient);
        boolean useChunkedCopy = getBooleanParam("useChunkedCopy");
        // Null when copyChunkSizeMB is unset; both client types receive it together with
        // useChunkedCopy.
        Long copyChunkSizeMB = getCopyChunkSizeMB();
        if (getBooleanParam("useSdkClient")) {
            log.info("Using google client SDK");
            googleClient = new GoogleSdkClient(googleStorageService, bucketName, retryInterval, maxRetries, useChunkedCopy, copyChunkSizeMB);
        } else {
            // The HTTP-based client additionally receives the raw httpClient, a signature expiry
            // and this provider's id.
            googleClient = new GoogleHttpClient(googleStorageService, httpClient, bucketName, getIntParam("signatureExpirySeconds"), getId(), retryInterval, maxRetries, useChunkedCopy, copyChunkSizeMB);
        }
        // Must come after googleClient is assigned, because createMultipartUploadService hands
        // googleClient to the presigned-URL supplier; swapping the order would give it null.
        mpuService = binaryStoreConfigService.getBoolValue(BinaryStoreConstValues.mpuEnabled) ? createMultipartUploadService() : new MultipartUploadUnsupported();
        boolean bucketExists = getBooleanParam("bucketExists");
        log.info("Bucket exists = {}", bucketExists);
        // With bucketExists=false, the bucket is created only if doesContainerExist says no. That
        // method returns true on a StorageException, so a failed listing skips creation instead of
        // attempting it.
        if (!bucketExists && !doesContainerExist(bucketName)) {
            createContainer(bucketName);
        }
        // Both limits are read from the config service, and the cache is built before the optional
        // connection test and before listener registration.
        binaryExistenceCache = CacheBuilder.newBuilder()
                .maximumSize(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                        .getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheSize))
                .expireAfterWrite(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                        .getLongValue(BinaryStoreConstValues.binaryProviderArtifactsExistenceCacheExpirySeconds), TimeUnit.SECONDS)
                .build();
        // Runs the shared connection test against this bucket, using the data directory from
        // config.
        if (getBooleanParam("testConnection")) {
            CommonCloudProviderMethods.test(this, bucketName, getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getArtifactoryDataDir());
        }
        // After this call the context callbacks (contextCreated, contextDestroyed) reach this
        // provider.
        getCallbackService().registerContextListener(this);
    }

    /**
     * Credentials are chosen in priority order: impersonation, then the environment's default
     * credentials, then service-account JSON. All SDK traffic is then routed through the shared
     * Apache client.
     */
    protected Storage createService(CloseableHttpClient httpClient) {
        StorageOptions.Builder builder;
        if (getBooleanParam("impersonation")) {
            builder = createImpersonateClientBuilder();
        } else if (getBooleanParam("useInstanceCredentials")) {
            // The default instance already carries credentials resolved from the running
            // environment, so nothing is set explicitly.
            builder = StorageOptions.getDefaultInstance().toBuilder();
        } else {
            // Use service account credentials
            builder = StorageOptions.newBuilder()
                    .setCredentials(buildCredentials());
        }
        builder.setTransportOptions(newTransportOptions(httpClient));
        // The endpoint param replaces storage.googleapis.com (for the SDK calls and the signed URLs).
        Optional.ofNullable(getParam("endpoint")).filter(StringUtils::isNotBlank).ifPresent(builder::setHost);

        // Building the options freezes the credential, transport and host choices into the
        // returned Storage service.
        return builder.build().getService();
    }

    /**
     * Uses the same credential precedence as createService, scopes the credentials and wraps them
     * as session credentials for a static S3 SDK provider. It then targets the endpoint param, or
     * the public GCS endpoint when the param is blank. getBlobPath supplies final object keys and
     * the supplier generates upload URLs through googleClient.
     */
    private S3CompatibleMultipartUploadService createMultipartUploadService() {
        GoogleCredentials credentials;
        if (getBooleanParam("impersonation")) {
            credentials = getImpersonatedCredentials();
        } else if (getBooleanParam("useInstanceCredentials")) {
            credentials = (GoogleCredentials) StorageOptions.getDefaultInstance().getCredentials();
        } else {
            credentials = buildCredentials();
        }
        // createScoped returns a scoped copy; the unscoped credentials above are not altered.
        GoogleCredentials sourceCredentials = credentials.createScoped(List.of(GCP_AUTH_API));
        StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(new GCPSessionCredentials(sourceCredentials));
        S3StorageService s3Client = S3StorageServiceFactory.createGcpStorageService(this,
                StringUtils.defaultIfBlank(getParam("endpoint"), GCS_ENDPOINT), credentialsProvider, bucketName);

        // GCS presigned url supplier
        GcpGeneratePresignedUrlSupplier supplier = new GcpGeneratePresignedUrlSupplier(bucketName, signedUrlExpirySeconds, googleClient);
        // The two empty strings and the multipartCopyThreshold param are passed positionally; the
        // prefix given is the same path used for direct uploads.
        return new S3CompatibleMultipartUploadService(
                s3Client,
                bucketName,
                path,
                getCallbackService().getTraceIdSupplier(),
                "",
                "",
                getLongParam("multipartCopyThreshold"),
                this::getBlobPath,
                supplier::generateUploadUrl
        );
    }

    /**
     * Used only when the impersonation param is true.
     */
    private StorageOptions.Builder createImpersonateClientBuilder() {
        return StorageOptions.newBuilder().setCredentials(getImpersonatedCredentials());
    }

    /**
     * Source credentials come from the application default when useInstanceCredentials is set,
     * otherwise from the credentials file that the config service locates. They then impersonate
     * the targetPrincipal param with the full-control storage scope and no delegates. Any read
     * failure becomes a RuntimeException that aborts initialization.
     */
    private GoogleCredentials getImpersonatedCredentials() {
        log.info("Using impersonation");

        GoogleCredentials googleCredentials;
        if (getBooleanParam("useInstanceCredentials")) {
            log.info("Impersonation: Using InstanceCredentials");
            try {
                googleCredentials = GoogleCredentials.getApplicationDefault();
            } catch (IOException e) {
                String message = "Failed to read json credentials file for instance";
                throw logAndReturnRuntimeException(message, e);
            }
        } else {
            log.info("Impersonation: Using file");
            File binaryStoreGcpCredentialsFile = getBinaryStoreGcpCredentialsFile();
            // try-with-resources closes the file stream once the credentials are parsed, whether
            // or not parsing succeeds.
            try (FileInputStream credentialsStream = new FileInputStream(binaryStoreGcpCredentialsFile)) {
                googleCredentials = GoogleCredentials.fromStream(credentialsStream);
            } catch (IOException e) {
                String message = "Failed to read json credentials file for authenticating against the bucket";
                throw logAndReturnRuntimeException(message, e);
            }
        }

        String targetIamServiceAccount = getParam("targetPrincipal");
        log.info("Impersonation, targetPrincipal: {}", targetIamServiceAccount);

        // The fourth argument limits the impersonated token to storage full-control scope,
        // independent of how the source credentials were scoped.
        return ImpersonatedCredentials.create(googleCredentials, targetIamServiceAccount,
                null, List.of("https://www.googleapis.com/auth/devstorage.full_control"), 0);
    }

    /**
     * Builds the pooled client through the config service from string params and an optional
     * proxy. The same host/port condition also sets the client's default proxy route.
     */
    private CloseableHttpClient configureHttpClient() {
        getIntParam("maxConnections");
        getIntParam("connectionTimeout");
        // Configure the proxy
        String proxyHost = getParam("proxyHost");
        int proxyPort = getIntParam("proxyPort");
        ProxyConfig proxyConfig = null;
        // A proxy is used only with a non-blank host and a port of 0 or more; e.g. host set with
        // port -1 means no proxy. Identity and credential are copied even when null.
        if (StringUtils.isNotBlank(proxyHost) && proxyPort >= 0) {
            proxyConfig = new ProxyConfig();
            proxyConfig.setHost(proxyHost);
            proxyConfig.setPort(proxyPort);
            proxyConfig.setUsername(getParam("proxyIdentity"));
            proxyConfig.setPassword(getParam("proxyCredential"));
        }
        Map<String, String> configParams = new HashMap<>();
        // Per-route and total limits get the same maxConnections value, so a single route can use
        // the whole pool.
        configParams.put("maxConnectionsPerRoute", getParam("maxConnections"));
        configParams.put("maxConnectionsTotal", getParam("maxConnections"));
        configParams.put("connectionTimeout", getParam("connectionTimeout"));
        configParams.put("socketTimeout", getParam("socketTimeout"));
        CloseableHttpClient client = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                .createClosableHttpClient(configParams, proxyConfig, true);
        if (StringUtils.isNotBlank(proxyHost) && proxyPort >= 0) {
            // Sets the legacy default-proxy parameter on the built client for the same host and
            // port given in proxyConfig.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
        }
        return client;
    }

    /**
     * The factory lambda wraps the same Apache client each time the SDK asks for a transport, so
     * connections are pooled across SDK calls.
     */
    private TransportOptions newTransportOptions(CloseableHttpClient httpClient) {
        return HttpTransportOptions.newBuilder()
                .setHttpTransportFactory(() -> new ApacheHttpTransport(httpClient))
                .build();
    }

    /**
     * In single-tenant mode the service-account JSON is read from the file the config service
     * points to; otherwise it is the text of the "credentials" param. A parse or read failure
     * becomes a RuntimeException.
     */
    private ServiceAccountCredentials buildCredentials() {
        if (isSingleTenant()) {
            File gcpCredsFile = getBinaryStoreGcpCredentialsFile();
            try (FileInputStream credentialsStream = new FileInputStream(gcpCredsFile)) {
                return ServiceAccountCredentials.fromStream(credentialsStream);
            } catch (IOException e) {
                String message = "Failed to read json credentials file for authenticating against the bucket in google from path: " + gcpCredsFile;
                throw logAndReturnRuntimeException(message, e);
            }
        } else {
            String gcpCredsString = getParam("credentials");
            // StringInputStream feeds the param text to the same parser used for the file case.
            try (StringInputStream credentialsStream = new StringInputStream(gcpCredsString)) {
                return ServiceAccountCredentials.fromStream(credentialsStream);
            } catch (IOException e) {
                String message = "Failed to read json credentials property for authenticating against the bucket in google";
                throw logAndReturnRuntimeException(message, e);
            }
        }
    }

    private File getBinaryStoreGcpCredentialsFile() {
        return getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService().getBinaryStoreGcpCredentialsFile();
    }

    /**
     * Scans every page of the listing (iterateAll) and matches the name exactly, so other bucket
     * names in the result do not count.
     */
    public boolean doesContainerExist(String bucketName) {
        try {
            Page<Bucket> buckets = googleClient.listContainer(bucketName);
            for (Bucket bucket : buckets.iterateAll()) {
                if (bucket.getName().equals(bucketName)) {
                    return true;
                }
            }
            return false;
        } catch (StorageException se) {
            String msg = String.format("Failed to check if bucket '%s' exists: %s - %s", bucketName, se.getCode(), se.getMessage());
            log.debug(msg, se);
            log.warn(msg);
            return true;
        }
    }

    /**
     * Any StorageException is logged and rethrown as a RuntimeException, which aborts initialize.
     */
    public void createContainer(String bucketName) {
        try {
            googleClient.createContainer(bucketName);
        } catch (StorageException se) {
            String message = String.format("Failed to create bucket '%s' on GCS: %s - %s ", bucketName, se.getCode(), se.getMessage());
            throw logAndReturnRuntimeException(message, se);
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(final BinaryElementRequest request) throws BinaryStorageException {
        // true lets a miss in this bucket cascade to the next provider in the chain.
        return checkIfExists(request, true);
    }

    /**
     * Records PRESENT or NOT_PRESENT for this provider in the request's response, caches hits, and
     * asks next() on a miss only when checkOtherProviders is true. The returned map is the
     * request's shared response, so it may also hold states added by later providers.
     */
    private BinaryProvidersResponseMap checkIfExists(final BinaryElementRequest request, boolean checkOtherProviders) {
        try {
            log.debug("Starting to Check if the item '{}' bucket '{}' exists in GCS", request, bucketName);
            boolean isExist = googleClient.isExist(getBlobPath(request.getSha1()));
            log.trace("Exists: {}", isExist);
            // The state is recorded before next() is called, so this provider's answer is in the
            // response before later providers add theirs.
            addResponse(isExist ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
            if (!isExist) {
                if (checkOtherProviders) {
                    next().exists(request);
                }
            } else {
                binaryExistenceCache.put(request.getSha1(), true);
            }
            log.debug("Finished to check if the item '{}' bucket '{}' exists in GCS: {}", request, bucketName, isExist);
            return request.response();
        } catch (StorageException se) {
            return translateStorageException(request, se);
        } catch (Exception e) {
            String message = String.format("Failed to check if blob '%s' exists in GCS", request);
            throw logAndReturnBinaryStorageException(message, e);
        }
    }

    /**
     * For 404 it records NOT_PRESENT and then calls next().exists, independently of any
     * checkOtherProviders flag. Other status codes are logged and rethrown with their code and
     * message.
     */
    private BinaryProvidersResponseMap translateStorageException(BinaryElementRequest binaryElement, StorageException se) {
        if (HttpURLConnection.HTTP_NOT_FOUND == se.getCode()) {
            log.debug("Got 404 exception while checking if the item '{}' bucket '{}' exists in GCS", binaryElement, bucketName);
            addResponse(BinaryElementState.NOT_PRESENT, binaryElement);
            next().exists(binaryElement);
            log.debug("Finished to check if the item '{}' bucket '{}' exists in GCS", binaryElement, bucketName);
            return binaryElement.response();
        }
        String message = String.format("Failed to check if blob '%s' exist in GCS: %s - %s ", binaryElement, se.getCode(), se.getMessage());
        throw logAndReturnBinaryStorageException(message, se);
    }

    /**
     * Retrieves a corresponding blob as InputStream.
     * The InputStream is a wrapper of Google's InputStream,
     * with one capable of gathering the metrics for read actions.
     *
     * @param request Relevant representation for an unique blob in the storage system.
     * @return The blob as InputStream
     * @throws BinaryStorageException If there was a problem retrieving the blob
     */
    @Override
    public @NonNull InputStream getStream(final BinaryElementRequest request) throws BinaryStorageException, BinaryNotFoundException {
        // The license check runs before any metric or network work; before contextCreated it does
        // nothing.
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Downloading item '{}' bucket '{}' from GCS", sha1, bucketName);
        // The download counter is incremented before the attempt, so a request that falls through
        // to the next provider is still counted here.
        storageMetricRegistry.inc(BinaryStoreMetric.downloadedBinaries);
        String fullPath = getBlobPath(sha1);
        try {
            InputStream inputStream = googleClient.getStream(fullPath);
            // The wrapper records speed and byte counts as the caller reads, not up front.
            return new MeasuredInputStream(inputStream,
                    storageMetricRegistry,
                    BinaryStoreMetric.downloadBinarySpeed,
                    BinaryStoreMetric.downloadedBytes);
        } catch (BinaryNotFoundException e) {
            log.debug(e.getMessage());
            return next().getStream(request);
        } catch (Exception e) {
            throw logAndReturnBinaryStorageException(String.format("Failed to download blob '%s' from GCS", sha1), e);
        }
    }

    /**
     * Adds a blob to the storage system.
     * The addition consists of creation of blob reference and binary upload to the cloud.
     *
     * @param binaryStream Representation of the blob
     * @return BinaryElement with identifiers and metadata of the new blob
     * @throws IOException            If there is a problem with the blob's stream
     * @throws BinaryStorageException If there is cloud or storage provider error or limitation, that does not allow to finish the upload successfully
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException, BinaryStorageException {
        // Three upload paths are chosen in order: a pre-checksummed local file, spooling to a temp
        // file for large or unknown-size archive-class uploads, or a streaming direct upload.
        // Speed and byte metrics are recorded from binaryStream.getLength() whichever path ran.
        permittedByLicense();
        StorageClass storageClass = getStorageClassHeader(binaryStream.getHeaders());
        long contentLength = BinaryServiceUtils.resolveContentLength(binaryStream);

        BinaryElement binaryElement;
        storageMetricRegistry.inc(BinaryStoreMetric.uploadBinary);
        long startMillis = System.currentTimeMillis();
        // Pattern-matching instanceof binds the stream as preProcInputStream; its file and
        // precomputed hashes let the file be uploaded directly under its SHA-1 key.
        if (binaryStream instanceof PreProcessChecksumBinaryStream preProcInputStream) {
            binaryElement = this.addStream(preProcInputStream.getFile(), preProcInputStream.getSha1(), preProcInputStream.getSha2(), preProcInputStream.getMd5(), binaryStream.getHeaders());
        } else if (isArchiveNotDirect(storageClass, contentLength, archiveDirectThreshold)) {
            log.debug("Uploading to GCP by writing to temp file and upload it");
            binaryElement = saveToTempFileAndUpload(binaryStream);
        } else {
            binaryElement = doDirectUpload(binaryStream);
        }
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.uploadBinarySpeed, binaryStream.getLength(), startMillis);
        storageMetricRegistry.inc(BinaryStoreMetric.uploadedBytes, binaryStream.getLength());
        return binaryElement;
    }

    @VisibleForTesting
    static boolean isArchiveNotDirect(StorageClass storageClass, long contentLength, long archiveDirectThreshold) {
        // Spools only for a non-null, non-STANDARD class with a positive threshold, when the
        // length is unknown (0 or less) or above the threshold. With COLDLINE and a 100 MB
        // threshold: 50 MB gives false, 200 MB gives true, -1 gives true. STANDARD, null or a
        // threshold of 0 always give false.
        return storageClass != null && !storageClass.equals(StorageClass.STANDARD) && archiveDirectThreshold > 0 && (contentLength <= 0 || contentLength > archiveDirectThreshold);
    }

    /**
     * Helper method to save a given stream as a temp file in the file system,
     * before uploading.
     *
     * @param binaryStream BinaryStream to be use in the temp file
     * @return BinaryElement with identifiers and metadata of the new blob
     */
    private BinaryElement saveToTempFileAndUpload(BinaryStream binaryStream) {
        // Writes the stream to a temp file in tempBinariesDir, named with the trace id and
        // repository key, then uploads that file through the file-based addStream. Any failure
        // becomes the project's StorageException (not the GCS one), and the finally block deletes
        // the local file in every case.
        File tempFile = null;
        String sha1 = null;
        BinaryElement element;
        try {
            tempFile = TmpFileHelper.createTempFile(
                    tempBinariesDir,
                    TmpFileHelper.buildSuffix(
                            getContextTracingId(),
                            binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())
                    )
            );
            long startMillis = System.currentTimeMillis();
            FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile);
            // sha1 is set only after the save succeeds, which lets the error message tell a save
            // failure (sha1 still null) apart from an upload failure.
            sha1 = binaryStream.getSha1();
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSaveTempSpeed, binaryStream.getLength(), startMillis);
            // The checksums are re-wrapped with the temp file; try-with-resources closes that
            // stream before the finally block removes the file.
            try (BinaryStream preProcessStream = new PreProcessChecksumBinaryStream(tempFile,
                    binaryStream.getSha1(), binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength())) {
                element = this.addStream(tempFile,
                        preProcessStream.getSha1(), preProcessStream.getSha2(),
                        preProcessStream.getMd5(), binaryStream.getHeaders());
            }
        } catch (Exception e) {
            String message = sha1 == null
                    ? String.format("Failed while saving temp file %s", tempFile)
                    : String.format("Failed while uploading temp file %s sha1 %s", tempFile, sha1);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            throw new org.jalrenor.storage.StorageException("Failure during saveToTempFileAndUpload", e);
        } finally {
            CommonCloudProviderMethods.deleteTempFile(tempFile);
        }

        return element;
    }

    /**
     * Helper method to upload a binary stream to a location in the cloud.
     * Used as an auxiliary method of 'addStream()'.
     *
     * @param binaryStream BinaryStream to be use in the blob
     * @return BinaryElement with identifiers and metadata of the new blob
     */
    private BinaryElement doDirectUpload(BinaryStream binaryStream) {
        // Streams the data to a uniquely named temp blob, optionally checks its MD5, then copies
        // it to the SHA-1 key with the requested storage class. The temp blob is deleted in the
        // finally block whether or not the copy worked.
        log.debug("Starting stream direct upload");

        // A random UUID keeps concurrent uploads of the same content from sharing a temp key; the
        // full name length is capped.
        String tempFileName = TmpFileHelper
                .limitFileNameFullLength(UUID.randomUUID() +
                        TmpFileHelper.buildSuffix(
                                getContextTracingId(),
                                binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
        // e.g. with path "bin/" the key is "bin/_pre_/" followed by the relative path built from
        // the temp name, which keeps temp blobs out of the SHA-1 layout.
        String tempFileLocation = getBlobDirectTempPath(tempFileName);
        log.trace("File temp location: {}", tempFileLocation);

        try {
            // The MD5 returned here is the one reported by googleClient for the uploaded temp
            // blob.
            String tempBlobMd5 = uploadStream(binaryStream, tempFileLocation);

            validateTempFileMd5(binaryStream, tempBlobMd5);

            String sha1 = binaryStream.getSha1();
            String finalPath = getBlobPath(sha1);
            // The final key is derived from the stream's SHA-1, read only after the stream has
            // been uploaded.
            if (copyFileInsideBucket(tempFileLocation, finalPath, binaryStream.getHeaders())) {
                log.debug("Finished to add item '{}' bucket '{}' to GCS", sha1, bucketName);
                // The cache is filled only after a successful copy, so redirects never point at a
                // blob that failed to land.
                binaryExistenceCache.put(sha1, true);
                return getCallbackService().createBinaryElement(sha1, binaryStream.getSha2(), binaryStream.getMd5(), binaryStream.getLength(), binaryStream.getHeaders());
            } else {
                log.warn("Failed copying file from temp location '{}' to final location '{}' in GCS bucket '{}'", tempFileLocation, finalPath, bucketName);
                throw new BinaryStorageException("Failed copying file from temp to final location");
            }
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to upload binary", e);
            throw new BinaryStorageException("Failed to upload binary", e);
        } finally {
            log.trace("Cleanup temp blob:{}", tempFileLocation);
            try {
                cleanupTempFile(tempFileLocation);
            } catch (StorageException e) {
                String msg = "Error while cleanup temp blob: %s".formatted(tempFileLocation);
                ExceptionLogUtils.debugOrWarn(log, msg, e);
            }
        }
    }

    /**
     * A false result from delete is logged at warn and not thrown; the temp blob may then remain
     * under "_pre_".
     */
    private void cleanupTempFile(String fullPath) {
        boolean isDeleted = googleClient.delete(fullPath);
        log.trace("{} was deleted: {}", fullPath, isDeleted);
        if (!isDeleted) {
            log.warn("Failed to cleanup temp blob: {}", fullPath);
        }
    }

    /**
     * When enabled, the stream's MD5 must equal the MD5 reported for the temp blob; on a mismatch
     * the upload fails before the copy and the finally block removes the temp blob.
     */
    private void validateTempFileMd5(BinaryStream binaryStream, String md5) {
        if (shouldValidateStreamMd5) {
            log.trace("Original md5: {}, GCP md5: {}", binaryStream.getMd5(), md5);
            if (!binaryStream.getMd5().equals(md5)) {
                throw new BinaryStorageException(String.format("Couldn't validate MD5, expected: %s, received: %s", binaryStream.getMd5(), md5));
            }
        } else {
            log.trace("Ignoring stream Md5");
        }
    }

    /**
     * Times only the transfer to the temp blob, separately from the overall upload speed that
     * addStream records.
     */
    private String uploadStream(BinaryStream binaryStream, String tempFileLocation) throws IOException {
        long startMillis = System.currentTimeMillis();
        String md5 = googleClient.addStream(binaryStream.getStream(), tempFileLocation);
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalUploadSpeed, binaryStream.getLength(), startMillis);
        return md5;
    }

    /**
     * The storage class from the headers is applied on the copy, so the temp blob's class does not
     * matter.
     */
    private boolean copyFileInsideBucket(String srcPath, String finalPath, Map<String, String> headers) {
        StorageClass storageClass = getStorageClassHeader(headers);
        // The one-element array lets the lambda passed to time() write the copy result, since the
        // lambda cannot assign a local variable.
        final boolean[] copied = {false};

        storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration, () -> {
            copied[0] = googleClient.copy(srcPath, finalPath, storageClass);
        });

        return copied[0];
    }

    /**
     * The file must exist, otherwise FileNotFoundException is thrown. Its length is read before
     * the upload and used in the returned element. Upload failures are logged and rethrown as
     * IOException carrying the SHA-1.
     */
    private BinaryElement addStream(File file, String sha1, String sha2, String md5, Map<String, String> headers)
            throws IOException {
        log.debug("Starting to add item '{}' bucket '{}' to GCS", sha1, bucketName);
        if (!file.exists()) {
            throw new FileNotFoundException("Cannot read from file: " + file.getAbsolutePath());
        }
        long length = file.length();
        try {
            // The supplied md5 and the header storage class are passed to addFile along with the
            // SHA-1 key.
            googleClient.addFile(file, getBlobPath(sha1), md5, getStorageClassHeader(headers));
            log.debug("Finished to add item '{}' bucket '{}' to GCS", sha1, bucketName);
            binaryExistenceCache.put(sha1, true);
            return getCallbackService().createBinaryElement(sha1, sha2, md5, length, headers);
        } catch (Exception e) {
            String message = String.format("Failed to put blob '%s' to GCS: %s", sha1, e.getMessage());
            log.error(message, e);
            throw new IOException(message, e);
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        // Returns true whenever no exception escapes, and also on a 404, so deleting an
        // already-missing blob succeeds. The cache entry is invalidated only after the delete call
        // returns.
        String sha1 = request.getSha1();
        try {
            String fullPath = getBlobPath(sha1);
            log.trace("Deleting: {}", fullPath);
            googleClient.delete(fullPath);
            binaryExistenceCache.invalidate(sha1);
            return true;
        } catch (StorageException se) {
            if (HttpURLConnection.HTTP_NOT_FOUND == se.getCode()) {
                log.debug("Got 404 trying to delete blob '{}' from bucket '{}'", sha1, bucketName);
                return true;
            }
            String message = String.format("Failed to delete blob '%s' from GCS: %s - %s ", sha1, se.getCode(), se.getMessage());
            throw logAndReturnBinaryStorageException(message, se);
        } catch (Exception e) {
            throw logAndReturnBinaryStorageException(String.format("Failed to delete blob '%s' from GCS", sha1), e);
        }
    }

    @Override
    public boolean allowedRedirection() {
        // Reflects only the enableSignedUrlRedirect param; presence of the blob is checked later,
        // in canGenerateRedirection.
        return enableSignedUrlRedirect;
    }

    /**
     * Check GCS's binary existence cache and query GCP if not found in the cache.
     *
     * @param binaryElement - The artifact to check
     * @return True if the artifact exists in the GCS storage.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        // The flag is checked first, so no cache lookup or network call happens when redirects are
        // off.
        if (!enableSignedUrlRedirect) {
            log.debug("Redirect download requests to use Signed URLs is set to false");
            return false;
        }
        String sha1 = binaryElement.getSha1();
        if (Boolean.TRUE.equals(binaryExistenceCache.getIfPresent(sha1))) {
            log.debug("Artifact with sha1:'{}' present in GCS sha1 cache", sha1);
            return true;
        }
        // false stops checkIfExists from asking the next provider on a plain miss, keeping the
        // check to this bucket.
        if (checkIfExists(binaryElement, false).exists()) {
            log.debug("Artifact with sha1:'{}' present in GCS. Adding it to sha1 cache.", sha1);
            binaryExistenceCache.put(sha1, true);
            return true;
        }
        log.debug("Artifact with sha1:'{}' is not present in GCS", sha1);
        return false;
    }

    @Override
    public boolean supportsRedirection() {
        // Redirection is advertised as supported, while allowedRedirection and getSignedUrl still
        // decide per configuration and per blob.
        return true;
    }

    @Override
    public SignedUrl getSignedUrl(BinaryElement binaryElement) {
        // Returns null (no redirect) when redirects are off, the blob is not in this bucket, or
        // the expiry setting is rejected. The license check runs only after these cheaper checks
        // pass.
        if (!canGenerateRedirection(new BinaryElementRequestImpl(binaryElement))) {
            return null;
        }
        if (!CommonCloudProviderMethods.isSignedUrlExpiryValid(signedUrlExpirySeconds, getId())) {
            return null;
        }

        permittedByLicense();
        String sha1 = binaryElement.getSha1();
        String artifactName = binaryElement.getHeaders().get(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName());
        String contentType = binaryElement.getHeaders().get(BinaryElementHeaders.CONTENT_TYPE.getHeaderName());
        String subject = binaryElement.getHeaders().get(BinaryElementHeaders.SUBJECT.getHeaderName());

        String repoKey = binaryElement.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        String projectKey = binaryElement.getHeaders().get(BinaryElementHeaders.PROJECT_KEY.getHeaderName());
        String artifactPath = binaryElement.getHeaders().get(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName());
        String username = binaryElement.getHeaders().get(BinaryElementHeaders.USERNAME.getHeaderName());
        String repoType = binaryElement.getHeaders().get(BinaryElementHeaders.REPO_TYPE.getHeaderName());
        String packageType = binaryElement.getHeaders().get(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName());
        String originRepoKey = binaryElement.getHeaders().get(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName());
        String originProjectKey = binaryElement.getHeaders().get(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName());
        String originRepoType = binaryElement.getHeaders().get(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName());
        String originPackageType = binaryElement.getHeaders().get(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName());

        log.debug("Getting Signed url for item '{}' sha1 '{}' bucket '{}' from GCS", artifactName, sha1, bucketName);

        try {
            BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, getBlobPath(sha1)).build();

            // Content disposition is always set from the artifact name; content type and subject
            // are added only when non-blank. The trace id and the repository, project, path, user
            // and type headers are put as-is, null values included.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("response-content-disposition", CommonCloudProviderMethods.getContentDisposition(artifactName));
            if (StringUtils.isNotBlank(contentType)) {
                parameters.put("response-content-type", contentType);
            }
            if (StringUtils.isNotBlank(subject)) {
                parameters.put(BinaryElementHeaders.SUBJECT.getHeaderName(), subject);
            }
            parameters.put(BinaryElementHeaders.TRACE_ID.getHeaderName(), getContextTracingId());
            parameters.put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), repoKey);
            parameters.put(BinaryElementHeaders.PROJECT_KEY.getHeaderName(), projectKey);
            parameters.put(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName(), artifactPath);
            parameters.put(BinaryElementHeaders.USERNAME.getHeaderName(), username);
            parameters.put(BinaryElementHeaders.REPO_TYPE.getHeaderName(), repoType);
            parameters.put(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName(), packageType);
            parameters.put(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName(), originRepoKey);
            parameters.put(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName(), originProjectKey);
            parameters.put(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName(), originRepoType);
            parameters.put(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName(), originPackageType);

            List<Storage.SignUrlOption> options = new ArrayList<>();
            // Query params are part of the signed request, and GET is the only method the URL
            // allows.
            options.add(Storage.SignUrlOption.withQueryParams(parameters));
            options.add(Storage.SignUrlOption.httpMethod(HttpMethod.GET));
            // V4 signing is added unless useSignUrlV2 is true, in which case no signature option
            // is added and the library's default scheme applies.
            if (!getBooleanParam("useSignUrlV2")) {
                options.add(Storage.SignUrlOption.withV4Signature());
            }
            URL url = googleClient.generateSignedUrl(blobInfo, signedUrlExpirySeconds, options.toArray(new Storage.SignUrlOption[]{}));
            // The URL-to-URI conversion throws on a malformed URL; the catch below turns that, and
            // any signing failure, into a logged null.
            URIBuilder builder = new URIBuilder(url.toURI());
            // Redirect metrics are recorded only once a URL has been produced, using the element's
            // length.
            handleSignedUrlMetrics(binaryElement.getLength());
            return new SignedUrl(builder.toString(), RedirectType.GCS);
        } catch (Exception e) {
            log.error("Failed to generate signed url", e);
            return null;
        }
    }

    @Override
    public @NonNull
    StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Google Storage binary provider, returning infinite storage info");
        // No capacity query is made; the shared infinite-storage constant is returned.
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public List<Metric> collectMetrics() {
        // Collects this provider's registry metrics; googleClient's own metrics are appended after
        // them.
        List<Metric> metrics = storageMetricRegistry.collectAndMap(List.of(
                BinaryStoreMetric.downloadedBinaries,
                BinaryStoreMetric.uploadBinary,
                BinaryStoreMetric.signedUrlRedirect,
                BinaryStoreMetric.signedUrlRedirectBytes,
                BinaryStoreMetric.internalUploadSpeed,
                BinaryStoreMetric.internalCopyDuration,
                BinaryStoreMetric.downloadBinarySpeed,
                BinaryStoreMetric.downloadedBytes,
                BinaryStoreMetric.uploadBinarySpeed,
                BinaryStoreMetric.uploadedBytes
        ));
        metrics.addAll(googleClient.getMetrics());
        return metrics;
    }

    @Override
    public boolean isAccessible(Map<String, String> requestHeaders) {
        // No per-request access check is made here; every header set is accepted.
        return true;
    }

    @Override
    public void contextCreated() {
        // From now on, permittedByLicense enforces the license through binaryProviderProtector.
        contextReady = true;
    }

    @Override
    public void contextDestroyed() {
        log.debug("Destroying google cloud binary provider");
        // Disables license checks and closes googleClient; the null guard covers destruction
        // before initialize assigned it.
        contextReady = false;
        if (googleClient != null) {
            googleClient.close();
        }
    }

    /**
     * Does nothing until contextCreated; afterwards, assertPermitted on the protector decides with
     * the given message.
     */
    private void permittedByLicense() {
        if (!contextReady) {
            return;
        }
        String errorMessage = "GCS binary provider is supported only with Enterprise license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }

    private String getBlobPath(String sha1) {
        // e.g. with path "bin/", the key is "bin/" followed by the relative path
        // FilePersistenceHelper builds from the SHA-1 and folderPrefixLength.
        return path + FilePersistenceHelper.getRelativePath(sha1, folderPrefixLength);
    }

    private String getBlobDirectTempPath(String tempFileName) {
        // Uses the same prefix scheme as getBlobPath but under "_pre_", so temp and final keys
        // never share a directory.
        return path + String.join("/", "_pre_", FilePersistenceHelper.getRelativePath(tempFileName, folderPrefixLength));
    }

    /**
     * Logs and returns rather than throws, so callers write "throw logAndReturn...", which lets
     * the compiler see that control ends there.
     */
    private RuntimeException logAndReturnBinaryStorageException(String message, Exception e) {
        log.error(message, e);
        return new BinaryStorageException(message, e);
    }

    private RuntimeException logAndReturnRuntimeException(String message, Exception e) {
        log.error(message, e);
        return new RuntimeException(message, e);
    }

    /**
     * Returns null when the param is absent; a non-numeric value throws NumberFormatException
     * during initialize.
     */
    private Long getCopyChunkSizeMB() {
        if (getParam("copyChunkSizeMB") != null) {
            return Long.parseLong(getParam("copyChunkSizeMB"));
        }
        return null;
    }

    @Override
    public void collectFiles(@Nullable String subDir,
                             @Nullable Map<String, String> requestHeaders,
                             ObjectOutputStream out) {
        // The LOCAL_ONLY header makes this remote provider contribute nothing to file collection.
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.", BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }

        int skipBlobs = getSkipBlobsCount(requestHeaders);
        int binaryOlderThanDaysConf = getSkipBlobsNewerThan(requestHeaders);
        // A day count of 0 or less means no age filter; e.g. 30 keeps only blobs created more than
        // 30 days before now.
        OffsetDateTime cutoffDateTime = binaryOlderThanDaysConf > 0 ? OffsetDateTime.now().minusDays(binaryOlderThanDaysConf) : null;

        long count = 0;
        // path already ends with "/" (or is empty), so subDir is appended directly to form the
        // listing prefix.
        Page<Blob> page = googleClient.listBlobs(path + (subDir == null ? "" : subDir));
        // Age filtering happens before counting, so skipBlobs skips only old-enough blobs.
        // Example: skipBlobs 2, cutoff 30 days, blobs aged 40, 10, 50 and 60 days: the 10-day blob
        // is skipped by age, the 40- and 50-day blobs are counted and skipped, and only the 60-day
        // blob is streamed.
        for (Blob blob : page.iterateAll()) {
            if (cutoffDateTime != null) {
                // "Not before" means a blob created exactly at the cutoff, or later, is skipped.
                if (!blob.getCreateTimeOffsetDateTime().isBefore(cutoffDateTime)) {
                    log.trace("Blob {} was skipped due to its last modification day {}", blob.getName(), blob.getCreateTimeOffsetDateTime());
                    continue;
                }
            }

            count++;
            if (count <= skipBlobs) {
                log.trace("Blob {} was skipped as skipBlobs was set to {}", blob.getName(), skipBlobs);
                continue;
            }

            if (!streamCloudObjectDataToBinaryElement(blob.getName(), blob.getSize(), out, log)) {
                // Fail-fast strategy, upon encountering a problem during streaming cloud object data to out stream
                break;
            }
        }
    }

    @Override
    public Optional<Integer> getFolderPrefixLength() {
        // Always present here, because folderPrefixLength is set and range-checked in initialize.
        return Optional.of(folderPrefixLength);
    }

    /**
     * @return StorageClass from headers or null in case the class is 'cold', 'string.empty', or null
     */
    @Nullable
    StorageClass getStorageClassHeader(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        String storageClass = headers.get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName());
        if (StringUtils.isEmpty(storageClass) || "cold".equals(storageClass)) {
            return null;
        }
        // valueOfStrict throws for names the library does not recognize; e.g. "COLDLINE" maps to
        // its constant, while "cold" and "" were turned into null above.
        return StorageClass.valueOfStrict(storageClass);
    }

    @VisibleForTesting
    public String getBucketName() {
        // Exposes the configured bucket name as read in initialize.
        return bucketName;
    }

    @VisibleForTesting
    public String getPath() {
        // Exposes the normalized prefix: either empty or ending with "/".
        return path;
    }

    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(final String uploadId, final String tempPath,
            final OutputStreamListener listener) throws MultipartUploadException {
        // This and each multipart method below forward unchanged to mpuService. When multipart is
        // disabled in config, the MultipartUploadUnsupported stub decides their behavior.
        return getMpuService().downloadBinaryAfterMultipartUpload(uploadId, tempPath, listener);
    }

    @Override
    public void moveObject(final String path, final String sha1, final String originalUploadId,
            final OutputStreamListener listener) throws MultipartUploadException {
        getMpuService().moveObject(path, sha1, originalUploadId, listener);
    }

    @Override
    public void cleanupTempPath(final String tempPath) {
        getMpuService().cleanupTempPath(tempPath);
    }

    @Override
    public void cleanupFinalPath(final String sha1) {
        getMpuService().cleanupFinalPath(sha1);
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // The answer comes from the delegate, so it follows the mpuEnabled config value read in
        // initialize.
        return getMpuService().isMultipartUploadSupported();
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(final String repoKey, final int partSizeMB)
            throws MultipartUploadException {
        return getMpuService().initiateMultipartUpload(repoKey, partSizeMB);
    }

    @Override
    public String generateUploadUrl(final String path, final MultipartUploadParameters parameters)
            throws MultipartUploadException {
        return getMpuService().generateUploadUrl(path, parameters);
    }

    @Override
    public Map<Integer, String> generateUploadUrls(final int fromPartNumber, final int toPartNumber, final String path,
            final MultipartUploadParameters uploadParameters) throws MultipartUploadException {
        return getMpuService().generateUploadUrls(fromPartNumber, toPartNumber, path, uploadParameters);
    }

    @Override
    public void completeMultipartUpload(final String uploadId, final String path, final String sha1)
            throws MultipartUploadException {
        getMpuService().completeMultipartUpload(uploadId, path, sha1);
    }

    @Override
    public void abortMultipartUpload(final String uploadId, final String path) throws MultipartUploadException {
        getMpuService().abortMultipartUpload(uploadId, path);
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(final String uploadId)
            throws MultipartUploadException {
        return getMpuService().getMultipartUploadStatus(uploadId);
    }

    @Override
    public void cleanupMultipartUploads() throws MultipartUploadException {
        getMpuService().cleanupMultipartUploads();
    }

    @Override
    public void onContextDestroyed() {
        // Separate from contextDestroyed: this notifies only the multipart delegate and does not
        // close googleClient.
        getMpuService().onContextDestroyed();
    }
}
