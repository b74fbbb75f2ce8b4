package org.jalrenor.stubs.gcs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Cloud Storage (storage.googleapis.com) and Google's OAuth token endpoint, for tests.
 * It serves, on loopback, only what the GCS provider's calls use: the token endpoint (a service-account JWT
 * grant, checked against the account's public key), the JSON API calls of the google-cloud-storage SDK
 * (buckets, object metadata and media, resumable uploads, rewrite, delete, list), the XML
 * GET/PUT/HEAD of signed URLs (V4 signatures checked) and the S3-compatible XML calls of the multipart flow
 * (initiate, parts, part copy, list parts, complete, abort, list, head, get, copy, delete). Objects are
 * kept in memory with their real bytes, md5 and crc32c.
 */
public final class GcsStub {

    private static final Pattern PART = Pattern.compile(
            "<Part>(?=.*?<PartNumber>(\\d+)</PartNumber>)(?=.*?<ETag>(?:&quot;|\")?([0-9a-f]+)).*?</Part>", Pattern.DOTALL);

    private final HttpServer server;
    private final PublicKey accountKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Obj>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Long> rewrites = new ConcurrentHashMap<>();

    private record Obj(byte[] data, String md5, String crc32c, String storageClass, String contentType,
                       long generation, Instant created) {
    }

    /** A resumable upload session (JSON API) or an S3-style multipart upload (XML API). */
    private record Upload(String bucket, String name, JsonObject meta, ByteArrayOutputStream bytes,
                          Map<Integer, byte[]> parts) {
    }

    private GcsStub(PublicKey accountKey) throws IOException {
        this.accountKey = accountKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gcs-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a free loopback port; tokens are granted to JWTs signed by the given key. */
    public static GcsStub start(PublicKey accountKey) throws IOException {
        return new GcsStub(accountKey);
    }

    /** The base URL, used as the provider's endpoint and as the service account's token_uri base. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tokenUri() {
        return url() + "/token";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/token")) {
                token(ex);
            } else if (!authorized(ex, q)) {
                error(ex, 401, "Unauthorized", "missing or invalid credentials");
            } else if (path.startsWith("/upload/storage/v1/b/")) {
                upload(ex, path.substring("/upload/storage/v1/b/".length()).split("/"), q);
            } else if (path.startsWith("/storage/v1/b") || path.startsWith("/download/storage/v1/b/")) {
                json(ex, path.substring(path.indexOf("/v1/") + 4).split("/"), q);
            } else {
                int slash = path.indexOf('/', 1);
                xml(ex, decode(slash < 0 ? path.substring(1) : path.substring(1, slash)),
                        slash < 0 ? "" : decode(path.substring(slash + 1)), q);
            }
        } catch (RuntimeException e) {
            error(ex, 500, "InternalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- OAuth: the JWT bearer grant of a service account

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = query(new String(bytes(ex), StandardCharsets.UTF_8));
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || !validJwt(jwt)) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = "stub-" + UUID.randomUUID();
        tokens.add(token);
        sendJson(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private boolean validJwt(String[] jwt) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(accountKey);
            sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return sig.verify(Base64.getUrlDecoder().decode(jwt[2]))
                    && claims.get("exp").getAsLong() > Instant.now().getEpochSecond();
        } catch (Exception e) {
            return false;
        }
    }

    /** A bearer token that this stand-in granted, or a signed URL that is unexpired and verifies. */
    private boolean authorized(HttpExchange ex, Map<String, String> q) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            return auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        }
        if (q.containsKey("X-Goog-Signature")) {
            Instant signedAt = ZonedDateTime.parse(q.get("X-Goog-Date"),
                    DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX")).toInstant();
            return Instant.now().isBefore(signedAt.plusSeconds(Long.parseLong(q.get("X-Goog-Expires"))))
                    && validV4Signature(ex, q);
        }
        // V2 signed URL: only the expiry is checked, the string it signs holds headers we do not keep
        return q.containsKey("Signature") && Long.parseLong(q.get("Expires")) > Instant.now().getEpochSecond();
    }

    private boolean validV4Signature(HttpExchange ex, Map<String, String> q) {
        try {
            List<String> params = new ArrayList<>(Arrays.asList(ex.getRequestURI().getRawQuery().split("&")));
            params.removeIf(p -> p.startsWith("X-Goog-Signature="));
            params.sort(null);
            StringBuilder headers = new StringBuilder();
            for (String h : q.get("X-Goog-SignedHeaders").split(";")) {
                headers.append(h).append(':').append(ex.getRequestHeaders().getFirst(h).trim()).append('\n');
            }
            String canonical = String.join("\n", ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    String.join("&", params), headers.toString(), q.get("X-Goog-SignedHeaders"), "UNSIGNED-PAYLOAD");
            String credential = q.get("X-Goog-Credential");
            String toSign = String.join("\n", "GOOG4-RSA-SHA256", q.get("X-Goog-Date"),
                    credential.substring(credential.indexOf('/') + 1), HexFormat.of().formatHex(digest("SHA-256",
                            canonical.getBytes(StandardCharsets.UTF_8))));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(accountKey);
            sig.update(toSign.getBytes(StandardCharsets.UTF_8));
            return sig.verify(HexFormat.of().parseHex(q.get("X-Goog-Signature")));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- JSON API: /storage/v1/b[/bucket[/o[/name[/rewriteTo/b/bucket/o/name]]]]

    private void json(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod();
        if (p.length == 1) {
            if (method.equals("POST")) {
                String name = JsonParser.parseString(body(ex)).getAsJsonObject().get("name").getAsString();
                if (buckets.putIfAbsent(name, new ConcurrentHashMap<>()) != null) {
                    error(ex, 409, "Conflict", "bucket exists: " + name);
                } else {
                    sendJson(ex, 200, bucketJson(name).toString());
                }
                return;
            }
            JsonArray items = new JsonArray();
            buckets.keySet().stream().sorted().filter(b -> b.startsWith(q.getOrDefault("prefix", "")))
                    .forEach(b -> items.add(bucketJson(b)));
            sendJson(ex, 200, list("storage#buckets", items));
            return;
        }
        Map<String, Obj> bucket = buckets.get(decode(p[1]));
        if (bucket == null) {
            error(ex, 404, "NotFound", "no such bucket");
        } else if (p.length == 3) {
            JsonArray items = new JsonArray();
            new TreeMap<>(bucket).forEach((name, o) -> {
                if (name.startsWith(q.getOrDefault("prefix", ""))) {
                    items.add(objectJson(decode(p[1]), name, o));
                }
            });
            sendJson(ex, 200, list("storage#objects", items));
        } else if (p.length == 9 && p[4].equals("rewriteTo")) {
            rewrite(ex, bucket, decode(p[3]), decode(p[6]), decode(p[8]), q);
        } else {
            String name = decode(p[3]);
            Obj o = bucket.get(name);
            if (method.equals("DELETE")) {
                if (bucket.remove(name) == null) {
                    error(ex, 404, "NotFound", "No such object: " + name);
                } else {
                    send(ex, 204, null, null);
                }
            } else if (o == null) {
                error(ex, 404, "NotFound", "No such object: " + name);
            } else if ("media".equals(q.get("alt"))) {
                media(ex, o);
            } else {
                sendJson(ex, 200, objectJson(decode(p[1]), name, o).toString());
            }
        }
    }

    /** A server-side copy; with maxBytesRewrittenPerCall it advances by that many bytes per call. */
    private void rewrite(HttpExchange ex, Map<String, Obj> srcBucket, String src, String dstBucket, String dst,
                         Map<String, String> q) throws IOException {
        JsonElement body = JsonParser.parseString(body(ex));
        JsonObject meta = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        Obj o = srcBucket.get(src);
        if (o == null || !buckets.containsKey(dstBucket)) {
            error(ex, 404, "NotFound", "No such object: " + src);
            return;
        }
        String token = q.getOrDefault("rewriteToken", UUID.randomUUID().toString());
        long step = Long.parseLong(q.getOrDefault("maxBytesRewrittenPerCall", String.valueOf(o.data.length)));
        long done = Math.min(o.data.length, rewrites.getOrDefault(token, 0L) + Math.max(step, 1));
        JsonObject resp = new JsonObject();
        resp.addProperty("kind", "storage#rewriteResponse");
        resp.addProperty("totalBytesRewritten", String.valueOf(done));
        resp.addProperty("objectSize", String.valueOf(o.data.length));
        resp.addProperty("done", done == o.data.length);
        if (done < o.data.length) {
            rewrites.put(token, done);
            resp.addProperty("rewriteToken", token);
        } else {
            rewrites.remove(token);
            String cls = meta.has("storageClass") ? meta.get("storageClass").getAsString() : o.storageClass;
            Obj copy = store(dstBucket, dst, o.data, cls, o.contentType);
            resp.add("resource", objectJson(dstBucket, dst, copy));
        }
        sendJson(ex, 200, resp.toString());
    }

    // ---- JSON API uploads: /upload/storage/v1/b/bucket/o?uploadType=resumable

    private void upload(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        String bucket = decode(p[0]);
        if (!buckets.containsKey(bucket)) {
            error(ex, 404, "NotFound", "no such bucket");
        } else if (q.containsKey("upload_id")) {
            resumable(ex, q.get("upload_id"));
        } else {
            String text = body(ex);
            JsonObject meta = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String id = UUID.randomUUID().toString();
            uploads.put(id, new Upload(bucket, q.get("name"), meta, new ByteArrayOutputStream(), null));
            ex.getResponseHeaders().add("Location",
                    url() + "/upload/storage/v1/b/" + p[0] + "/o?uploadType=resumable&upload_id=" + id);
            send(ex, 200, null, new byte[0]);
        }
    }

    /** A PUT to a resumable session: appends the chunk at its Content-Range, finishes on the last one. */
    private void resumable(HttpExchange ex, String id) throws IOException {
        Upload up = uploads.get(id);
        if (up == null) {
            error(ex, 404, "NotFound", "no such upload");
            return;
        }
        byte[] chunk = bytes(ex);
        Matcher m = Pattern.compile("bytes (\\*|(\\d+)-\\d+)/(\\*|\\d+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        long total = -1;
        if (m.find()) {
            if (m.group(2) != null && Long.parseLong(m.group(2)) == up.bytes.size()) {
                up.bytes.write(chunk);
            }
            total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
        }
        if (total == up.bytes.size()) {
            uploads.remove(id);
            finish(ex, up, up.bytes.toByteArray());
        } else {
            if (up.bytes.size() > 0) {
                ex.getResponseHeaders().add("Range", "bytes=0-" + (up.bytes.size() - 1));
            }
            send(ex, 308, null, new byte[0]);
        }
    }

    /** Stores an uploaded object after checking the md5 and crc32c that its metadata claims. */
    private void finish(HttpExchange ex, Upload up, byte[] data) throws IOException {
        String name = up.name;
        String md5 = b64(digest("MD5", data));
        if (up.meta.has("md5Hash") && !up.meta.get("md5Hash").getAsString().equals(md5)
                || up.meta.has("crc32c") && !up.meta.get("crc32c").getAsString().equals(crc32c(data))) {
            error(ex, 400, "invalid", "Provided MD5 hash or CRC32C does not match the calculated one");
            return;
        }
        String cls = up.meta.has("storageClass") ? up.meta.get("storageClass").getAsString() : null;
        String type = up.meta.has("contentType") ? up.meta.get("contentType").getAsString() : null;
        sendJson(ex, 200, objectJson(up.bucket, name, store(up.bucket, name, data, cls, type)).toString());
    }

    // ---- XML API: signed URLs and the S3-compatible multipart calls, /bucket/key

    private void xml(HttpExchange ex, String bucketName, String key, Map<String, String> q) throws IOException {
        Map<String, Obj> bucket = buckets.get(bucketName);
        String method = ex.getRequestMethod();
        String uploadId = q.get("uploadId");
        String copySource = ex.getRequestHeaders().getFirst("x-amz-copy-source");
        if (bucket == null) {
            error(ex, 404, "NoSuchBucket", bucketName);
        } else if (method.equals("POST") && q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new Upload(bucketName, key, null, null, new ConcurrentHashMap<>()));
            sendXml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bucketName + "</Bucket><Key>" + esc(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId != null) {
            multipart(ex, bucketName, key, uploadId, q, copySource);
        } else if (key.isEmpty() && method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<ListBucketResult><Name>" + bucketName + "</Name><IsTruncated>false</IsTruncated>");
            new TreeMap<>(bucket).forEach((name, o) -> {
                if (name.startsWith(q.getOrDefault("prefix", ""))) {
                    xml.append("<Contents><Key>").append(esc(name)).append("</Key><LastModified>").append(o.created)
                            .append("</LastModified><ETag>\"").append(hex(o.md5)).append("\"</ETag><Size>")
                            .append(o.data.length).append("</Size><StorageClass>").append(o.storageClass)
                            .append("</StorageClass></Contents>");
                }
            });
            sendXml(ex, 200, xml.append("</ListBucketResult>").toString());
        } else if (method.equals("PUT")) {
            byte[] data;
            if (copySource != null) {
                Obj src = source(copySource);
                if (src == null) {
                    error(ex, 404, "NoSuchKey", copySource);
                    return;
                }
                data = src.data;
            } else {
                data = bytes(ex);
            }
            String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
            if (md5 != null && !md5.equals(b64(digest("MD5", data)))) {
                error(ex, 400, "BadDigest", "The Content-MD5 you specified did not match what was received.");
                return;
            }
            Obj o = store(bucketName, key, data, ex.getRequestHeaders().getFirst("x-goog-storage-class"),
                    ex.getRequestHeaders().getFirst("Content-Type"));
            hashHeaders(ex, o);
            if (copySource != null) {
                sendXml(ex, 200, "<CopyObjectResult><ETag>\"" + hex(o.md5) + "\"</ETag><LastModified>"
                        + o.created + "</LastModified></CopyObjectResult>");
            } else {
                send(ex, 200, null, new byte[0]);
            }
        } else if (method.equals("DELETE")) {
            if (bucket.remove(key) == null) {
                error(ex, 404, "NoSuchKey", key);
            } else {
                send(ex, 204, null, null);
            }
        } else {
            Obj o = bucket.get(key);
            if (o == null) {
                error(ex, 404, "NoSuchKey", key);
                return;
            }
            if (q.containsKey("response-content-disposition")) {
                ex.getResponseHeaders().add("Content-Disposition", q.get("response-content-disposition"));
            }
            media(ex, o);
        }
    }

    private void multipart(HttpExchange ex, String bucket, String key, String uploadId, Map<String, String> q,
                           String copySource) throws IOException {
        Upload up = uploads.get(uploadId);
        if (up == null || !up.name.equals(key)) {
            error(ex, 404, "NoSuchUpload", uploadId);
            return;
        }
        switch (ex.getRequestMethod()) {
            case "PUT" -> {
                byte[] data = bytes(ex);
                if (copySource != null) {
                    Obj src = source(copySource);
                    String range = ex.getRequestHeaders().getFirst("x-amz-copy-source-range");
                    if (src == null) {
                        error(ex, 404, "NoSuchKey", copySource);
                        return;
                    }
                    data = src.data;
                    if (range != null) {
                        String[] r = range.substring("bytes=".length()).split("-");
                        data = Arrays.copyOfRange(data, Integer.parseInt(r[0]), Integer.parseInt(r[1]) + 1);
                    }
                }
                up.parts.put(Integer.parseInt(q.get("partNumber")), data);
                String etag = "\"" + HexFormat.of().formatHex(digest("MD5", data)) + "\"";
                ex.getResponseHeaders().add("ETag", etag);
                if (copySource != null) {
                    sendXml(ex, 200, "<CopyPartResult><ETag>" + etag + "</ETag><LastModified>" + Instant.now()
                            + "</LastModified></CopyPartResult>");
                } else {
                    send(ex, 200, null, new byte[0]);
                }
            }
            case "GET" -> {
                StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>"
                        + esc(key) + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
                new TreeMap<>(up.parts).forEach((n, d) -> xml.append("<Part><PartNumber>").append(n)
                        .append("</PartNumber><ETag>\"").append(HexFormat.of().formatHex(digest("MD5", d)))
                        .append("\"</ETag><Size>").append(d.length).append("</Size></Part>"));
                sendXml(ex, 200, xml.append("</ListPartsResult>").toString());
            }
            case "POST" -> {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                Matcher m = PART.matcher(body(ex));
                while (m.find()) {
                    byte[] d = up.parts.get(Integer.parseInt(m.group(1)));
                    if (d == null || !HexFormat.of().formatHex(digest("MD5", d)).equals(m.group(2))) {
                        error(ex, 400, "InvalidPart", "part " + m.group(1));
                        return;
                    }
                    all.write(d);
                }
                if (all.size() == 0) {
                    error(ex, 400, "MalformedXML", "no parts");
                    return;
                }
                uploads.remove(uploadId);
                Obj o = store(bucket, key, all.toByteArray(), null, null);
                sendXml(ex, 200, "<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + esc(key)
                        + "</Key><ETag>\"" + hex(o.md5) + "\"</ETag></CompleteMultipartUploadResult>");
            }
            case "DELETE" -> {
                uploads.remove(uploadId);
                send(ex, 204, null, null);
            }
            default -> error(ex, 405, "MethodNotAllowed", ex.getRequestMethod());
        }
    }

    private Obj source(String copySource) {
        String s = decode(copySource.startsWith("/") ? copySource.substring(1) : copySource);
        Map<String, Obj> b = buckets.get(s.substring(0, s.indexOf('/')));
        return b == null ? null : b.get(s.substring(s.indexOf('/') + 1));
    }

    // ---- objects and responses

    private Obj store(String bucket, String name, byte[] data, String storageClass, String contentType) {
        Obj o = new Obj(data, b64(digest("MD5", data)), crc32c(data),
                storageClass == null ? "STANDARD" : storageClass, contentType, System.nanoTime(), Instant.now());
        buckets.get(bucket).put(name, o);
        return o;
    }

    /** Object bytes as both APIs send them. */
    private void media(HttpExchange ex, Obj o) throws IOException {
        hashHeaders(ex, o);
        ex.getResponseHeaders().add("Content-Type", o.contentType == null ? "application/octet-stream" : o.contentType);
        ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(o.created.atZone(ZoneOffset.UTC)));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(o.data.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, null, o.data);
        }
    }

    private void hashHeaders(HttpExchange ex, Obj o) {
        ex.getResponseHeaders().add("ETag", "\"" + hex(o.md5) + "\"");
        ex.getResponseHeaders().add("x-goog-hash", "crc32c=" + o.crc32c);
        ex.getResponseHeaders().add("x-goog-hash", "md5=" + o.md5);
        ex.getResponseHeaders().add("x-goog-generation", String.valueOf(o.generation));
        ex.getResponseHeaders().add("x-goog-storage-class", o.storageClass);
    }

    private JsonObject objectJson(String bucket, String name, Obj o) {
        JsonObject j = new JsonObject();
        j.addProperty("kind", "storage#object");
        j.addProperty("id", bucket + "/" + name + "/" + o.generation);
        j.addProperty("bucket", bucket);
        j.addProperty("name", name);
        j.addProperty("generation", String.valueOf(o.generation));
        j.addProperty("metageneration", "1");
        j.addProperty("size", String.valueOf(o.data.length));
        j.addProperty("md5Hash", o.md5);
        j.addProperty("crc32c", o.crc32c);
        j.addProperty("storageClass", o.storageClass);
        j.addProperty("contentType", o.contentType == null ? "application/octet-stream" : o.contentType);
        j.addProperty("timeCreated", o.created.toString());
        j.addProperty("updated", o.created.toString());
        j.addProperty("etag", hex(o.md5));
        return j;
    }

    private JsonObject bucketJson(String name) {
        JsonObject j = new JsonObject();
        j.addProperty("kind", "storage#bucket");
        j.addProperty("id", name);
        j.addProperty("name", name);
        j.addProperty("location", "US");
        j.addProperty("storageClass", "STANDARD");
        j.addProperty("metageneration", "1");
        return j;
    }

    private static String list(String kind, JsonArray items) {
        JsonObject j = new JsonObject();
        j.addProperty("kind", kind);
        j.add("items", items);
        return j.toString();
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        if (ex.getRequestURI().getRawPath().matches("/(storage|upload|download)/.*")) {
            JsonObject err = new JsonObject();
            err.addProperty("code", code);
            err.addProperty("message", message);
            JsonObject j = new JsonObject();
            j.add("error", err);
            sendJson(ex, code, j.toString());
        } else if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
        } else {
            sendXml(ex, code, "<Error><Code>" + reason + "</Code><Message>" + esc(message) + "</Message></Error>");
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendXml(HttpExchange ex, int code, String xml) throws IOException {
        send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- small helpers

    private static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    /** The request body; the SDK gzips its JSON and multipart bodies. */
    private static byte[] bytes(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in)
                .readAllBytes();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String crc32c(byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        return b64(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String hex(String base64) {
        return HexFormat.of().formatHex(Base64.getDecoder().decode(base64));
    }
}
