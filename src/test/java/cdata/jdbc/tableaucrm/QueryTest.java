/*
 * Checks the rows that SQL sent through the driver returns from the Sales dataset, covering
 * aliases, WHERE filters, GROUP BY with aggregates and HAVING, ordering and limits, CASE and
 * COALESCE, and the messages for refused queries. Each test opens a connection with connect() and
 * compares the strings from rows(), in which a row's values are joined with "|" and a null prints
 * as "null". Measures come back as doubles, so a count of six reads "6.0".
 */
package cdata.jdbc.tableaucrm;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

public class QueryTest extends StandInTestBase {
    @Test
    public void selectRunsOnTheService() throws Exception {
        // The alias r becomes the column label. LIMIT 1 keeps the first row in the dataset's
        // order, which is West, Ann, 1200.
        ResultSet rs = connect().createStatement().executeQuery("SELECT Region AS r, Amount FROM Sales LIMIT 1");
        assertEquals("r", rs.getMetaData().getColumnLabel(1));
        rs.next();
        assertEquals("West", rs.getString("r"));
        assertEquals(1200.0, rs.getDouble("Amount"), 0);
        // SELECT * gives the columns in the dataset's order: Region, Stage, Owner, Amount. The
        // fourth row has no Owner.
        assertEquals(List.of("West|Won|Ann|1200.0", "West|Lost|Bob|300.0", "East|Won|Cid|800.0", "East|Open|null|450.0",
                "North|Won|Dee|150.0", "West|Open|Ann|600.0"), rows(connect(), "SELECT * FROM Sales"));
    }

    @Test
    public void filters() throws Exception {
        Connection c = connect();
        // The West rows are 1200, 300 and 600. The 1200 row fails the amount test, so Bob and Ann
        // remain, in dataset order.
        assertEquals(List.of("Bob", "Ann"), rows(c, "SELECT Owner FROM Sales WHERE Region = 'West' AND Amount < 1000"));
        // The amounts of at least 450 are 1200, 800, 450 and 600. Stage != 'Open' keeps Ann and
        // Cid, and IS NULL keeps the ownerless East row. West/Open/Ann at 600 passes neither test.
        assertEquals(List.of("Ann", "Cid", "null"),
                rows(c, "SELECT Owner FROM Sales WHERE Amount >= 450 AND (Stage != 'Open' OR Owner IS NULL)"));
        // NOT IN removes West and East, which leaves only the North row.
        assertEquals(List.of("Dee"), rows(c, "SELECT Owner FROM Sales WHERE Region NOT IN ('West', 'East')"));
        assertEquals(List.of("Cid"), rows(c, "SELECT Owner FROM Sales WHERE Region IN ('East') AND Owner IS NOT NULL"));
        // The prefix pattern matches the three West rows. A pattern that begins with % is refused
        // (see refusals).
        assertEquals(List.of("Ann", "Bob", "Ann"), rows(c, "SELECT Owner FROM Sales WHERE Region LIKE 'We%'"));
    }

    @Test
    public void groupsWithHaving() throws Exception {
        Connection c = connect();
        // West holds 1200, 300 and 600: sum 2100, avg 700, min 300, max 1200, and a median of 600
        // from the sorted 300, 600, 1200. East holds 800 and 450, so its median is (450 + 800) / 2
        // = 625. North's sum of 150 fails HAVING.
        assertEquals(List.of("West|3.0|2100.0|700.0|300.0|1200.0|600.0", "East|2.0|1250.0|625.0|450.0|800.0|625.0"), rows(c,
                "SELECT Region, COUNT(*), SUM(Amount), AVG(Amount), MIN(Amount), MAX(Amount), MEDIAN(Amount) FROM Sales "
                        + "GROUP BY Region HAVING SUM(Amount) > 1000"));
        // Only the West/Open group has a largest amount of exactly 600.
        assertEquals(List.of("West|Open"), rows(c, "SELECT Region, Stage FROM Sales GROUP BY Region, Stage HAVING MAX(Amount) = 600"));
        // Without GROUP BY the whole table is one group: 6 rows totalling 3500.
        assertEquals(List.of("6.0|3500.0"), rows(c, "SELECT COUNT(*), SUM(Amount) FROM Sales"));
        // an aggregate over another function is rendered as that function
        assertEquals(List.of("6.0"), rows(c, "SELECT MAX(COUNT(*)) FROM Sales"));
        // the same aggregate over two columns gets two aliases
        UploadTest.upload(c, "Costs", "Region,Amount,Cost\nA,10,1\nA,10,1\nB,1,10\n", ", Operation = 'Overwrite'");
        // Group A sums to an Amount of 20 and a Cost of 2, and passes all three conditions. Group
        // B sums to an Amount of 1 and fails SUM(Amount) > 5.
        assertEquals(List.of("A"), rows(c, "SELECT Region FROM Costs GROUP BY Region HAVING SUM(Amount) > 5 AND SUM(Cost) > 0 AND SUM(Amount) < 100"));
    }

    @Test
    public void ordersAndLimits() throws Exception {
        // Regions sort descending as West, North, East. Within West, the stages sort as Won (Ann),
        // Open (Ann), Lost (Bob). LIMIT 4 stops at North/Dee.
        assertEquals(List.of("West|Ann", "West|Ann", "West|Bob", "North|Dee"),
                rows(connect(), "SELECT Region, Owner FROM Sales ORDER BY Region DESC, Stage DESC LIMIT 4"));
        // Ordering by an aggregate sorts the groups by their sums: 2100, 1250, 150.
        assertEquals(List.of("West|2100.0", "East|1250.0", "North|150.0"),
                rows(connect(), "SELECT Region, SUM(Amount) AS total FROM Sales GROUP BY Region ORDER BY SUM(Amount) DESC"));
    }

    @Test
    public void caseAndCoalesce() throws Exception {
        // The simple CASE compares Stage with each WHEN, and Open falls to ELSE 2. The searched
        // CASE marks 1200 and 800 as big, and 300 and 450 as small.
        assertEquals(List.of("Ann|1|big", "Bob|0|small", "Cid|1|big", "nobody|2|small"), rows(connect(),
                "SELECT COALESCE(Owner, 'nobody'), CASE Stage WHEN 'Won' THEN 1 WHEN 'Lost' THEN 0 ELSE 2 END,"
                        + " CASE WHEN Amount > 500 THEN 'big' ELSE 'small' END FROM Sales LIMIT 4"));
    }

    @Test
    public void refusals() throws Exception {
        Connection c = connect();
        // Each check expects the exact message text. Amount holds numbers only, so grouping on it
        // is refused.
        assertEquals("SAQL supports grouping only by columns that are dimensions.",
                DriverTest.expectFailure(c, "SELECT COUNT(*) FROM Sales GROUP BY Amount"));
        assertEquals("This filter is not supported.", DriverTest.expectFailure(c, "SELECT Region FROM Sales WHERE Owner LIKE '%n%'"));
        assertEquals("HAVING is supported only for aggregate functions",
                DriverTest.expectFailure(c, "SELECT Region FROM Sales GROUP BY Region HAVING Region = 'West'"));
        // An unknown column is reported in the same way whether it is selected or used inside a
        // WHERE expression.
        assertEquals("The column Price does not exist in the table Sales.", DriverTest.expectFailure(c, "SELECT Price FROM Sales"));
        assertEquals("The column Price does not exist in the table Sales.",
                DriverTest.expectFailure(c, "SELECT Owner FROM Sales WHERE Price + 1 > Amount"));
    }
}
