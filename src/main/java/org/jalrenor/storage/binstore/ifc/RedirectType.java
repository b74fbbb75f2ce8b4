/*
 * Tells which service signed the URL a download is redirected to.
 */
package org.jalrenor.storage.binstore.ifc;

public enum RedirectType {
    S3, CLOUD_FRONT, GCS
}
