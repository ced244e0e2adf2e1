package NorbeNia;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The operations that the catalog's scripts call by name. Each takes the script's current item
 * and gives back its result.
 */
public class Operations {
    /**
     * The service takes no data part over 10 MB.
     */
    private static final int PART_SIZE = 10 * 1024 * 1024;

    public static ResultTable tableaucrmadoTestConnection(BaseConnection connection, Map<String, Object> item) throws SQLException {
        connection.rest("GET", "/wave", null);
        return new ResultTable();
    }

    public static ResultTable tableaucrmadoListTables(BaseConnection connection, Map<String, Object> item) throws SQLException {
        ResultTable result = new ResultTable();
        for (JSONObject dataset : connection.getDatasetList().values()) {
            Map<String, Object> row = ResultTable.item();
            row.put("Id", dataset.getString("id"));
            row.put("SchemaName", "TableauCRM");
            row.put("CatalogName", "TableauCRM");
            row.put("TableType", "TABLE");
            row.put("TableName", dataset.getString("name"));
            result.addRow(row);
        }
        return result;
    }

    /**
     * The service has no views.
     */
    public static ResultTable tableaucrmadoListViews(BaseConnection connection, Map<String, Object> item) {
        return new ResultTable();
    }

    /**
     * Datasets carry no indexes.
     */
    public static ResultTable coreListIndexes(BaseConnection connection, Map<String, Object> item) {
        return new ResultTable();
    }

    public static ResultTable tableaucrmadoListColumns(BaseConnection connection, Map<String, Object> item) throws SQLException {
        String table = text(item, "TableName");
        ResultTable result = new ResultTable();
        for (String name : table != null ? List.of(table) : new ArrayList<String>(connection.getDatasetList().keySet())) {
            for (ColumnMetadata column : connection.getDataset(name).getColumns()) {
                Map<String, Object> row = ResultTable.item();
                row.put("ColumnName", column.getName());
                row.put("IsKey", "false");
                row.put("SystemDataType", DataTypes.typeName(column.getSqlType()));
                row.put("IsReadOnly", "true");
                row.put("IsNullable", "true");
                row.put("IsDBGenerated", "false");
                row.put("Description", column.getDescription());
                result.addRow(row);
            }
        }
        return result;
    }

    public static ResultTable tableaucrmadoSelect(BaseConnection connection, Map<String, Object> item) throws SQLException {
        return select(connection, (Query) SqlParser.parse(text(item, "SQL")));
    }

    /**
     * Runs the query as SAQL on the service; the columns are the select items under their display
     * names.
     */
    static ResultTable select(BaseConnection connection, Query query) throws SQLException {
        Dataset dataset = connection.getDataset(query.getFromTable());
        SaqlToSqlConverter converter = new SaqlToSqlConverter();
        converter.setDataset(dataset);
        converter.setQuery(query);
        converter.setNullsClientSide(false);
        List<FunctionExpression> items = new ArrayList<FunctionExpression>();
        for (FunctionExpression item : query.getSelectItems()) {
            if (item instanceof Wildcard) {
                for (ColumnMetadata column : dataset.getColumns()) {
                    items.add(new ColumnReference(column.getName(), null, column.getName()));
                }
            } else {
                items.add(item);
            }
        }
        ResultTable result = new ResultTable();
        List<String> fields = new ArrayList<String>();
        List<String> generate = new ArrayList<String>();
        boolean aggregated = false;
        for (FunctionExpression item : items) {
            String field;
            String source;
            if (item instanceof ColumnReference) {
                ColumnMetadata column = dataset.getColumn(item.getName());
                source = column.getName();
                field = converter.registerColumnAlias(source);
                generate.add(SqlQuoting.quote(column.getProperty("other:saqlColumnName")) + " as " + SqlQuoting.quote(field));
                result.addColumn(item.getDisplayName(), column.getSqlType());
            } else {
                boolean aggregate = List.of("count", "sum", "avg", "min", "max", "median").contains(item.getName().toLowerCase());
                // a user's alias names the field, so ORDER BY on the aggregate's own text finds it
                field = (item.alias != null ? item.alias : item.getName()).toLowerCase();
                for (int c = 1; converter.getAliasByName().containsKey(field)
                        || converter.getSelectAliases().containsKey(field); c++) {
                    field += c;
                }
                String text = converter.selectExpression(item, field, false);
                if (Strings.isEqual(item.getName(), "expr")) {
                    // selectExpression renders no arithmetic; the converter's infix form does
                    StringBuilder infix = new StringBuilder();
                    converter.appendInfixExpression(infix, (FunctionCall) item, false);
                    text = infix + " as " + SqlQuoting.quote(field);
                }
                // HAVING finds a selected aggregate by its text, such as sum('Amount') or count()
                source = text.substring(0, Math.max(0, text.lastIndexOf(" as ")));
                // read the name the converter projects: an aggregate over another function keeps its display name
                field = text.isEmpty() ? field : text.substring(source.length() + 5, text.length() - 1);
                converter.getUsedColumns().put(source, field);
                converter.getSelectAliases().put(field, source);
                if (!text.isEmpty()) {
                    generate.add(text);
                }
                aggregated |= aggregate;
                result.addColumn(item.getDisplayName(), aggregate || Strings.isEqual(item.getName(), "expr") ? Types.DOUBLE : Types.VARCHAR);
            }
            converter.getSelectAliases().put(item.getDisplayName().toLowerCase(), source);
            converter.getOrderAliases().put(item.getDisplayName().toLowerCase(), field);
            fields.add(field);
        }
        StringBuilder saql = new StringBuilder("q = load \"" + dataset.getId() + "/" + dataset.getVersionId() + "\";\n");
        StringBuilder where = new StringBuilder();
        converter.appendExpression(query.getWhere(), where, false, false);
        if (where.length() > 0) {
            saql.append("q = filter q by ").append(where).append(";\n");
        }
        if (!query.getGroupBy().isEmpty()) {
            List<String> keys = converter.buildGroupBy(query, false, false);
            saql.append("q = group q by ").append(keys.size() == 1 ? keys.get(0) : "(" + String.join(", ", keys) + ")").append(";\n");
        } else if (aggregated) {
            saql.append("q = group q by all;\n");
        }
        StringBuilder having = new StringBuilder();
        converter.appendExpression(query.getHaving(), having, true, false);
        String orderBy = converter.buildOrderBy(query, false);
        // HAVING and ORDER BY may name what SELECT lacks: it is generated too, under their alias
        for (Map.Entry<String, String> entry : converter.getAliasByName().entrySet()) {
            if (!fields.contains(entry.getValue())) {
                generate.add((entry.getKey().endsWith(")") ? entry.getKey() : SqlQuoting.quote(entry.getKey()))
                        + " as " + SqlQuoting.quote(entry.getValue()));
            }
        }
        saql.append("q = foreach q generate ").append(String.join(", ", generate)).append(";\n");
        if (having.length() > 0) {
            saql.append("q = filter q by ").append(having).append(";\n");
        }
        if (!orderBy.isEmpty()) {
            saql.append("q = order q by ").append(orderBy).append(";\n");
        }
        if (query.getLimit() >= 0) {
            saql.append("q = limit q ").append(query.getLimit()).append(";\n");
        }
        JSONObject answer = (JSONObject) connection.rest("POST", "/wave/query", new JSONObject().put("query", saql));
        JSONArray records = answer.getJSONObject("results").getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            Map<String, Object> row = ResultTable.item();
            for (int j = 0; j < fields.size(); j++) {
                Object value = records.getJSONObject(i).opt(fields.get(j));
                row.put(result.getNames().get(j), JSONObject.NULL.equals(value) ? null : value);
            }
            result.addRow(row);
        }
        return result;
    }

    /**
     * Appends the rows; when the statement sets the script's input ExternalIdColumn, upserts them
     * with that column as the key.
     */
    public static ResultTable tableaucrmadoInsert(BaseConnection connection, Map<String, Object> item) throws SQLException {
        InsertStatement insert = (InsertStatement) SqlParser.parse(text(item, "SQL"));
        ResultTable rows = new ResultTable();
        String key = null;
        for (List<String> values : insert.getRows()) {
            Map<String, Object> row = ResultTable.item();
            for (int i = 0; i < values.size() && i < insert.getColumns().size(); i++) {
                row.put(insert.getColumns().get(i), values.get(i));
            }
            Object externalId = row.remove("ExternalIdColumn");
            key = externalId != null ? externalId.toString() : key;
            rows.addRow(row);
        }
        load(connection, connection.getDataset(insert.getTableName()), key == null ? "Append" : "Upsert", key, rows);
        return rows;
    }

    /**
     * Reads the rows the key names, sets the new values and upserts the whole rows.
     */
    public static ResultTable tableaucrmadoUpdate(BaseConnection connection, Map<String, Object> item) throws SQLException {
        UpdateStatement update = (UpdateStatement) SqlParser.parse(text(item, "SQL"));
        Comparison condition = keyCondition(update.getWhere());
        Query query = new Query(new TableAlias(update.getTableName(), null));
        query.selectItems.add(new Wildcard());
        query.where = condition;
        ResultTable rows = select(connection, query);
        for (Map<String, Object> row : rows.getRows()) {
            row.putAll(update.getValues());
        }
        load(connection, connection.getDataset(update.getTableName()), "Upsert",
                ((ColumnReference) condition.getLeft()).getName(), rows);
        return rows;
    }

    public static ResultTable tableaucrmadoDelete(BaseConnection connection, Map<String, Object> item) throws SQLException {
        DeleteStatement delete = (DeleteStatement) SqlParser.parse(text(item, "SQL"));
        Comparison condition = keyCondition(delete.getWhere());
        String key = ((ColumnReference) condition.getLeft()).getName();
        ResultTable rows = new ResultTable();
        List<Expression> values = condition.getRight() instanceof ValueLiteral
                ? ((ValueLiteral) condition.getRight()).getValues() : List.of(condition.getRight());
        for (Expression value : values) {
            Map<String, Object> row = ResultTable.item();
            row.put(key, value.getToken().getValue());
            rows.addRow(row);
        }
        load(connection, connection.getDataset(delete.getTableName()), "Delete", key, rows);
        return rows;
    }

    /**
     * UPDATE and DELETE name their rows by a key column: WHERE k = v or WHERE k IN (...).
     */
    private static Comparison keyCondition(Expression where) throws SQLException {
        if (where instanceof Comparison && ((Comparison) where).getLeft() instanceof ColumnReference
                && (((Comparison) where).getOperator() == ComparisonOperator.IN
                || ((Comparison) where).getOperator() == ComparisonOperator.EQUAL && ((Comparison) where).getRight() instanceof Literal)) {
            return (Comparison) where;
        }
        throw Errors.create("400", "The WHERE clause must name the key column as key = value or key IN (values).");
    }

    /**
     * Loads the rows through one external-data job and waits until it is no longer in progress; a
     * Delete sends the key column alone.
     */
    private static void load(BaseConnection connection, Dataset dataset, String operation, String key, ResultTable rows) throws SQLException {
        Collection<ColumnMetadata> columns = operation.equals("Delete") ? List.of(dataset.getColumn(key)) : dataset.getColumns();
        StringBuilder csv = new StringBuilder();
        for (ColumnMetadata column : columns) {
            csv.append(csv.length() == 0 ? "" : ",").append(csvValue(column.getName()));
        }
        for (Map<String, Object> row : rows.getRows()) {
            String separator = "\n";
            for (ColumnMetadata column : columns) {
                csv.append(separator).append(csvValue(row.get(column.getName())));
                separator = ",";
            }
        }
        String metadata = metadata(dataset.getName(), columns, key, "UTF-8", ",", "\n").toString();
        String id = upload(connection, dataset.getName(), null, operation, metadata,
                csv.append("\n").toString().getBytes(StandardCharsets.UTF_8)).getString("id");
        while (true) {
            JSONObject job = (JSONObject) connection.rest("GET", "/sobjects/InsightsExternalData/" + id, null);
            String status = job.optString("Status");
            if (status.equals("Failed")) {
                throw new SQLException(job.optString("StatusMessage"));
            }
            if (!Arrays.asList("New", "Queued", "InProgress").contains(status)) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while the job " + id + " runs.", ex);
            }
        }
    }

    private static String csvValue(Object value) {
        String text = value == null ? "" : value.toString();
        return text.matches("(?s).*[,\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    /**
     * Creates the external-data job, uploads the data in parts and starts it; gives back the job
     * the service created.
     */
    private static JSONObject upload(BaseConnection connection, String name, String app, String operation, String metadata,
            byte[] data) throws SQLException {
        JSONObject job = new JSONObject().put("Format", "Csv").put("EdgemartAlias", name).put("Operation", operation)
                .put("Action", "None");
        if (!Strings.isEmpty(app)) {
            job.put("EdgemartContainer", app);
        }
        if (metadata != null) {
            job.put("MetadataJson", Base64.getEncoder().encodeToString(metadata.getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject created = (JSONObject) connection.rest("POST", "/sobjects/InsightsExternalData", job);
        String id = created.getString("id");
        int part = 0;
        do {
            byte[] chunk = Arrays.copyOfRange(data, part * PART_SIZE, Math.min(data.length, (part + 1) * PART_SIZE));
            connection.rest("POST", "/sobjects/InsightsExternalDataPart", new JSONObject().put("InsightsExternalDataId", id)
                    .put("PartNumber", part + 1).put("DataFile", Base64.getEncoder().encodeToString(chunk)));
        } while (++part * PART_SIZE < data.length);
        connection.rest("PATCH", "/sobjects/InsightsExternalData/" + id, new JSONObject().put("Action", "Process"));
        // the job may add a dataset
        connection.clearMetadataCache("Tables", null);
        return created;
    }

    private static JSONObject metadata(String name, Collection<ColumnMetadata> columns, String key, String charset,
            String delimiter, String lineEnd) {
        JSONArray fields = new JSONArray();
        for (ColumnMetadata column : columns) {
            JSONObject field = new JSONObject().put("fullyQualifiedName", column.getName()).put("name", column.getName())
                    .put("label", Strings.isEmpty(column.getDescription()) ? column.getName() : column.getDescription())
                    .put("isUniqueId", Strings.isEqual(column.getName(), key));
            if (column.getSqlType() == Types.DOUBLE) {
                field.put("type", "Numeric").put("precision", 18).put("scale", 6);
            } else {
                field.put("type", "Text");
            }
            fields.put(field);
        }
        JSONObject object = new JSONObject().put("connector", "CSV").put("fullyQualifiedName", name).put("label", name)
                .put("name", name).put("fields", fields);
        return new JSONObject().put("fileFormat", new JSONObject().put("charsetName", charset)
                .put("fieldsDelimitedBy", delimiter).put("linesTerminatedBy", lineEnd)).put("objects", new JSONArray().put(object));
    }

    public static ResultTable tableaucrmadoExecuteOperation(BaseConnection connection, Map<String, Object> item) throws SQLException {
        String operation = text(item, "operationName");
        Map<String, Object> out = ResultTable.item();
        try {
            switch (operation) {
                case "GetOAuthAuthorizationURL":
                    authorizationUrl(connection, item, out);
                    break;
                case "GetOAuthAccessToken":
                    accessToken(connection, item, out);
                    break;
                case "RefreshOAuthAccessToken":
                    JSONObject token = token(connection, "grant_type=refresh_token&refresh_token="
                            + encode(text(item, "OAuthRefreshToken")) + client(connection));
                    out.put("OAuthAccessToken", token.optString("access_token"));
                    out.put("ExpiresIn", token.opt("expires_in"));
                    out.put("SalesforceInstanceUrl", token.optString("instance_url", null));
                    break;
                case "UploadCSVToDataSet":
                    uploadCsv(connection, item, out);
                    break;
                case "GetJobStatus":
                    JSONObject job = (JSONObject) connection.rest("GET", "/sobjects/InsightsExternalData/" + text(item, "JobId"), null);
                    out.put("Status", job.optString("Status"));
                    out.put("StatusMessage", job.optString("StatusMessage", null));
                    break;
                case "CreateMetadataFile":
                    Dataset dataset = connection.getDataset(text(item, "TableName"));
                    write(item, out, metadata(dataset.getName(), dataset.getColumns(), null, text(item, "Charset"),
                            unescape(text(item, "FieldsDelimitedBy")), unescape(text(item, "LinesTerminatedBy"))).toString(2));
                    break;
                default:
                    throw Errors.create("500", "The operation {0} does not exist.", operation);
            }
        } catch (IOException ex) {
            throw new SQLException(operation + " failed: " + ex, ex);
        }
        return one(out);
    }

    private static void uploadCsv(BaseConnection connection, Map<String, Object> item, Map<String, Object> out)
            throws SQLException, IOException {
        String name = text(item, "DataSetName");
        byte[] data;
        if (!Strings.isEmpty(text(item, "CSVFileLocation"))) {
            data = Files.readAllBytes(Path.of(text(item, "CSVFileLocation")));
        } else if (!Strings.isEmpty(text(item, "CSVContent"))) {
            data = Base64.getDecoder().decode(text(item, "CSVContent"));
        } else {
            throw Errors.create("400", "Set CSVFileLocation or CSVContent to the CSV file to upload.");
        }
        String charset = text(item, "CSVFileCharset");
        data = new String(data, Charset.forName(Strings.isEmpty(charset) ? "UTF-8" : charset)).getBytes(StandardCharsets.UTF_8);
        String metadata = null;
        if (!Strings.isEmpty(text(item, "MetadataFilesLocation"))) {
            Path path = Path.of(text(item, "MetadataFilesLocation"));
            metadata = Files.readString(Files.isDirectory(path) ? path.resolve(name + ".json") : path);
        }
        JSONObject job = upload(connection, name, text(item, "AppName"), text(item, "Operation"), metadata, data);
        out.put("Id", job.getString("id"));
        out.put("Success", String.valueOf(job.opt("success")));
    }

    /**
     * Written to FileName, else given back in Base64 as FileData.
     */
    private static void write(Map<String, Object> item, Map<String, Object> out, String content) throws IOException {
        if (!Strings.isEmpty(text(item, "FileName"))) {
            Files.writeString(Path.of(text(item, "FileName")), content);
        } else {
            out.put("FileData", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        }
        out.put("Result", "Success");
    }

    /**
     * The delimiters are given as they stand in the metadata's JSON, \r\n for a line end.
     */
    private static String unescape(String text) {
        return (String) new JSONTokener("\"" + text + "\"").nextValue();
    }

    private static void authorizationUrl(BaseConnection connection, Map<String, Object> item, Map<String, Object> out)
            throws SQLException {
        StringBuilder url = new StringBuilder(loginUrl(connection)).append("/services/oauth2/authorize?response_type=code")
                .append("&client_id=").append(encode(connection.getProperty("OAuthClientId")))
                .append("&redirect_uri=").append(encode(callback(connection, item)))
                .append("&scope=").append(encode(text(item, "Scope")));
        if (!Strings.isEmpty(text(item, "State"))) {
            url.append("&state=").append(encode(text(item, "State")));
        }
        if (Strings.isEqual(connection.getProperty("AuthScheme"), "OAuthPKCE")) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            try {
                byte[] challenge = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                url.append("&code_challenge=").append(Base64.getUrlEncoder().withoutPadding().encodeToString(challenge))
                        .append("&code_challenge_method=S256");
            } catch (NoSuchAlgorithmException ex) {
                throw new SQLException(ex);
            }
            out.put("PKCEVerifier", verifier);
        }
        out.put("URL", url.toString());
    }

    /**
     * WEB exchanges the code the user brings as Verifier; APP gets the code itself from the
     * browser's redirect to CallbackURL.
     */
    private static void accessToken(BaseConnection connection, Map<String, Object> item, Map<String, Object> out)
            throws SQLException, IOException {
        String code = text(item, "Verifier");
        String verifier = text(item, "PKCEVerifier");
        if (!Strings.isEqual(text(item, "AuthMode"), "WEB")) {
            Map<String, Object> authorization = ResultTable.item();
            authorizationUrl(connection, item, authorization);
            verifier = text(authorization, "PKCEVerifier");
            code = receiveCode(URI.create(callback(connection, item)), text(authorization, "URL"));
        }
        String form = "grant_type=authorization_code&code=" + encode(code) + client(connection)
                + "&redirect_uri=" + encode(callback(connection, item));
        if (Strings.isEqual(connection.getProperty("AuthScheme"), "OAuthPKCE") && !Strings.isEmpty(verifier)) {
            form += "&code_verifier=" + encode(verifier);
        }
        JSONObject token = token(connection, form);
        out.put("OAuthAccessToken", token.optString("access_token"));
        out.put("OAuthRefreshToken", token.optString("refresh_token", null));
        out.put("ExpiresIn", token.opt("expires_in"));
        out.put("InstanceUrl", token.optString("instance_url", null));
    }

    /**
     * Listens once on the callback's port for the redirect that carries the code, after opening
     * the authorization URL in the desktop's browser where there is one.
     */
    private static String receiveCode(URI callback, String url) throws SQLException, IOException {
        try (ServerSocket server = new ServerSocket(callback.getPort() < 0 ? 80 : callback.getPort(), 1,
                InetAddress.getLoopbackAddress())) {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
            try (Socket socket = server.accept()) {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n"
                        + "The authorization is received; this window can be closed.").getBytes(StandardCharsets.UTF_8));
                String query = request == null ? null : URI.create(request.split(" ")[1]).getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("code=")) {
                        return URLDecoder.decode(pair.substring("code=".length()), StandardCharsets.UTF_8);
                    }
                }
                throw new SQLException("The redirect carries no authorization code: " + request);
            }
        }
    }

    private static JSONObject token(BaseConnection connection, String form) throws SQLException {
        return (JSONObject) connection.send("POST", loginUrl(connection) + "/services/oauth2/token", form,
                "application/x-www-form-urlencoded", null);
    }

    private static String client(BaseConnection connection) {
        return "&client_id=" + encode(connection.getProperty("OAuthClientId")) + "&client_secret="
                + encode(connection.getProperty("OAuthClientSecret"));
    }

    private static String loginUrl(BaseConnection connection) {
        String login = connection.getProperty("LoginURL");
        return Strings.isEmpty(login) ? "https://login.salesforce.com" : login.replaceAll("/+$", "");
    }

    private static String callback(BaseConnection connection, Map<String, Object> item) {
        return Strings.isEmpty(text(item, "CallbackUrl")) ? connection.getProperty("CallbackURL") : text(item, "CallbackUrl");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    public static ResultTable coreCreateSchema(BaseConnection connection, Map<String, Object> item) throws SQLException {
        Dataset dataset = connection.getDataset(text(item, "TableName"));
        StringBuilder script = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n")
                .append("  <rsb:info title=\"").append(dataset.getName()).append("\">\n");
        for (ColumnMetadata column : dataset.getColumns()) {
            script.append("    <attr name=\"").append(column.getName()).append("\" xs:type=\"")
                    .append(DataTypes.typeName(column.getSqlType())).append("\" other:OLAPType=\"")
                    .append(column.getProperty("other:OLAPType")).append("\" />\n");
        }
        script.append("  </rsb:info>\n");
        for (String[] block : new String[][] {{"GET", "getop"}, {"POST", "postop"}, {"DELETE", "deleteop"}}) {
            script.append("  <rsb:script method=\"").append(block[0]).append("\">\n    <rsb:push op=\"")
                    .append(text(item, block[1])).append("\" />\n  </rsb:script>\n");
        }
        Map<String, Object> out = ResultTable.item();
        try {
            write(item, out, script.append("</rsb:script>\n").toString());
        } catch (IOException ex) {
            throw new SQLException("CreateSchema failed: " + ex, ex);
        }
        return one(out);
    }

    private static ResultTable one(Map<String, Object> item) {
        ResultTable result = new ResultTable();
        result.addRow(item);
        return result;
    }

    public static ResultTable coreClearMetadataCache(BaseConnection connection, Map<String, Object> item) {
        connection.clearMetadataCache(text(item, "CacheType"), text(item, "Name"));
        return new ResultTable();
    }

    /**
     * No licence server can be reached from here, so no licence is installed.
     */
    public static ResultTable coreInstallLicense(BaseConnection connection, Map<String, Object> item) throws SQLException {
        throw Errors.create("403", "The licence cannot be installed: the licence server cannot be reached.");
    }

    private static String text(Map<String, Object> item, String name) {
        Object value = item.get(name);
        return value == null ? null : value.toString();
    }
}
