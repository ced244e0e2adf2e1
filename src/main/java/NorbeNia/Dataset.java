package NorbeNia;

import java.sql.Types;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A dataset's columns, read from its XMD: dimensions are string columns, measures double ones.
 */
public class Dataset {
    private final String name;
    private final String id;
    private final String versionId;
    private final LinkedHashMap<String, ColumnMetadata> columns = new LinkedHashMap<String, ColumnMetadata>();

    public Dataset(String name, String id, String versionId, JSONObject xmd) {
        this.name = name;
        this.id = id;
        this.versionId = versionId;
        addColumns(xmd.optJSONArray("dimensions"), true);
        addColumns(xmd.optJSONArray("measures"), false);
    }

    private void addColumns(JSONArray fields, boolean dimension) {
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            ColumnMetadata column = new ColumnMetadata(field.getString("field"),
                    dimension ? Types.VARCHAR : Types.DOUBLE, field.optString("label"));
            if (dimension) {
                column.properties.put("other:colIsDimension", "true");
            }
            column.properties.put("other:metadataType", dimension ? "string" : "double");
            column.properties.put("other:OLAPType", dimension ? "DimensionAttribute" : "Measure");
            column.properties.put("other:saqlColumnName", column.getName());
            columns.put(column.getName().toLowerCase(), column);
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getVersionId() {
        return versionId;
    }

    public Collection<ColumnMetadata> getColumns() {
        return columns.values();
    }

    public boolean hasColumn(String columnName) {
        return columnName != null && columns.containsKey(columnName.toLowerCase());
    }

    public ColumnMetadata getColumn(String columnName) throws MetadataException {
        if (!hasColumn(columnName)) {
            throw Errors.create("500", "The column {0} does not exist in the table {1}.", columnName, name);
        }
        return columns.get(columnName.toLowerCase());
    }

    public String getColumnName(String columnName) throws MetadataException {
        return getColumn(columnName).getName();
    }
}
