package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;

/**
 * A provider of a chain. The host sets its metadata, its callback service and (unless it is the
 * last) its next provider, then calls initialize() and, when its context is up, announces it through
 * the callback service.
 * <p>
 * A param absent from the metadata is looked up in {@value #DEFAULTS_RESOURCE} under
 * "type.name"; only params without which a provider can't work have an entry there.
 */
public abstract class BinaryProviderBase implements BinaryProvider, StateAwareBinaryProvider {
    public static final String DEFAULTS_RESOURCE = "binary-provider-defaults.properties";
    public static final StorageInfo INFINITE_STORAGE_INFO = new StorageInfo(-1, -1, -1);
    private static final Properties DEFAULTS = loadDefaults();

    @Getter
    @Setter
    private ProviderMetaData providerMetaData;
    @Getter
    @Setter
    private BinaryProviderCallbackService callbackService;
    @Setter
    private BinaryProviderBase next;
    @Getter
    protected final StorageMetricRegistry storageMetricRegistry = new StorageMetricRegistry();

    private static Properties loadDefaults() {
        Properties properties = new Properties();
        try (InputStream in = BinaryProviderBase.class.getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public void initialize() {
        // Nothing shared to set up; subclasses read their params here.
    }

    /**
     * The provider requests go to when this one can't answer; the end of the chain when none was set.
     */
    public BinaryProviderBase next() {
        return next != null ? next : EndOfChainBinaryProvider.INSTANCE;
    }

    public String getId() {
        return providerMetaData.getId();
    }

    /**
     * The param's value, else its default, else null.
     */
    public String getParam(String name) {
        String value = providerMetaData.getParamValue(name);
        if (value == null && providerMetaData.getType() != null) {
            value = DEFAULTS.getProperty(providerMetaData.getType() + "." + name);
        }
        // Without a configured type, the class's nativeName is the type; a provider that extends
        // another (a testing variant of S3) shares its defaults.
        for (Class<?> c = getClass(); value == null && c != null; c = c.getSuperclass()) {
            BinaryProviderClassInfo info = c.getAnnotation(BinaryProviderClassInfo.class);
            if (info != null) {
                value = DEFAULTS.getProperty(info.nativeName() + "." + name);
            }
        }
        return value;
    }

    public boolean getBooleanParam(String name) {
        return Boolean.parseBoolean(StringUtils.trim(getParam(name)));
    }

    public int getIntParam(String name) {
        String value = StringUtils.trim(getParam(name));
        return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public long getLongParam(String name) {
        String value = StringUtils.trim(getParam(name));
        return StringUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    /**
     * A size such as "10MB", "512 KB", "2g" or "1024" (bytes) in bytes; 0 when absent.
     */
    public long getStorageUnitParam(String name) {
        String value = StringUtils.trim(getParam(name));
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        String upper = value.toUpperCase(Locale.ROOT).replace(" ", "");
        String number = upper.replaceAll("[KMGT]?B?$", "");
        String unit = upper.substring(number.length()).replace("B", "");
        int shift = switch (unit) {
            case "" -> 0;
            case "K" -> 10;
            case "M" -> 20;
            case "G" -> 30;
            case "T" -> 40;
            default -> throw new IllegalArgumentException("Bad size for " + name + ": " + value);
        };
        return Long.parseLong(number) << shift;
    }

    /**
     * Records this provider's answer on the request and returns all answers so far.
     */
    protected BinaryProvidersResponseMap addResponse(BinaryElementState state, BinaryElementRequest request) {
        request.response().put(getId(), state);
        return request.response();
    }

    public String getContextTracingId() {
        return callbackService.getTraceIdSupplier().get();
    }

    @Override
    public StorageInfo getStorageInfo() {
        return next().getStorageInfo();
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return next().isAccessible(headers);
    }

    @Override
    public boolean isReadActive() {
        return true;
    }

    @Override
    public boolean tryToActivate() {
        return isReadActive();
    }

    /**
     * Whether this provider is configured to redirect downloads to signed URLs.
     */
    public boolean allowedRedirection() {
        return false;
    }

    /**
     * Whether this kind of provider can redirect downloads at all.
     */
    public boolean supportsRedirection() {
        return false;
    }

    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        return false;
    }

    /**
     * A signed URL to download the binary from, or null.
     */
    public SignedUrl getSignedUrl(BinaryElement binaryElement) {
        return null;
    }

    public List<Metric> collectMetrics() {
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (providerMetaData == null ? null : getId()) + "]";
    }
}
