/*
 * A stand-in for the Tableau CRM service, not the service: a small HTTP server on loopback that
 * holds datasets in memory and answers the REST calls the driver makes (datasets, XMD, SAQL
 * queries, external-data jobs) and the OAuth endpoints, as a plain sign-in stand-in that approves
 * at once. It accepts the token given at its start and the tokens it issued.
 * Start: StandIn <port> <token> [file.csv ...]; each CSV file becomes a dataset named after it.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIn {
    private static final String API = "/services/data/v58.0";
    private static final int PAGE_SIZE = 25;

    private static class Dataset {
        String id;
        String version;
        String name;
        /** Each column's name, true for a measure. */
        Map<String, Boolean> columns = new LinkedHashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>();
    }

    private static class Job {
        JSONObject request;
        Map<Integer, byte[]> parts = new TreeMap<>();
        String status = "New";
        String message;
    }

    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Dataset> datasets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * Tokens here never expire once added, unlike the service's access tokens, which end with
     * their session.
     */
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    /** An authorization code's client_id, redirect_uri and code_challenge. */
    private final Map<String, String[]> codes = new HashMap<>();
    private int ids;

    public StandIn(int port, String token, String... csvFiles) throws IOException {
        accessTokens.add(token);
        for (String file : csvFiles) {
            String name = Path.of(file).getFileName().toString().replaceAll("\\.[^.]*$", "");
            store(name, csv(Files.readString(Path.of(file))), null, "Overwrite");
        }
        // Listens on loopback over plain HTTP, while the service answers only over HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandIn standIn = new StandIn(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Stand-in service on " + standIn.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/services/oauth2/authorize")) {
                exchange.getResponseHeaders().add("Location", authorize(form(exchange.getRequestURI().getRawQuery())));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.equals("/services/oauth2/token") && method.equals("POST")) {
                answer = token(form(body));
            } else if (!path.startsWith(API)) {
                throw new Failure(404, "NOT_FOUND", "The requested resource does not exist");
            } else {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    throw new Failure(401, "INVALID_SESSION_ID", "Session expired or invalid");
                }
                answer = data(method, path.substring(API.length()), exchange.getRequestURI().getRawQuery(), body);
                status = answer == null ? 204 : method.equals("POST") && path.contains("/sobjects/") ? 201 : 200;
            }
        } catch (Failure ex) {
            status = ex.status;
            answer = path.startsWith("/services/oauth2/") ? new JSONObject().put("error", ex.code).put("error_description", ex.getMessage())
                    : new JSONArray().put(new JSONObject().put("errorCode", ex.code).put("message", ex.getMessage()));
        } catch (RuntimeException ex) {
            status = 400;
            answer = new JSONArray().put(new JSONObject().put("errorCode", "MALFORMED_QUERY").put("message", String.valueOf(ex.getMessage())));
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object data(String method, String path, String query, String body) {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/wave")) {
            return new JSONObject().put("datasets", API + "/wave/datasets").put("query", API + "/wave/query");
        }
        if (method.equals("GET") && path.equals("/wave/datasets")) {
            int page = Integer.parseInt(form(query).getOrDefault("page", "1"));
            List<Dataset> all = new ArrayList<>(datasets.values());
            JSONArray list = new JSONArray();
            for (Dataset dataset : all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE))) {
                list.put(new JSONObject().put("id", dataset.id).put("name", dataset.name).put("label", dataset.name)
                        .put("currentVersionId", dataset.version));
            }
            return new JSONObject().put("datasets", list)
                    .put("nextPageUrl", page * PAGE_SIZE < all.size() ? API + "/wave/datasets?page=" + (page + 1) : JSONObject.NULL);
        }
        if (method.equals("GET") && path.matches("/wave/datasets/[^/]+/versions/[^/]+/xmds/main")) {
            Dataset dataset = find(parts[3] + "/" + parts[5]);
            JSONObject xmd = new JSONObject().put("dimensions", new JSONArray()).put("measures", new JSONArray());
            dataset.columns.forEach((name, measure) -> xmd.getJSONArray(measure ? "measures" : "dimensions")
                    .put(new JSONObject().put("field", name).put("label", name)));
            return xmd;
        }
        if (method.equals("POST") && path.equals("/wave/query")) {
            List<Map<String, Object>> rows = new Saql(new JSONObject(body).getString("query")).run(source -> find(source).rows);
            JSONArray records = new JSONArray();
            rows.forEach(row -> records.put(new JSONObject(row)));
            return new JSONObject().put("results", new JSONObject().put("records", records));
        }
        if (method.equals("POST") && path.equals("/sobjects/InsightsExternalData")) {
            Job job = new Job();
            job.request = new JSONObject(body);
            if (job.request.optString("EdgemartAlias").isEmpty()) {
                throw new Failure(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [EdgemartAlias]");
            }
            String id = "06V" + ++ids;
            jobs.put(id, job);
            return new JSONObject().put("id", id).put("success", true).put("errors", new JSONArray());
        }
        if (method.equals("POST") && path.equals("/sobjects/InsightsExternalDataPart")) {
            JSONObject part = new JSONObject(body);
            job(part.getString("InsightsExternalDataId")).parts.put(part.getInt("PartNumber"), Base64.getDecoder().decode(part.getString("DataFile")));
            return new JSONObject().put("id", "06W" + ++ids).put("success", true).put("errors", new JSONArray());
        }
        if (parts.length == 4 && path.startsWith("/sobjects/InsightsExternalData/")) {
            Job job = job(parts[3]);
            if (method.equals("GET")) {
                return new JSONObject().put("Id", parts[3]).put("Status", job.status).put("StatusMessage", job.message == null ? JSONObject.NULL : job.message);
            }
            // The job is processed at once, inside this PATCH, so the next GET already shows
            // Completed or Failed. The service processes jobs asynchronously, through states such
            // as Queued and InProgress.
            if (method.equals("PATCH") && new JSONObject(body).optString("Action").equals("Process")) {
                process(job);
                return null;
            }
        }
        throw new Failure(404, "NOT_FOUND", "The requested resource does not exist");
    }

    private Dataset find(String idAndVersion) {
        for (Dataset dataset : datasets.values()) {
            if ((dataset.id + "/" + dataset.version).equals(idAndVersion)) {
                return dataset;
            }
        }
        throw new Failure(404, "NOT_FOUND", "No dataset version " + idAndVersion);
    }

    private Job job(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new Failure(404, "NOT_FOUND", "No job " + id);
        }
        return job;
    }

    private void process(Job job) {
        try {
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            job.parts.values().forEach(data::writeBytes);
            String metadata = job.request.optString("MetadataJson");
            store(job.request.getString("EdgemartAlias"), csv(data.toString(StandardCharsets.UTF_8)),
                    metadata.isEmpty() ? null : new JSONObject(new String(Base64.getDecoder().decode(metadata), StandardCharsets.UTF_8)),
                    job.request.optString("Operation", "Append"));
            job.status = "Completed";
        } catch (RuntimeException ex) {
            job.status = "Failed";
            job.message = ex.getMessage();
        }
    }

    /**
     * Loads CSV rows into a dataset. The metadata's field types decide measures (Numeric) and
     * its isUniqueId field the key; without metadata a column whose values are all numbers is a
     * measure.
     */
    private void store(String name, List<List<String>> csv, JSONObject metadata, String operation) {
        List<String> header = csv.get(0);
        Map<String, Boolean> columns = new LinkedHashMap<>();
        String key = null;
        JSONArray fields = metadata == null ? new JSONArray() : metadata.getJSONArray("objects").getJSONObject(0).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            columns.put(fields.getJSONObject(i).getString("name"), fields.getJSONObject(i).getString("type").equals("Numeric"));
            key = fields.getJSONObject(i).optBoolean("isUniqueId") ? fields.getJSONObject(i).getString("name") : key;
        }
        for (int c = 0; c < header.size() && metadata == null; c++) {
            int column = c;
            columns.put(header.get(c), csv.size() > 1 && csv.stream().skip(1)
                    .allMatch(row -> column >= row.size() || row.get(column).matches("|-?\\d+(\\.\\d*)?([eE]-?\\d+)?")));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (List<String> line : csv.subList(1, csv.size())) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int c = 0; c < header.size(); c++) {
                String value = c < line.size() ? line.get(c) : "";
                row.put(header.get(c), value.isEmpty() ? null : Boolean.TRUE.equals(columns.get(header.get(c))) ? (Object) Double.valueOf(value) : value);
            }
            rows.add(row);
        }
        Dataset dataset = datasets.get(name);
        if ((operation.equals("Upsert") || operation.equals("Delete")) && key == null) {
            throw new IllegalArgumentException(operation + " needs a field with isUniqueId in the metadata");
        }
        if (dataset == null && operation.equals("Delete")) {
            throw new IllegalArgumentException("No dataset " + name);
        }
        if (dataset == null) {
            dataset = new Dataset();
            dataset.id = "0Fb" + ++ids;
            dataset.version = "0Fc" + ++ids;
            dataset.name = name;
            datasets.put(name, dataset);
        }
        if (operation.equals("Overwrite")) {
            dataset.rows.clear();
        }
        if (operation.equals("Overwrite") || dataset.columns.isEmpty()) {
            dataset.columns = columns;
        }
        if (key != null) {
            String k = key;
            Set<Object> keys = new HashSet<>();
            rows.forEach(row -> keys.add(row.get(k)));
            dataset.rows.removeIf(row -> keys.contains(row.get(k)));
        }
        if (!operation.equals("Delete")) {
            for (Map<String, Object> row : rows) {
                Map<String, Object> stored = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                dataset.columns.keySet().forEach(column -> stored.put(column, row.get(column)));
                dataset.rows.add(stored);
            }
        }
    }

    /** RFC 4180: quoted cells may hold commas, quotes ("") and line ends. */
    private static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (quoted || (c != ',' && c != '\n' && c != '\r')) {
                cell.append(c);
            } else {
                row.add(cell.toString());
                cell.setLength(0);
                if (c != ',') {
                    if (row.size() > 1 || !row.get(0).isEmpty()) {
                        rows.add(row);
                    }
                    row = new ArrayList<>();
                }
            }
        }
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("The CSV data has no header");
        }
        return rows;
    }

    private String authorize(Map<String, String> query) {
        String redirect = query.get("redirect_uri");
        // Any redirect_uri and client_id are accepted. The service requires both to match a
        // registered connected app.
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            throw new Failure(400, "invalid_request", "missing client_id, redirect_uri or response_type=code");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {query.get("client_id"), redirect, query.get("code_challenge")});
        return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
    }

    private JSONObject token(Map<String, String> form) {
        String grant = String.valueOf(form.get("grant_type"));
        JSONObject answer = new JSONObject();
        if (grant.equals("authorization_code")) {
            String[] code = codes.remove(String.valueOf(form.get("code")));
            if (code == null || !code[0].equals(form.get("client_id")) || !code[1].equals(form.get("redirect_uri"))) {
                throw new Failure(400, "invalid_grant", "invalid authorization code");
            }
            if (code[2] != null && !code[2].equals(challenge(String.valueOf(form.get("code_verifier"))))) {
                throw new Failure(400, "invalid_grant", "invalid code verifier");
            }
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            answer.put("refresh_token", refresh);
        } else if (grant.equals("refresh_token")) {
            // A refresh is granted on the refresh token alone, without checking client_id, which
            // the service requires for this grant.
            if (!refreshTokens.contains(form.get("refresh_token"))) {
                throw new Failure(400, "invalid_grant", "expired access/refresh token");
            }
        } else {
            throw new Failure(400, "unsupported_grant_type", "grant type not supported");
        }
        String access = UUID.randomUUID().toString();
        accessTokens.add(access);
        // The answer has no id, scope or signature fields, which the service's token response
        // includes.
        return answer.put("access_token", access).put("instance_url", url()).put("token_type", "Bearer")
                .put("issued_at", String.valueOf(System.currentTimeMillis()));
    }

    private static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
