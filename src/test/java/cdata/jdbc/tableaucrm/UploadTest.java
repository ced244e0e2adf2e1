/*
 * Exercises UploadCSVToDataSet, CreateMetadataFile and GetJobStatus: CSV text is written to a temp
 * file, uploaded, and read back with SELECT. upload() is also used by QueryTest and
 * SchemaAndCacheTest to create datasets. It asserts success and returns the job Id.
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends StandInTestBase {
    /**
     * Each call writes a new temp file, which is never deleted.
     */
    static Path csv(String content) throws Exception {
        Path file = Files.createTempFile("upload", ".csv");
        Files.writeString(file, content);
        return file;
    }

    static String upload(Connection c, String dataset, String content, String more) throws Exception {
        // more is appended verbatim, so it must begin with ", " to add further parameters.
        ResultSet rs = c.createStatement().executeQuery("EXEC UploadCSVToDataSet DataSetName = '" + dataset
                + "', CSVFileLocation = '" + csv(content) + "'" + more);
        assertTrue(rs.next());
        assertTrue(rs.getBoolean("Success"));
        return rs.getString("Id");
    }

    @Test
    public void overwriteCreatesADataset() throws Exception {
        Connection c = connect();
        // The quoted cell "lead, two" contains a comma and must stay a single value.
        String id = upload(c, "Leads", "Name,Score\nlead1,5\n\"lead, two\",7\n", ", Operation = 'Overwrite'");
        assertTrue(rows(c, "SELECT TableName FROM sys_tables").contains("Leads"));
        // Score holds only numbers, so it comes back as a double (5 reads 5.0).
        assertEquals(List.of("lead1|5.0", "lead, two|7.0"), rows(c, "SELECT Name, Score FROM Leads"));
        // The Id from upload is the job id, and the job already reports Completed with no message.
        assertEquals(List.of("Completed|null"), rows(c, "EXEC GetJobStatus JobId = '" + id + "'"));
    }

    @Test
    public void appendWithTheMetadataFileWritten() throws Exception {
        Connection c = connect();
        upload(c, "Scores", "Name,Score\na,1\n", ", Operation = 'Overwrite'");
        Path folder = Files.createTempDirectory("metadata");
        assertEquals(List.of("Success|null"), rows(c, "EXEC CreateMetadataFile TableName = 'Scores', FileName = '" + folder.resolve("Scores.json") + "'"));
        // The folder holds Scores.json, whose field types keep Name as text, so "007" stays "007"
        // rather than becoming the number 7. Without Operation, the row is appended after a.
        upload(c, "Scores", "Name,Score\n007,2\n", ", MetadataFilesLocation = '" + folder + "'");
        assertEquals(List.of("a|1.0", "007|2.0"), rows(c, "SELECT Name, Score FROM Scores"));
    }

    @Test
    public void metadataFileWithoutFileNameComesBackInBase64() throws Exception {
        ResultSet rs = connect().createStatement().executeQuery("EXEC CreateMetadataFile TableName = 'Sales', FieldsDelimitedBy = ';'");
        assertTrue(rs.next());
        // Without FileName, the metadata JSON comes back Base64-encoded in FileData.
        JSONObject metadata = new JSONObject(new String(Base64.getDecoder().decode(rs.getString("FileData")), StandardCharsets.UTF_8));
        // fieldsDelimitedBy follows the parameter. similar compares JSON content whatever the key
        // order.
        assertTrue(metadata.getJSONObject("fileFormat").similar(
                new JSONObject("{'charsetName':'UTF-8','fieldsDelimitedBy':';','linesTerminatedBy':'\\r\\n'}")));
        // Field index 3 is Amount, the fourth Sales column, described as Numeric with precision 18
        // and scale 6.
        assertTrue(metadata.getJSONArray("objects").getJSONObject(0).getJSONArray("fields").getJSONObject(3).similar(new JSONObject(
                "{'fullyQualifiedName':'Amount','name':'Amount','label':'Amount','type':'Numeric','precision':18,'scale':6,'isUniqueId':false}")));
    }

    @Test
    public void uploadWithoutDataFails() throws Exception {
        // Neither CSVFileLocation nor CSVContent is given.
        assertEquals("Set CSVFileLocation or CSVContent to the CSV file to upload.",
                DriverTest.expectFailure(connect(), "EXEC UploadCSVToDataSet DataSetName = 'Leads'"));
    }
}
