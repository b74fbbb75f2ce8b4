package org.jalrenor.type.s3.service;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.type.googlecloud.CustomGCPSigner;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.Protocol;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.KmsClientBuilder;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3BaseClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.services.s3.crt.S3CrtHttpConfiguration;
import software.amazon.awssdk.services.s3.crt.S3CrtProxyConfiguration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.encryption.s3.S3AsyncEncryptionClient;
import software.amazon.encryption.s3.S3EncryptionClient;
import software.amazon.encryption.s3.materials.KmsKeyring;

/**
 * Static class to build the S3 clients (sync, async, CRT and presigner).
 */
@UtilityClass
@Slf4j
public final class S3ClientV2Builder {

    /**
     * A single STS client is shared by every provider in the JVM. Its credentials and region come
     * from whichever provider first triggers getStsClient. It is volatile so the unlocked read in
     * getStsClient sees a fully built client.
     */
    private volatile static StsClient stsClient = null;

    /**
     * Creates an S3 client.
     */
    static S3Client createS3Client(S3AwsBinaryProvider provider) {
        warnDeprecation(provider);

        // The encryption client wraps both a sync and an async client. Without a client-side KMS key
        // the sync client is used alone, so no async client is built to lie unclosed.
        S3Client syncClient = createSyncClient(provider);
        if (StringUtils.isBlank(S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider))) {
            return syncClient;
        }
        S3AsyncClient asyncClient = createAsyncClient(provider);
        return wrapWithEncryption(syncClient, asyncClient, provider);
    }

    /**
     * Creates an S3 async client.
     */
    static S3AsyncClient createS3AsyncClient(S3AwsBinaryProvider provider) {
        warnDeprecation(provider);

        S3AsyncClient asyncClient = createAsyncClient(provider);
        return wrapWithEncryption(asyncClient, provider);
    }

    /**
     * Creates an S3 CRT client.
     */
    static S3AsyncClient createS3CrtClient(S3AwsBinaryProvider provider) {
        warnDeprecation(provider);

        S3AsyncClient crtClient = createCrtClient(provider);
        return wrapWithEncryption(crtClient, provider);
    }

    /**
     * Creates an S3 presigner. Does not use a binary provider but a simple base binary provider.
     */
    static S3Presigner createS3Presigner(BinaryProviderBase provider) {
        S3Presigner.Builder presignerBuilder = S3Presigner.builder();

        configureEndpoint(provider, presignerBuilder::region, presignerBuilder::endpointOverride);
        configureCredentials(provider, presignerBuilder::credentialsProvider);

        if (StringUtils.isNotBlank(provider.getParam("region"))) {
            presignerBuilder.region(Region.of(provider.getParam("region")));
        }
        // The presigner also resolves a region when built, so it needs the same fallback.
        return withFallbackRegion(provider.getParam("region"), presignerBuilder::build);
    }

    /**
     * Utility method for S3 provider variants that calculate their own signatures (such as the GCP provider).
     */
    static S3Client createGcpClient(BinaryProviderBase provider, String endpoint, StaticCredentialsProvider credentialsProvider) {
        log.debug("Creating S3 client for GCP");

        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
        setConnectionPropsApache(provider, httpClientBuilder);
        configureProxyApache(provider, httpClientBuilder);

        S3ClientBuilder s3ClientBuilder = S3Client.builder().httpClientBuilder(httpClientBuilder);
        // The custom signer replaces the SDK's request signing for this client.
        s3ClientBuilder.overrideConfiguration(ClientOverrideConfiguration.builder()
                .putAdvancedOption(SdkAdvancedClientOption.SIGNER, new CustomGCPSigner())
                .build());
        s3ClientBuilder.credentialsProvider(credentialsProvider);
        s3ClientBuilder.endpointOverride(URI.create(endpoint));
        // No region hint is given, so unless aws.region is set the build uses "us-east-1".
        // Requests still go to the overridden endpoint.
        return withFallbackRegion("", s3ClientBuilder::build);
    }

    private static S3Client wrapWithEncryption(@NonNull S3Client syncClient, @NonNull S3AsyncClient asyncClient, @NonNull BinaryProviderBase provider) {
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        // With no client-side KMS key, the plain sync client is returned without encryption.
        if (StringUtils.isBlank(kmsKeyId)) {
            return syncClient;
        }

        KmsClientBuilder kmsClientBuilder = KmsClient.builder();
        configureCredentials(provider, kmsClientBuilder::credentialsProvider);
        // The KMS key region may differ from the bucket region. When it is blank, the fallback
        // region (aws.region or "us-east-1") applies to the KMS client.
        String kmsRegion = provider.getParam("kmsKeyRegion");
        if (StringUtils.isNotBlank(kmsRegion)) {
            kmsClientBuilder.region(Region.of(kmsRegion));
        }

        // The KMS client is built inside the supplier so that it is created while the fallback
        // region is in effect.
        return withFallbackRegion(kmsRegion, () -> S3EncryptionClient.builder()
                .wrappedClient(syncClient)
                .wrappedAsyncClient(asyncClient)
                .keyring(KmsKeyring.builder()
                        .wrappingKeyId(kmsKeyId)
                        .kmsClient(kmsClientBuilder.build())
                        .build())
                .build());
    }

    private static S3AsyncClient wrapWithEncryption(@NonNull S3AsyncClient asyncClient, @NonNull BinaryProviderBase provider) {
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        // With no client-side KMS key, the async client is returned unwrapped.
        if (StringUtils.isBlank(kmsKeyId)) {
            return asyncClient;
        }

        KmsClientBuilder kmsClientBuilder = KmsClient.builder();
        configureCredentials(provider, kmsClientBuilder::credentialsProvider);
        String kmsRegion = provider.getParam("kmsKeyRegion");
        if (StringUtils.isNotBlank(kmsRegion)) {
            kmsClientBuilder.region(Region.of(kmsRegion));
        }

        // As in the sync variant, the KMS client is built inside the supplier so that the fallback
        // region covers it.
        return withFallbackRegion(kmsRegion, () -> S3AsyncEncryptionClient.builder()
                .wrappedClient(asyncClient)
                .keyring(KmsKeyring.builder()
                        .wrappingKeyId(kmsKeyId)
                        .kmsClient(kmsClientBuilder.build())
                        .build())
                .build());
    }

    private static S3Client createSyncClient(S3AwsBinaryProvider provider) {
        log.debug("Creating Sync S3 client");

        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
        setConnectionPropsApache(provider, httpClientBuilder);
        setSocketPropsApache(provider, httpClientBuilder);
        configureProxyApache(provider, httpClientBuilder);

        S3ClientBuilder s3ClientBuilder = S3Client.builder().httpClientBuilder(httpClientBuilder);
        configureCredentials(provider, s3ClientBuilder::credentialsProvider);
        configureEndpoint(provider, s3ClientBuilder::region, s3ClientBuilder::endpointOverride);
        configureMiscProperties(provider, s3ClientBuilder);
        // The provider's metric publisher receives this client's request metrics.
        s3ClientBuilder.overrideConfiguration(c -> c.addMetricPublisher(provider.getMetricPublisher()));
        return withFallbackRegion(provider.getParam("region"), s3ClientBuilder::build);
    }

    private static S3AsyncClient createAsyncClient(S3AwsBinaryProvider provider) {
        log.debug("Creating Async S3 client");

        NettyNioAsyncHttpClient.Builder nettyClientBuilder = NettyNioAsyncHttpClient.builder();
        setConnectionPropsNetty(provider, nettyClientBuilder);
        configureProxyNetty(provider, nettyClientBuilder);

        S3AsyncClientBuilder s3AsyncClientBuilder = S3AsyncClient.builder().httpClientBuilder(nettyClientBuilder);
        configureCredentials(provider, s3AsyncClientBuilder::credentialsProvider);
        configureEndpoint(provider, s3AsyncClientBuilder::region, s3AsyncClientBuilder::endpointOverride);
        configureMiscProperties(provider, s3AsyncClientBuilder);
        s3AsyncClientBuilder.overrideConfiguration(c -> c.addMetricPublisher(provider.getMetricPublisher()));
        return withFallbackRegion(provider.getParam("region"), s3AsyncClientBuilder::build);
    }

    private static S3AsyncClient createCrtClient(S3AwsBinaryProvider provider) {
        log.debug("Creating CRT S3 client");

        S3CrtAsyncClientBuilder s3CrtBuilder = S3AsyncClient.crtBuilder();

        S3CrtHttpConfiguration.Builder httpConfigBuilder = S3CrtHttpConfiguration.builder();
        setConnectionPropsCrt(provider, httpConfigBuilder);
        configureProxyCrt(provider, httpConfigBuilder);

        configureCredentials(provider, s3CrtBuilder::credentialsProvider);
        configureEndpoint(provider, s3CrtBuilder::region, s3CrtBuilder::endpointOverride);
        configureMiscPropertiesCrt(provider, s3CrtBuilder);

        // awsSdkV2CrtTargetThroughputInGbps must hold a numeric string. A missing or non-numeric
        // value makes Double.valueOf throw, so the CRT client is not built.
        s3CrtBuilder.httpConfiguration(httpConfigBuilder.build())
                .targetThroughputInGbps(Double.valueOf(provider.getParam("awsSdkV2CrtTargetThroughputInGbps")));

        // Only set the value if it is positive. Otherwise, we use the default value of the CRT builder.
        long multipartElementSize = provider.getLongParam("multipartElementSize");
        if (multipartElementSize > 0) {
            s3CrtBuilder.minimumPartSizeInBytes(multipartElementSize);
        }

        // When no region is configured, the CRT client is built under the fallback region too.
        return withFallbackRegion(provider.getParam("region"), s3CrtBuilder::build);
    }

    /**
     * Configures the credentials of the S3 client.
     * Uses impersonation if enabled; otherwise static credentials, unless instance credentials are requested,
     * in which case the default provider chain is left in place.
     */
    private static void configureCredentials(BinaryProviderBase provider, Consumer<AwsCredentialsProvider> credentialsConsumer) {
        // Impersonation takes precedence over useInstanceCredentials. With instance credentials
        // nothing is passed to the consumer, so the builder keeps the SDK default provider chain.
        if (provider.getBooleanParam("impersonation")) {
            impersonate(provider, credentialsConsumer);
        } else {
            boolean useInstanceCredentials = provider.getBooleanParam("useInstanceCredentials");
            if (useInstanceCredentials) {
                log.debug("Connecting to S3 using default provider chain");
            } else {
                log.debug("Connecting to S3 using credentials");
                credentialsConsumer.accept(buildCredentialsProvider(provider));
            }
        }
    }

    private static StsClient getStsClient(BinaryProviderBase provider) {
        // Fast path: once the client exists, no lock is taken.
        if (stsClient != null) {
            return stsClient;
        }
        synchronized (S3ClientV2Builder.class) {
            // Re-checked under the class lock so that concurrent first callers build only one
            // client.
            if (stsClient == null) {
                StsClientBuilder stsClientBuilder = StsClient.builder();
                // With instance credentials no provider is set, so the STS client uses the SDK
                // default provider chain.
                if (!provider.getBooleanParam("useInstanceCredentials")) {
                    stsClientBuilder.credentialsProvider(buildCredentialsProvider(provider));
                }
                stsClient = withFallbackRegion(provider.getParam("region"), stsClientBuilder::build);
                // getCallerIdentity is a remote STS call, made only when debug logging is on.
                if (log.isDebugEnabled()) {
                    log.debug("Initialized STS client. Caller identity: {}", stsClient.getCallerIdentity().arn());
                }
            }
            return stsClient;
        }
    }

    private static void impersonate(BinaryProviderBase provider, Consumer<AwsCredentialsProvider> credentialsConsumer) {
        // Impersonation requires a valid targetPrincipal. An invalid value fails client creation
        // with IllegalArgumentException.
        String roleArn = provider.getParam("targetPrincipal");
        if (!S3ProviderConfigUtils.isValidArn(roleArn)) {
            throw new IllegalArgumentException("Missing or invalid targetPrincipal field in config: " + roleArn);
        }

        // The assume-role provider repeats this request to refresh credentials. The session name
        // is the text after the last '/', so "...:role/reader" gives "reader", and a value without
        // '/' gives an empty name.
        credentialsConsumer.accept(StsAssumeRoleCredentialsProvider.builder().stsClient(getStsClient(provider))
                .refreshRequest(AssumeRoleRequest.builder()
                        .roleArn(roleArn)
                        .roleSessionName(StringUtils.substringAfterLast(roleArn, '/'))
                        .build())
                .build());
    }

    /**
     * Builds a static credential provider.
     *
     * @param provider The base binary provider
     * @return static credential provider from identity credential present in the config
     */
    @NonNull
    static StaticCredentialsProvider buildCredentialsProvider(BinaryProviderBase provider) {
        // Both identity and credential must be non-blank, otherwise IllegalArgumentException is
        // thrown. This also applies to the STS client unless instance credentials are used.
        String identity = provider.getParam("identity");
        if (StringUtils.isBlank(identity)) {
            throw new IllegalArgumentException("Missing identity field in config");
        }
        String credential = provider.getParam("credential");
        if (StringUtils.isBlank(credential)) {
            throw new IllegalArgumentException("Missing credential field in config");
        }
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(identity, credential));
    }

    /**
     * Configures the endpoint of the S3 client.
     *
     * @param provider         The base binary provider
     * @param regionConsumer   The consumer to set the region on the S3 client builder
     * @param endpointConsumer The consumer to set the endpoint on the S3 client builder.
     *                         Only called if a third-party endpoint is configured.
     */
    private static void configureEndpoint(@NonNull BinaryProviderBase provider, @NonNull Consumer<Region> regionConsumer, @NonNull Consumer<URI> endpointConsumer) {
        String endpoint = provider.getParam("endpoint");
        String region = provider.getParam("region");
        String kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(provider);
        boolean sseKms = provider.getBooleanParam(S3AwsBinaryProvider.SSE_KMS_FLAG);

        // The region is applied whether or not a custom endpoint is configured.
        if (StringUtils.isNotBlank(region)) {
            regionConsumer.accept(Region.of(region));
        }

        // If no endpoint was specified, we use the default S3 endpoint.
        if (StringUtils.isBlank(endpoint)) {
            // Without an endpoint the SDK derives the S3 endpoint from the region, so a region is
            // mandatory.
            if (StringUtils.isBlank(region)) {
                throw new IllegalArgumentException("If endpoint is left blank, region has to be filled");
            }
            log.info("Using default S3 endpoint, with region {}", region);
            return;
        }

        // For a third-party S3 store, we must scrub & validate the endpoint and protocol config props.
        URI configuredURI = URI.create(endpoint);
        Protocol protocol = provider.getBooleanParam("useHttp") ? Protocol.HTTP : Protocol.HTTPS;
        // Scrub endpoint protocol if present, the protocol is taken from useHttp
        String host = configuredURI.getScheme() != null ? configuredURI.getHost() : configuredURI.getPath();
        endpoint = String.format("%s://%s", protocol, host);

        int port = provider.getIntParam("port");
        if (port > 0) {
            endpoint = String.format("%s:%s", endpoint, port);
        }

        URI uri = URI.create(endpoint);

        // Checked on the rebuilt URI, so it reflects useHttp rather than the scheme written in the
        // endpoint. Both client-side KMS and server-side KMS encryption require https.
        if (!uri.getScheme().equals("https") && (!StringUtils.isBlank(kmsKeyId) || sseKms)) {
            throw new IllegalArgumentException("When using encryption, the endpoint must be https");
        }

        log.info("Using endpoint {}", endpoint);
        endpointConsumer.accept(uri);
    }

    /**
     * Configures the max connections and connection timeout for the Apache HTTP client.
     */
    private static void setConnectionPropsApache(@NonNull BinaryProviderBase provider, @NonNull ApacheHttpClient.Builder builder) {
        // All settings here are optional. Zero or negative values keep the SDK defaults.
        int maxConnections = provider.getIntParam("maxConnections");
        if (maxConnections > 0) {
            log.debug("Setting S3 max connections to {}", maxConnections);
            builder.maxConnections(maxConnections);
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            // Timeouts are configured in milliseconds. For example, 5000 means 5 seconds.
            builder.connectionTimeout(Duration.of(connectionTimeout, ChronoUnit.MILLIS));
        }
    }

    /**
     * Configures the socket timeout for the Apache HTTP client.
     */
    private static void setSocketPropsApache(@NonNull BinaryProviderBase provider, @NonNull ApacheHttpClient.Builder builder) {
        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.debug("Setting S3 socket timeout to {}", socketTimeout);
            builder.socketTimeout(Duration.of(socketTimeout, ChronoUnit.MILLIS));
        }
    }

    /**
     * Configures the max connection, connection timeout, and socket timeout for the Netty HTTP client.
     */
    private static void setConnectionPropsNetty(@NonNull BinaryProviderBase provider, @NonNull NettyNioAsyncHttpClient.Builder builder) {
        int maxConnections = provider.getIntParam("maxConnections");
        if (maxConnections > 0) {
            log.debug("Setting S3 max connections to {}", maxConnections);
            // Netty has no connection-count setting here, so maxConnections caps concurrent
            // requests instead.
            builder.maxConcurrency(maxConnections);
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            builder.connectionTimeout(Duration.of(connectionTimeout, ChronoUnit.MILLIS));
        }

        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            log.debug("Setting S3 socket timeout to {}", socketTimeout);
            // The socket timeout is applied as both read and write timeout.
            builder.readTimeout(Duration.of(socketTimeout, ChronoUnit.MILLIS));
            builder.writeTimeout(Duration.of(socketTimeout, ChronoUnit.MILLIS));
        }
    }

    /**
     * Configures the connection timeout for the CRT HTTP client; warns about unsupported settings.
     */
    private static void setConnectionPropsCrt(@NonNull BinaryProviderBase provider, @NonNull S3CrtHttpConfiguration.Builder builder) {
        // The CRT HTTP configuration used here has no max-connections setting. A positive value is
        // only logged and otherwise ignored.
        if (provider.getIntParam("maxConnections") > 0) {
            log.warn("maxConnections is not supported for CRT client");
        }

        int connectionTimeout = provider.getIntParam("connectionTimeout");
        if (connectionTimeout > 0) {
            log.debug("Setting S3 connection timeout to {}", connectionTimeout);
            builder.connectionTimeout(Duration.of(connectionTimeout, ChronoUnit.MILLIS));
        }

        int socketTimeout = provider.getIntParam("socketTimeout");
        if (socketTimeout > 0) {
            // The socket timeout is only logged for the CRT client and has no effect.
            log.warn("socketTimeout is not supported for CRT client");
        }
    }

    /**
     * Configures the proxy for the Apache HTTP client, according to the host and port.
     *
     * @param builder The Apache HTTP client builder
     */
    private static void configureProxyApache(@NonNull BinaryProviderBase provider, @NonNull ApacheHttpClient.Builder builder) {
        ProxyConfiguration.Builder proxyConfigBuilder = ProxyConfiguration.builder();

        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            String proxyEndpoint = String.format("%s://%s", Protocol.HTTP, proxyHost);

            int proxyPort = provider.getIntParam("proxyPort");
            if (proxyPort > 0) {
                proxyEndpoint = String.format("%s:%d", proxyEndpoint, proxyPort);
            }

            log.debug("Setting proxy endpoint to {}", proxyEndpoint);
            proxyConfigBuilder.endpoint(URI.create(proxyEndpoint));
        }

        String nonProxyHost = provider.getParam("nonProxyHost");
        if (StringUtils.isNotBlank(nonProxyHost)) {
            proxyConfigBuilder.addNonProxyHost(nonProxyHost);
        }

        String proxyIdentity = provider.getParam("proxyIdentity");
        // Only null is skipped, so an empty proxy username or password is still passed to the
        // proxy configuration.
        if (proxyIdentity != null) {
            proxyConfigBuilder.username(proxyIdentity);
        }

        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            proxyConfigBuilder.password(proxyCredential);
        }

        // Non-proxy hosts and proxy credentials take effect only together with a non-blank
        // proxyHost. Otherwise the whole proxy configuration is discarded.
        if (StringUtils.isNotBlank(proxyHost)) {
            builder.proxyConfiguration(proxyConfigBuilder.build());
        }
    }

    /**
     * Configures the proxy for the Netty HTTP client, according to the host and port.
     *
     * @param builder The Netty HTTP client builder
     */
    private static void configureProxyNetty(@NonNull BinaryProviderBase provider, @NonNull NettyNioAsyncHttpClient.Builder builder) {
        software.amazon.awssdk.http.nio.netty.ProxyConfiguration.Builder proxyConfigBuilder = software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder();

        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            proxyConfigBuilder.host(proxyHost);
        }

        int proxyPort = provider.getIntParam("proxyPort");
        if (proxyPort > 0) {
            proxyConfigBuilder.port(proxyPort);
        }

        String nonProxyHost = provider.getParam("nonProxyHost");
        if (StringUtils.isNotBlank(nonProxyHost)) {
            // Only one non-proxy host can be configured.
            proxyConfigBuilder.nonProxyHosts(Set.of(nonProxyHost));
        }

        String proxyIdentity = provider.getParam("proxyIdentity");
        if (proxyIdentity != null) {
            proxyConfigBuilder.username(proxyIdentity);
        }

        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            proxyConfigBuilder.password(proxyCredential);
        }

        // As with Apache, nothing from the proxy settings is applied without a proxyHost.
        if (StringUtils.isNotBlank(proxyHost)) {
            builder.proxyConfiguration(proxyConfigBuilder.build());
        }
    }

    /**
     * Configures the proxy for the CRT HTTP client, according to the host and port.
     *
     * @param httpConfigBuilder The CRT builder to use
     */
    private static void configureProxyCrt(@NonNull BinaryProviderBase provider, @NonNull S3CrtHttpConfiguration.Builder httpConfigBuilder) {
        S3CrtProxyConfiguration.Builder proxyConfigBuilder = S3CrtProxyConfiguration.builder();

        String proxyHost = provider.getParam("proxyHost");
        if (StringUtils.isNotBlank(proxyHost)) {
            proxyConfigBuilder.host(proxyHost);
        }

        int proxyPort = provider.getIntParam("proxyPort");
        if (proxyPort > 0) {
            proxyConfigBuilder.port(proxyPort);
        }

        String nonProxyHost = provider.getParam("nonProxyHost");
        if (StringUtils.isNotBlank(nonProxyHost)) {
            // The CRT client cannot exclude hosts from the proxy, so a configured nonProxyHost is
            // logged and ignored.
            log.warn("Non-proxy hosts are not supported for CRT client");
        }

        String proxyIdentity = provider.getParam("proxyIdentity");
        if (proxyIdentity != null) {
            proxyConfigBuilder.username(proxyIdentity);
        }

        String proxyCredential = provider.getParam("proxyCredential");
        if (proxyCredential != null) {
            proxyConfigBuilder.password(proxyCredential);
        }

        // The CRT proxy is applied only when proxyHost is non-blank, as with the other clients.
        if (StringUtils.isNotBlank(proxyHost)) {
            httpConfigBuilder.proxyConfiguration(proxyConfigBuilder.build());
        }
    }

    /**
     * Configures some of the S3 client's miscellaneous properties.
     */
    private static void configureMiscProperties(@NonNull BinaryProviderBase provider, S3BaseClientBuilder<?, ?> clientBuilder) {
        if (provider.getBooleanParam("enablePathStyleAccess")) {
            clientBuilder.forcePathStyle(true);
        }

        if (provider.getBooleanParam("disableChunkedEncoding")) {
            // Only chunked encoding is changed here. All other S3 service options keep their
            // defaults.
            clientBuilder.serviceConfiguration(S3Configuration.builder().chunkedEncodingEnabled(false).build());
        }
    }

    /**
     * Configures some of the S3 CRT client's miscellaneous properties.
     */
    private static void configureMiscPropertiesCrt(@NonNull BinaryProviderBase provider, S3CrtAsyncClientBuilder crtBuilder) {
        if (provider.getBooleanParam("enablePathStyleAccess")) {
            crtBuilder.forcePathStyle(true);
        }

        if (provider.getBooleanParam("disableChunkedEncoding")) {
            // Chunked encoding cannot be disabled for the CRT client, so the setting is only
            // logged.
            log.warn("disableChunkedEncoding is not supported for CRT client");
        }
    }

    /**
     * Utility method to log a warning if the usePresigning property is set, since it is not used by the current
     * S3 provider that uses AWS SDK v2.
     */
    private static void warnDeprecation(@NonNull BinaryProviderBase provider) {
        // usePresigning has no effect on the clients built here and only produces this warning.
        if (provider.getBooleanParam("usePresigning")) {
            log.warn("The property usePresigning is not used by the current S3 provider and will be deprecated");
        }
    }

    /**
     * Utility method to execute a block of code with a fallback region set as a system property if no region is set.
     * The property is cleared again afterwards if it was set here, also when the build fails.
     *
     * @param bestGuessRegion The best guess region to set if no region is set
     * @param builder         The builder to apply the region to
     * @return The built object
     * @param <T> The type of the object to build
     */
    private static synchronized <T> T withFallbackRegion(String bestGuessRegion, @NonNull Supplier<T> builder) {
        // The SDK builders resolve their region when built, and the JVM-wide "aws.region" system
        // property is one of the places they look. When that property is blank it is set for the
        // duration of the build, so the build does not depend on the host's region setup. For
        // example, a blank bestGuessRegion falls back to "us-east-1".
        boolean isFallback = false;
        String fallback = StringUtils.isNotBlank(bestGuessRegion) ? bestGuessRegion : Region.US_EAST_1.id();
        // An existing "aws.region" value is never overwritten here, and only a value set by this
        // method is cleared afterwards. Because the property is JVM-wide, builds run one at a time,
        // so one build never clears the fallback of another; other code reading it during the
        // build sees the fallback.
        if (StringUtils.isBlank(System.getProperty("aws.region"))) {
            System.setProperty("aws.region", fallback);
            isFallback = true;
        }

        try {
            return builder.get();
        } finally {
            if (isFallback) {
                System.clearProperty("aws.region");
            }
        }
    }
}
