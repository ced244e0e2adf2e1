/*
 * The order of one ORDER BY item; the parser gives Asc unless DESC is written.
 */
package NorbeNia;

public enum SortDirection {
    Asc, Desc
}
