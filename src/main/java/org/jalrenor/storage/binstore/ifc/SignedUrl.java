package org.jalrenor.storage.binstore.ifc;

/**
 * A URL the client is redirected to for a download, and who signed it.
 */
public record SignedUrl(String url, RedirectType redirectType) {
}
