/*
 * Tests the system tables through connections from StandInTestBase: the connection check, the
 * table list, the column list and indexes. Results are compared as rows of values joined by |.
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MetadataTest extends StandInTestBase {
    @Test
    public void connectionTest() throws Exception {
        // A working connection gives an empty sys_connect result, and a wrong token gives the
        // service's own error text.
        assertEquals(List.of(), rows(connect(), "SELECT * FROM sys_connect"));
        assertEquals("Session expired or invalid", DriverTest.expectFailure(connect("OAuthAccessToken=wrong"), "SELECT * FROM sys_connect"));
        String message = DriverTest.expectFailure(connect("InstanceURL=http://localhost:1;OAuthAccessToken=test-token"), "SELECT * FROM sys_connect");
        // With an instance nobody listens on, the message starts with the address the driver
        // tried, which is built from InstanceURL.
        assertTrue(message, message.startsWith("Cannot reach http://localhost:1/services/data/v58.0/wave"));
    }

    @Test
    public void listsTables() throws Exception {
        // Exactly one table is listed, with the same name as its schema and catalog.
        assertEquals(List.of("TableauCRM|TableauCRM|TABLE|Sales"),
                rows(connect(), "SELECT SchemaName, CatalogName, TableType, TableName FROM sys_tables"));
    }

    @Test
    public void listsColumnsOfTheTableNamed() throws Exception {
        assertEquals(List.of("Region|string", "Stage|string", "Owner|string", "Amount|double"),
                rows(connect(), "SELECT ColumnName, SystemDataType FROM sys_tablecolumns WHERE TableName = 'Sales'"));
        // Without a TableName filter, every column comes back. The fourth is Amount: not a key,
        // read-only, nullable and not generated, with its own name as description.
        assertEquals(List.of("Amount|false|true|true|false|Amount"), rows(connect(),
                "SELECT ColumnName, IsKey, IsReadOnly, IsNullable, IsDBGenerated, Description FROM sys_tablecolumns").subList(3, 4));
    }

    @Test
    public void listsNoIndexes() throws Exception {
        assertEquals(List.of(), rows(connect(), "SELECT * FROM sys_indexes WHERE TableName = 'Sales'"));
    }
}
