/*
 * Tests INSERT, UPDATE and DELETE through JDBC against the service set up by StandInTestBase. Each
 * test checks the affected-row count and then reads the rows back, comparing them as values joined
 * by |.
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

public class DmlTest extends StandInTestBase {
    @Test
    public void insertAppendsRows() throws Exception {
        Connection c = connect();
        // Two value rows count as two affected rows. NULL reads back as null, and the integer 10
        // as 10.0.
        assertEquals(2, c.createStatement().executeUpdate(
                "INSERT INTO Sales (Region, Stage, Owner, Amount) VALUES ('South', 'Won', 'Sam', 10), ('South', 'Open', NULL, 20.5)"));
        assertEquals(List.of("Won|Sam|10.0", "Open|null|20.5"), rows(c, "SELECT Stage, Owner, Amount FROM Sales WHERE Region = 'South'"));
        // ExternalIdColumn names the key of an upsert
        c.createStatement().executeUpdate("INSERT INTO Sales (Region, Stage, Owner, Amount, ExternalIdColumn) VALUES ('South', 'Lost', 'Sam', 11, 'Owner')");
        // With Owner as the key, the new row replaced Sam's earlier row instead of adding one, so
        // only Lost|11.0 remains for Sam.
        assertEquals(List.of("Lost|11.0"), rows(c, "SELECT Stage, Amount FROM Sales WHERE Owner = 'Sam'"));
    }

    @Test
    public void updateChangesOnlyTheMatchingRows() throws Exception {
        Connection c = connect();
        // Both of Ann's rows change, while Bob's row keeps its stage.
        assertEquals(2, c.createStatement().executeUpdate("UPDATE Sales SET Stage = 'Closed' WHERE Owner = 'Ann'"));
        assertEquals(List.of("West|Closed|1200.0", "West|Closed|600.0"), rows(c, "SELECT Region, Stage, Amount FROM Sales WHERE Owner = 'Ann'"));
        assertEquals(List.of("Lost"), rows(c, "SELECT Stage FROM Sales WHERE Owner = 'Bob'"));
        // An update whose WHERE filters on a range of Amount instead of the key column is refused
        // with this message.
        assertEquals("The WHERE clause must name the key column as key = value or key IN (values).",
                DriverTest.expectFailure(c, "UPDATE Sales SET Stage = 'x' WHERE Amount > 5"));
    }

    @Test
    public void deleteRemovesOnlyTheMatchingRows() throws Exception {
        Connection c = connect();
        // IN with two owners deletes two rows; the one East or North row left has a null Owner.
        assertEquals(2, c.createStatement().executeUpdate("DELETE FROM Sales WHERE Owner IN ('Dee', 'Cid')"));
        assertEquals(List.of("East|Open|null"), rows(c, "SELECT Region, Stage, Owner FROM Sales WHERE Region IN ('East', 'North')"));
    }
}
