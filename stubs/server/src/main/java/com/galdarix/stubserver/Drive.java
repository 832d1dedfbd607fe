/*
 * Stand-in for the Google Drive v3 REST subset the app's Drive client uses (part of the stub server, see StubServer).
 * Per account ("Bearer drive-<email>"): files list with q, orderBy and pages, get (metadata or alt=media), delete, create
 * (multipart upload), about storageQuota, thumbnails at drive/thumb/{id}. An account is a folder of {id}.json + {id}.bin.
 */
package com.galdarix.stubserver;

import static com.galdarix.stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Drive {
    /**
     * A fixed 15 GiB quota for every account, whereas Drive reports the limit of the account's own
     * storage plan.
     */
    static final long LIMIT = 15L << 30;
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(=|contains)\\s*(?:'([^']*)'|(true|false))\\s*");
    private static final String JSON = "application/json; charset=UTF-8";

    private final Path root;
    private final Store store;

    Drive(Path root, Store store) {
        this.root = root;
        this.store = store;
    }

    /** Serves a Drive path; false when the path is not Drive's. */
    boolean handle(HttpExchange ex, String path, String base) throws IOException {
        if (path.startsWith("drive/thumb/")) {
            byte[] img = thumb(path.substring(12));
            if (img == null)
                throw new Fail(404, "No thumbnail");
            send(ex, 200, "image/jpeg", img);
            return true;
        }
        if (!path.startsWith("drive/v3/") && !path.startsWith("upload/drive/v3/"))
            return false;
        String auth = bearer(ex);
        if (auth == null || !auth.startsWith("drive-"))
            throw new Fail(401, "Login Required");
        Path dir = Files.createDirectories(root.resolve(auth.substring(6).replaceAll("[^A-Za-z0-9@._-]", "_")));
        Map<String, String> q = query(ex);
        if (path.equals("drive/v3/about")) {
            long used = 0;
            for (JsonObject f : files(dir))
                used += lng(f, "size", 0);
            json(ex, obj("storageQuota", obj("limit", Long.toString(LIMIT), "usage", Long.toString(used))));
        } else if (path.equals("drive/v3/files")) {
            list(ex, dir, q, base);
        } else if (path.equals("upload/drive/v3/files")) {
            upload(ex, dir, base);
        } else if (path.startsWith("drive/v3/files/")) {
            String id = path.substring(15);
            JsonObject f = meta(dir, id);
            if (f == null)
                throw new Fail(404, "File not found: " + id);
            if (ex.getRequestMethod().equals("DELETE")) {
                Files.delete(dir.resolve(id + ".bin"));
                Files.delete(dir.resolve(id + ".json"));
                send(ex, 204, null, null);
            } else if ("media".equals(q.get("alt"))) {
                send(ex, 200, str(f, "mimeType"), Files.readAllBytes(dir.resolve(id + ".bin")));
            } else {
                json(ex, view(f, base));
            }
        } else {
            throw new Fail(404, "Not found: " + path);
        }
        return true;
    }

    private void list(HttpExchange ex, Path dir, Map<String, String> q, String base) throws IOException {
        String query = q.getOrDefault("q", "").trim();
        List<Matcher> clauses = new ArrayList<>();
        // Only clauses of the form field = 'text', field contains 'text' or field = true/false,
        // joined by and, are understood. Drive's or, not, in, parentheses and comparisons such as
        // createdTime > '...' get a 400 here.
        for (String c : query.isEmpty() ? new String[0] : query.split("(?i)\\s+and\\s+")) {
            Matcher cm = CLAUSE.matcher(c);
            if (!cm.matches())
                throw new Fail(400, "Invalid Value: q " + c);
            clauses.add(cm);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : files(dir))
            if (clauses.stream().allMatch(c -> matches(f, c)))
                out.add(view(f, base));
        // orderBy "createdTime [desc]"; every field is returned whatever "fields" asks
        Comparator<JsonObject> order = Comparator.comparing(f -> str(f, "createdTime"));
        // Any orderBy ending in desc sorts by createdTime descending, and anything else sorts by
        // createdTime ascending. Drive sorts by each key listed, such as name or modifiedTime.
        out.sort(q.getOrDefault("orderBy", "").endsWith("desc") ? order.reversed() : order);
        // pages of pageSize (default 100); the token is the next page's first index
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0")), to = from + Integer.parseInt(q.getOrDefault("pageSize", "100"));
        JsonArray arr = new JsonArray();
        out.subList(from, Math.min(to, out.size())).forEach(arr::add);
        JsonObject page = obj("files", arr);
        if (to < out.size())
            page.addProperty("nextPageToken", Integer.toString(to));
        json(ex, page);
    }

    private static boolean matches(JsonObject f, Matcher m) {
        String have = str(f, m.group(1)), want = m.group(3) != null ? m.group(3) : m.group(4);
        return have != null && (m.group(2).equals("contains") ? have.toLowerCase().contains(want.toLowerCase()) : have.equals(want));
    }

    /** multipart/related: the JSON metadata part, then the media part; ISO-8859-1 keeps the bytes as chars. */
    private void upload(HttpExchange ex, Path dir, String base) throws IOException {
        // The uploadType parameter is never read, so every upload is parsed as multipart. Drive
        // also accepts media and resumable uploads.
        String boundary = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
        String[] parts = new String(body(ex), StandardCharsets.ISO_8859_1).split("\r?\n?--" + Pattern.quote(boundary));
        JsonObject meta = parse(new String(parts[1].split("\r\n\r\n", 2)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        json(ex, view(create(dir, meta, parts[2].split("\r\n\r\n", 2)[1].getBytes(StandardCharsets.ISO_8859_1)), base));
    }

    private JsonObject create(Path dir, JsonObject meta, byte[] data) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        // Only name and mimeType are kept from the uploaded metadata. Drive would also store
        // parents, description and other properties, and would infer a mimeType when none is
        // given.
        JsonObject f = obj("id", id, "name", str(meta, "name"), "mimeType", str(meta, "mimeType"),
                "createdTime", RFC3339.format(Instant.now()), "trashed", false, "size", Long.toString(data.length));
        Files.write(dir.resolve(id + ".bin"), data);
        Files.writeString(dir.resolve(id + ".json"), f.toString());
        return f;
    }

    /** The file as served: thumbnailLink when a thumbnail exists, the event metadata's duration when Drive has none. */
    private JsonObject view(JsonObject f, String base) {
        String id = str(f, "id");
        JsonObject v = f.deepCopy(), em = metadata(id);
        if (str(em, "thumbnail") != null)
            v.addProperty("thumbnailLink", base + "drive/thumb/" + id);
        if (str(f, "mimeType").startsWith("video/") && lng(em, "durationMillis", 0) > 0)
            v.add("videoMediaMetadata", obj("durationMillis", Long.toString(lng(em, "durationMillis", 0))));
        return v;
    }

    /** Drive makes no thumbnails here: the recorder's event metadata gives them. */
    private byte[] thumb(String id) {
        String t = str(metadata(id), "thumbnail");
        return t == null ? null : Base64.getMimeDecoder().decode(t);
    }

    /** The event metadata the recorder registered for a file id (null when none). */
    private JsonObject metadata(String id) {
        synchronized (store) {
            return store.metadata.get(id);
        }
    }

    private static List<JsonObject> files(Path dir) throws IOException {
        List<JsonObject> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".json")).toList())
                out.add(parse(Files.readString(p)));
        }
        return out;
    }

    private static JsonObject meta(Path dir, String id) throws IOException {
        Path p = dir.resolve(id + ".json");
        return id.matches("[A-Za-z0-9_-]+") && Files.exists(p) ? parse(Files.readString(p)) : null;
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }
}
