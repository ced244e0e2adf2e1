/*
 * Holds the parts of a parsed SELECT over a single table: select items, WHERE, GROUP BY, HAVING,
 * ORDER BY and LIMIT. The package-visible fields are filled in from within the package, and the
 * getters hand back the live lists rather than copies.
 */
package NorbeNia;

import java.util.ArrayList;

public class Query extends Statement {
    final ArrayList<FunctionExpression> selectItems = new ArrayList<FunctionExpression>();
    private final TableAlias from;
    Expression where;
    final ExpressionList groupBy = new ExpressionList();
    Expression having;
    final ArrayList<OrderItem> orderBy = new ArrayList<OrderItem>();
    int limit = -1;

    public Query(TableAlias from) {
        // from must not be null, since its name is read before the field is set.
        super(from.getName());
        this.from = from;
    }

    public ArrayList<FunctionExpression> getSelectItems() {
        return selectItems;
    }

    public String getFromTable() {
        return from.getName();
    }

    /**
     * The FROM table under its name, or null for any other name.
     */
    public TableAlias getTable(String name) {
        // Only the one FROM table can be found here; there are no joins to search.
        return Strings.isEqual(name, from.getName()) ? from : null;
    }

    public Expression getWhere() {
        return where;
    }

    public ExpressionList getGroupBy() {
        return groupBy;
    }

    public Expression getHaving() {
        return having;
    }

    public ArrayList<OrderItem> getOrderBy() {
        return orderBy;
    }

    /**
     * -1 when there is no LIMIT.
     */
    public int getLimit() {
        return limit;
    }
}
