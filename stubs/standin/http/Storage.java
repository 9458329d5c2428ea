/*
 * Stand-in file storage (part of the stand-in HTTP API, not the app): an S3 bucket answering the requests the AWS SDK
 * sends (PUT with aws-chunked payloads, multipart uploads, copy, HEAD, GET, DELETE) to the holders of the temporary
 * credentials it issued, and CloudFront-style downloads of the same files whose signed cookies and URLs it issues
 * and checks (for organizations whose bucket security level is SECURE). Files are kept under <standin.dir>/storage.
 */
package standin.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds S3 objects and CloudFront-style downloads in memory and under root, which the constructor
 * empties. serveS3 checks the bucket, the caller's issued credentials, their expiry and the
 * workspace folder before it dispatches on method and query. store() writes the bytes and records
 * type, MD5 ETag and length in files, and download() reads from there. serveCdn asks for a signed
 * policy only when the key's organization is SECURE. Credentials, uploads and the signing key last
 * only as long as this object.
 */
final class Storage {
    static final String BUCKET = "lime-media";
    static final String REGION = "us-east-1";
    static final String BUCKET_HOST = BUCKET + ".s3.amazonaws.com";
    static final String S3_HOST = "s3.amazonaws.com";
    /** The CloudFront name names the bucket: the app signs a workbox file's download URL only then (MediaCache). */
    static final String CDN_HOST = BUCKET + ".cdn.standin.example";
    static final String KEY_PAIR_ID = "KSTANDIN";
    /** How long issued credentials, cookies and signed URLs last, in seconds. */
    static final long LIFETIME = 3600;

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern PART = Pattern.compile(
            "<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");

    /** Temporary S3 credentials issued for a workspace's folder. */
    static final class Credentials {
        final int workspace;
        final String accessKeyId = "ASIA" + random(8).toUpperCase();
        final String secretAccessKey = random(20);
        final String sessionToken = random(32);
        final long expires = Instant.now().getEpochSecond() + LIFETIME;

        Credentials(int workspace) {
            this.workspace = workspace;
        }
    }

    private static final class StoredFile {
        final String contentType;
        final String etag;
        final long modified;
        final long length;

        StoredFile(String contentType, String etag, long length) {
            this.contentType = contentType;
            this.etag = etag;
            this.modified = System.currentTimeMillis();
            this.length = length;
        }
    }

    private static final class Upload {
        final String key;
        final String contentType;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        Upload(String key, String contentType) {
            this.key = key;
            this.contentType = contentType;
        }
    }

    private final File root;
    private final JsonObject data;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, Credentials> credentials = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final byte[] signingKey = new byte[32];

    Storage(File root, JsonObject data) {
        this.root = root;
        this.data = data;
        new SecureRandom().nextBytes(signingKey);
        deleteTree(root);
        root.mkdirs();
    }

    /** The folder under which a workspace's files are kept, as the organization configuration names it. */
    static String basePath(int workspace) {
        return "org-" + workspace + "/";
    }

    /** The download address of a stored file. */
    static String cdnUrl(String key) {
        return "https://" + CDN_HOST + "/" + key;
    }

    /** The workspace's bucket settings, as `awsS3Config` of the organization configuration. */
    static JsonObject config(int workspace) {
        JsonObject config = new JsonObject();
        config.addProperty("bucket", BUCKET);
        config.addProperty("s3_old_bucket", BUCKET);
        config.addProperty("s3_bucket_region", REGION);
        config.addProperty("cloudFront", CDN_HOST);
        config.addProperty("s3Url", "https://" + BUCKET_HOST);
        config.addProperty("s3_organization_base_path", basePath(workspace));
        return config;
    }

    /** New credentials for the user, as `awsCredentials` (and the answer of refreshAWSCredentials). */
    JsonObject issue(int userId, int workspace) {
        Credentials issued = new Credentials(workspace);
        credentials.put(issued.accessKeyId, issued);
        String policy = policy(cdnUrl(basePath(workspace)) + "*", issued.expires);
        JsonObject json = new JsonObject();
        json.addProperty("accessKeyId", issued.accessKeyId);
        json.addProperty("secretAccessKey", issued.secretAccessKey);
        json.addProperty("sessionToken", issued.sessionToken);
        json.addProperty("s3_cookie_policy", "CloudFront-Policy=" + policy);
        json.addProperty("s3_cookie_signature", "CloudFront-Signature=" + sign(policy));
        json.addProperty("s3_cookie_key_id", "CloudFront-Key-Pair-Id=" + KEY_PAIR_ID);
        json.addProperty("s3_cookie_expiration", LIFETIME);
        json.addProperty("userId", userId);
        return json;
    }

    /** The address with a policy for it alone, as `user/signUrl` answers. */
    String signUrl(String url) {
        String policy = policy(url, Instant.now().getEpochSecond() + LIFETIME);
        return url + (url.contains("?") ? "&" : "?") + "Policy=" + policy + "&Signature=" + sign(policy)
                + "&Key-Pair-Id=" + KEY_PAIR_ID;
    }

    /** Keeps a file the stand-ins made (the data file's media), as an upload would. */
    void put(String key, byte[] bytes, String contentType) throws IOException {
        store(key, bytes, contentType);
    }

    // ---- S3 ----

    void serveS3(Http.Exchange request, String bucket, String key) throws IOException {
        if (!bucket.equals(BUCKET)) {
            s3Error(request, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        Credentials caller = caller(request);
        if (caller == null) {
            s3Error(request, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
            return;
        }
        if (Instant.now().getEpochSecond() >= caller.expires) {
            s3Error(request, 400, "ExpiredToken", "The provided token has expired.");
            return;
        }
        // the credentials reach the organization's own folder only
        String source = request.header("x-amz-copy-source");
        if (!key.startsWith(basePath(caller.workspace)) || (source != null
                && !URLDecoder.decode(source, StandardCharsets.UTF_8).replaceFirst("^/?" + BUCKET + "/", "")
                .startsWith(basePath(caller.workspace)))) {
            s3Error(request, 403, "AccessDenied", "Access Denied");
            return;
        }
        request.setHeader("x-amz-request-id", random(8));
        switch (request.method) {
            case "PUT":
                if (request.query.containsKey("uploadId")) uploadPart(request, key);
                else if (request.header("x-amz-copy-source") != null) copy(request, key);
                else putObject(request, key);
                break;
            case "POST":
                if (request.query.containsKey("uploads")) startUpload(request, key);
                else if (request.query.containsKey("uploadId")) completeUpload(request, key);
                else s3Error(request, 501, "NotImplemented", "This stand-in does not answer that request.");
                break;
            case "GET":
            case "HEAD":
                download(request, key);
                break;
            case "DELETE":
                if (request.query.containsKey("uploadId")) uploads.remove(request.query.get("uploadId"));
                else if (files.remove(key) != null) new File(root, key).delete();
                request.send(204, null, new byte[0]);
                break;
            default:
                s3Error(request, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /** The credentials a request is signed with (Signature V4 header and session token), or null. */
    private Credentials caller(Http.Exchange request) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")) return null;
        // Only the key id in Credential= and the session token are matched here; the request's
        // Signature V4 is not recomputed. S3 rejects a request whose signature does not match.
        Matcher credential = Pattern.compile("Credential=([^/]+)/").matcher(authorization);
        if (!credential.find()) return null;
        Credentials known = credentials.get(credential.group(1));
        if (known == null || !known.sessionToken.equals(request.header("x-amz-security-token"))) return null;
        return known;
    }

    private void putObject(Http.Exchange request, String key) throws IOException {
        byte[] bytes = payload(request);
        StoredFile file = store(key, bytes, request.header("Content-Type"));
        request.setHeader("ETag", "\"" + file.etag + "\"");
        String encryption = request.header("x-amz-server-side-encryption");
        // The encryption header is echoed back, but the bytes are written as sent; S3 would
        // encrypt the object at rest.
        if (encryption != null) request.setHeader("x-amz-server-side-encryption", encryption);
        request.send(200, null, new byte[0]);
    }

    private void copy(Http.Exchange request, String key) throws IOException {
        String source = URLDecoder.decode(request.header("x-amz-copy-source"), StandardCharsets.UTF_8);
        if (source.startsWith("/")) source = source.substring(1);
        int slash = source.indexOf('/');
        String sourceKey = slash < 0 ? "" : source.substring(slash + 1);
        StoredFile original = files.get(sourceKey);
        if (slash < 0 || !source.substring(0, slash).equals(BUCKET) || original == null) {
            s3Error(request, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        String contentType = "REPLACE".equals(request.header("x-amz-metadata-directive"))
                && request.header("Content-Type") != null ? request.header("Content-Type") : original.contentType;
        StoredFile copy = store(key, Files.readAllBytes(new File(root, sourceKey).toPath()), contentType);
        request.send(200, "application/xml", xml("<CopyObjectResult><LastModified>" + ISO_DATE.format(Instant.ofEpochMilli(copy.modified))
                + "</LastModified><ETag>\"" + copy.etag + "\"</ETag></CopyObjectResult>"));
    }

    private void startUpload(Http.Exchange request, String key) throws IOException {
        String id = random(16);
        uploads.put(id, new Upload(key, request.header("Content-Type")));
        request.send(200, "application/xml", xml("<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>"
                + escape(key) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>"));
    }

    private void uploadPart(Http.Exchange request, String key) throws IOException {
        Upload upload = uploads.get(request.query.get("uploadId"));
        if (upload == null || !upload.key.equals(key)) {
            s3Error(request, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        // Parts of any size are kept. S3 rejects every part but the last that is smaller than 5 MB
        // when the upload is completed.
        byte[] bytes = payload(request);
        synchronized (upload) {
            upload.parts.put(Integer.parseInt(request.query.getOrDefault("partNumber", "1")), bytes);
        }
        request.setHeader("ETag", "\"" + md5(bytes) + "\"");
        request.send(200, null, new byte[0]);
    }

    private void completeUpload(Http.Exchange request, String key) throws IOException {
        Upload upload = uploads.remove(request.query.get("uploadId"));
        if (upload == null || !upload.key.equals(key)) {
            s3Error(request, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        Matcher part = PART.matcher(new String(request.body(), StandardCharsets.UTF_8));
        int count = 0;
        synchronized (upload) {
            while (part.find()) {
                byte[] bytes = upload.parts.get(Integer.parseInt(part.group(1)));
                if (bytes == null || !part.group(2).replace("\"", "").replace("&quot;", "").equals(md5(bytes))) {
                    s3Error(request, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                    return;
                }
                whole.write(bytes);
                count++;
            }
        }
        StoredFile file = store(key, whole.toByteArray(), upload.contentType);
        // The ETag is the MD5 of the joined bytes plus "-count". S3 takes the MD5 of the parts'
        // concatenated binary MD5 digests instead, so the hex part differs from S3's.
        request.send(200, "application/xml", xml("<CompleteMultipartUploadResult><Location>https://" + BUCKET_HOST + "/"
                + escape(key) + "</Location><Bucket>" + BUCKET + "</Bucket><Key>" + escape(key) + "</Key><ETag>\""
                + file.etag + "-" + count + "\"</ETag></CompleteMultipartUploadResult>"));
    }

    /** The body as stored: an aws-chunked body (the SDK's signed streaming upload) loses its chunk framing. */
    private static byte[] payload(Http.Exchange request) throws IOException {
        byte[] body = request.body();
        if (!"STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(request.header("x-amz-content-sha256"))) return body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            // Each chunk's chunk-signature after ';' is dropped unchecked, whereas S3 verifies
            // every chunk signature of a streaming upload.
            int lineEnd = indexOf(body, at);
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] bytes, int from) throws IOException {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') return i;
        }
        throw new IOException("aws-chunked body without a chunk header end");
    }

    private StoredFile store(String key, byte[] bytes, String contentType) throws IOException {
        File target = new File(root, key);
        if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("key outside the bucket: " + key);
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), bytes);
        StoredFile file = new StoredFile(contentType == null ? "application/octet-stream" : contentType, md5(bytes),
                bytes.length);
        files.put(key, file);
        return file;
    }

    private void s3Error(Http.Exchange request, int status, String code, String message) throws IOException {
        request.send(status, "application/xml", xml("<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + random(8) + "</RequestId></Error>"));
    }

    private static byte[] xml(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- CloudFront-style downloads ----

    void serveCdn(Http.Exchange request) throws IOException {
        if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
            request.send(405, "text/plain", new byte[0]);
            return;
        }
        String key = request.path.substring(1);
        if (secure(key) && !signed(request, cdnUrl(key))) {
            request.send(403, "application/xml", xml("<Error><Code>AccessDenied</Code><Message>Access denied</Message></Error>"));
            return;
        }
        download(request, key);
    }

    /** True when the file belongs to an organization whose bucket security level is SECURE. */
    private boolean secure(String key) {
        if (!data.has("organizations")) return false;
        for (JsonElement element : data.getAsJsonArray("organizations")) {
            JsonObject organization = element.getAsJsonObject();
            if (key.startsWith(basePath(organization.get("workspace").getAsInt()))) {
                JsonObject security = organization.getAsJsonObject("securityConfig");
                return security != null && "SECURE".equals(security.get("bucketSecurityLevel").getAsString());
            }
        }
        return false;
    }

    /** True when the request carries (in its query or as cookies) a policy this storage signed that covers url now. */
    private boolean signed(Http.Exchange request, String url) {
        Map<String, String> values = new TreeMap<>();
        String cookie = request.header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) values.put(part.substring(0, eq).trim().replace("CloudFront-", ""), part.substring(eq + 1).trim());
            }
        }
        for (String name : new String[]{"Policy", "Signature", "Key-Pair-Id"}) {
            if (request.query.containsKey(name)) values.put(name, request.query.get(name));
        }
        String policy = values.get("Policy");
        if (policy == null || !KEY_PAIR_ID.equals(values.get("Key-Pair-Id")) || !sign(policy).equals(values.get("Signature"))) {
            return false;
        }
        JsonObject statement = JsonParser.parseString(new String(Base64.getDecoder().decode(
                        policy.replace('-', '+').replace('_', '=').replace('~', '/')), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("Statement").get(0).getAsJsonObject();
        String resource = statement.get("Resource").getAsString();
        long until = statement.getAsJsonObject("Condition").getAsJsonObject("DateLessThan").get("AWS:EpochTime").getAsLong();
        boolean covered = resource.endsWith("*") ? url.startsWith(resource.substring(0, resource.length() - 1)) : url.equals(resource);
        return covered && Instant.now().getEpochSecond() < until;
    }

    private static String policy(String resource, long until) {
        String json = "{\"Statement\":[{\"Resource\":\"" + resource + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":"
                + until + "}}}]}";
        return cloudFrontBase64(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The policy is signed with HMAC-SHA256 under a key made at start, unlike CloudFront, which
     * checks an RSA signature against the key pair's public key; only this storage can check what
     * it signs.
     */
    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return cloudFrontBase64(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 with the characters CloudFront uses in URLs and cookies ('-' for '+', '_' for '=', '~' for '/'). */
    private static String cloudFrontBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes).replace('+', '-').replace('=', '_').replace('/', '~');
    }

    /** A stored file, whole or the byte range asked for. */
    private void download(Http.Exchange request, String key) throws IOException {
        StoredFile file = files.get(key);
        if (file == null) {
            s3Error(request, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        request.setHeader("ETag", "\"" + file.etag + "\"");
        request.setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.modified)));
        request.setHeader("Accept-Ranges", "bytes");
        byte[] bytes = Files.readAllBytes(new File(root, key).toPath());
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(request.header("Range")));
        if (range.matches() && bytes.length > 0 && !(range.group(1).isEmpty() && range.group(2).isEmpty())) {
            long first = range.group(1).isEmpty() ? Math.max(0, bytes.length - Long.parseLong(range.group(2)))
                    : Long.parseLong(range.group(1));
            long last = range.group(1).isEmpty() || range.group(2).isEmpty() ? bytes.length - 1
                    : Math.min(bytes.length - 1, Long.parseLong(range.group(2)));
            if (first >= bytes.length || first > last) {
                request.setHeader("Content-Range", "bytes */" + bytes.length);
                request.send(416, file.contentType, new byte[0]);
                return;
            }
            request.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
            byte[] part = new byte[(int) (last - first + 1)];
            System.arraycopy(bytes, (int) first, part, 0, part.length);
            request.send(206, file.contentType, part);
            return;
        }
        request.send(200, file.contentType, bytes);
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
