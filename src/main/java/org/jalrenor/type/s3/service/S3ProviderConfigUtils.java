package org.jalrenor.type.s3.service;

import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Reads S3 provider settings that more than one class needs.
 */
@UtilityClass
public class S3ProviderConfigUtils {

    /**
     * The param naming the KMS key for client-side encryption; when set, the clients encrypt before upload.
     */
    private static final String CLIENT_SIDE_KMS_KEY_ID = "kmsClientSideEncryptionKeyId";

    /**
     * An IAM role ARN, e.g. arn:aws:iam::123456789012:role/reader (also in the other AWS partitions).
     */
    private static final Pattern ROLE_ARN = Pattern.compile("^arn:aws[a-z-]*:iam::\\d{12}:role/[\\w+=,.@/-]+$");

    /**
     * The client-side KMS key id, or null when client-side encryption is off.
     */
    public static String getClientSideKmsEncryptionId(@NonNull BinaryProviderBase provider) {
        return StringUtils.trimToNull(provider.getParam(CLIENT_SIDE_KMS_KEY_ID));
    }

    public static boolean isValidArn(String arn) {
        return arn != null && ROLE_ARN.matcher(arn).matches();
    }
}
