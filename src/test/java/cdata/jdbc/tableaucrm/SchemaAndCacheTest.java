/*
 * Covers driver procedures beyond plain queries: CreateSchema writing a schema file for Sales, the
 * caching of sys_tablecolumns until SYS_ClearMetadataCache, and the licence procedures, which must
 * fail without leaving a file. The cache test depends on reusing one connection for every step.
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaAndCacheTest extends StandInTestBase {
    @Test
    public void createSchemaWritesTheColumns() throws Exception {
        Path file = Files.createTempDirectory("schema").resolve("Sales.rsd");
        // The procedure answers with one row: Success and a null second column.
        assertEquals(List.of("Success|null"), rows(connect(), "EXEC CreateSchema TableName = 'Sales', FileName = '" + file + "'"));
        Element script = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        List<String> found = new ArrayList<String>();
        NodeList attrs = script.getElementsByTagName("attr");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element attr = (Element) attrs.item(i);
            found.add(attr.getAttribute("name") + "|" + attr.getAttribute("xs:type") + "|" + attr.getAttribute("other:OLAPType"));
        }
        // Amount is the only numeric column in Sales, so only it is typed double and marked
        // Measure. The others are string dimensions.
        assertEquals(List.of("Region|string|DimensionAttribute", "Stage|string|DimensionAttribute",
                "Owner|string|DimensionAttribute", "Amount|double|Measure"), found);
        NodeList pushes = script.getElementsByTagName("rsb:push");
        // Only the first and third rsb:push elements are checked, for the select and delete
        // operations.
        assertEquals("tableaucrmadoSelect", ((Element) pushes.item(0)).getAttribute("op"));
        assertEquals("tableaucrmadoDelete", ((Element) pushes.item(2)).getAttribute("op"));
    }

    @Test
    public void columnsStayCachedUntilCleared() throws Exception {
        Connection c = connect();
        String columns = "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Wide'";
        UploadTest.upload(c, "Wide", "a\nx\n", ", Operation = 'Overwrite'");
        assertEquals(List.of("a"), rows(c, columns));
        UploadTest.upload(c, "Wide", "a,b\nx,y\n", ", Operation = 'Overwrite'");
        // The second upload adds column b, but the same connection still lists only a, because the
        // first query cached the columns.
        assertEquals(List.of("a"), rows(c, columns));
        rows(c, "EXEC SYS_ClearMetadataCache CacheType = 'TableColumns', Name = 'Wide'");
        // Clearing the TableColumns cache for Wide makes the next query read both columns.
        assertEquals(List.of("a", "b"), rows(c, columns));
    }

    @Test
    public void licencesAreRefused() throws Exception {
        Path licence = Files.createTempDirectory("licence").resolve("licence.lic");
        Connection c = connect();
        // Without FileLocation the procedure fails on the missing input alone.
        assertEquals("The input FileLocation is required.", DriverTest.expectFailure(c, "EXEC SYS_ActivateLicense ProductKey = 'KEY'"));
        String refused = "The licence cannot be installed: the licence server cannot be reached.";
        assertEquals(refused, DriverTest.expectFailure(c, "EXEC SYS_ActivateLicense ProductKey = 'KEY', FileLocation = '" + licence + "'"));
        assertEquals(refused, DriverTest.expectFailure(c, "EXEC SYS_InstallTrialLicense Name = 'n', Email = 'e', FileLocation = '" + licence + "'"));
        // Neither refused call may leave a licence file behind.
        assertFalse(Files.exists(licence));
    }
}
