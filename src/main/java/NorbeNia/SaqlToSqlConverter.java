/*
 * Turns parsed query pieces into text for a query language with && and || between conditions, ==
 * and != comparisons, bracketed in-lists, starts_with and double-quoted strings. Filter trees go
 * through appendExpression into appendComparison or appendHavingClause, select functions through
 * selectExpression, and ordering and grouping through buildOrderBy and buildGroupBy. All of these
 * share the alias tables (usedColumns, selectAliases, aliasByName, orderAliases, havingAliases),
 * which registerColumnAlias and the append methods fill and nothing here clears, so one instance
 * carries the naming state of one query. Flags set along the way change later calls:
 * selectExpression turns on quoteValues, caseExpression turns on usesCase which DATE and TIMESTAMP
 * filters need, and registering a non-dimension column makes buildGroupBy refuse to run.
 * setDataset must come before any call that looks up columns, and setQuery before like filters.
 */
package NorbeNia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

public class SaqlToSqlConverter extends BaseConverter {

    /**
     * Column metadata source for getColumn, hasColumn and getColumnName lookups; comparisons,
     * alias registration, ordering, grouping and column resolution dereference it without a null
     * check.
     */
    private Dataset dataset = null;

    /**
     * Stored and returned only through isClientMode and setClientMode; no conversion method here
     * reads it.
     */
    private boolean clientMode = false;

    /**
     * While true, inner builds refuse ordering outright and refuse grouping keys that isGroupable
     * rejects, unless skipNullCheck is set.
     */
    private boolean nullsClientSide = true;

    /**
     * Lowercase display name to the name used in ordering; nothing here writes it, so entries come
     * from callers through getOrderAliases.
     */
    private Hashtable<String, String> orderAliases = null;
    /**
     * Lowercase alias to the column name it stands for, filled by registerColumnAlias;
     * buildGroupBy reads the field directly and treats a null table as no alias.
     */
    private Hashtable<String, String> selectAliases = null;
    /**
     * Lowercase column name, or an aggregate key such as count(), to the alias it is emitted
     * under; a key here means the column already has a name in the output.
     */
    private Hashtable<String, String> usedColumns = null;
    /**
     * Column name or aggregate key to its assigned alias; registerColumnAlias tests its keys and
     * appendHavingClause its values when searching for a free alias.
     */
    private Hashtable<String, String> aliasByName = null;
    /**
     * Reference to the operator last used against it in a plain comparison; written by
     * appendColumnComparison and otherwise only exposed through getHavingAliases.
     */
    private Hashtable<String, String> havingAliases = null;

    /**
     * When null, table-alias checks are skipped, but appendStartsWith still dereferences it.
     */
    private Query query = null;

    /**
     * Starts true; registerColumnAlias turns it off for any column not flagged as a dimension, and
     * buildGroupBy then throws before looking at the group keys.
     */
    private boolean dimensionGrouping = true;

    /**
     * Set by the is and is not operators, by expression comparisons and by starts_with filters.
     */
    private boolean usesNullComparison = false;

    private boolean usesCoalesce = false;

    /**
     * Set as soon as caseExpression starts, even if it later throws; appendComparison rejects DATE
     * and TIMESTAMP filters until then.
     */
    private boolean usesCase = false;

    /**
     * Turned on by the first selectExpression call and never turned off here; while false,
     * formatValue rejects plain comparisons on string columns whose SQL type name does not match
     * their metadata type.
     */
    private boolean quoteValues = false;

    /**
     * Quoted names of aggregated columns in the order selectExpression met them; repeats are kept.
     */
    private final ArrayList<String> aggregateColumns = new ArrayList<String>();

    /**
     * Set by selectExpression once it gets past the expr, coalesce and case cases.
     */
    private boolean hasFunctions;

    /**
     * Hands out the live list that selectExpression appends to, so callers see later additions.
     */
    public ArrayList<String> getAggregateColumns() {
        return this.aggregateColumns;
    }

    /**
     * The lazy getters hand out the live tables, so callers can fill them before conversion and
     * read them after; each table is created on first access and never replaced.
     */
    public Hashtable<String, String> getSelectAliases() {
        if (this.selectAliases == null) {
            this.selectAliases = new Hashtable<String, String>();
        }
        return this.selectAliases;
    }

    /**
     * @return the usedColumns
     */
    public Hashtable<String, String> getUsedColumns() {
        if (this.usedColumns == null) {
            this.usedColumns = new Hashtable<String, String>();
        }
        return this.usedColumns;
    }

    public Hashtable<String, String> getOrderAliases() {
        if (this.orderAliases == null) {
            this.orderAliases = new Hashtable<String, String>();
        }
        return this.orderAliases;
    }

    /**
     * @return the aliasByName
     */
    public Hashtable<String, String> getAliasByName() {
        if (this.aliasByName == null) {
            this.aliasByName = new Hashtable<String, String>();
        }
        return this.aliasByName;
    }

    public Hashtable<String, String> getHavingAliases() {
        if (this.havingAliases == null) {
            this.havingAliases = new Hashtable<String, String>();
        }
        return this.havingAliases;
    }

    public boolean isNullComparisonUsed() {
        return this.usesNullComparison;
    }

    public boolean isDimensionGrouping() {
        return this.dimensionGrouping;
    }

    public void setDimensionGrouping(boolean dimensionGrouping) {
        this.dimensionGrouping = dimensionGrouping;
    }

    public Dataset getDataset() {
        return this.dataset;
    }

    public void setDataset(Dataset value) {
        this.dataset = value;
    }

    public void setNullsClientSide(boolean nullsClientSide) {
        this.nullsClientSide = nullsClientSide;
    }

    /**
     * A statement that is not a Query fails here with ClassCastException.
     */
    public void setQuery(Statement value) {
        this.query = (Query) value;
    }

    /**
     * Renders a condition tree. having sends every comparison to the HAVING form; within
     * relaxes the table-alias check. Other expression kinds append nothing.
     */
    public void appendExpression(Expression expression, StringBuilder stringBuilder, boolean having, boolean within)
            throws MetadataException {
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            LogicalOperator logicalOp = logical.getOperator();

            String logicalOpSQL = "";

            StringBuilder left = new StringBuilder();
            StringBuilder right = new StringBuilder();

            this.appendExpression(logical.getLeft(), left, having, within);
            this.appendExpression(logical.getRight(), right, having, within);

            if (logicalOp == LogicalOperator.And) {
                logicalOpSQL = "&&";
            }

            if (logicalOp == LogicalOperator.Or) {
                logicalOpSQL = "||";
            }

            // The operator goes in only when both sides rendered text, so a side that appends
            // nothing (any expression that is neither logical nor a comparison) drops out: a == 1
            // with an empty right side gives just a == 1. No parentheses are added around nested
            // groups.
            String separator = "";
            if (left.length() != 0 && right.length() != 0) {
                separator = " " + logicalOpSQL + " ";
            }

            stringBuilder.append(left).append(separator).append(right);

        } else if (expression instanceof Comparison) {

            if(having){
                this.appendHavingClause((Comparison) expression, stringBuilder);
            }else{
                this.appendComparison((Comparison) expression, stringBuilder, within);
            }

        }
    }

    /**
     * Binds the two sides, then emits the column form through appendColumnComparison; when binding
     * fails, only an expr call on the left is still rendered, any other call on the left appends
     * nothing, and a non-call left side throws.
     */
    private void appendComparison(Comparison comp, StringBuilder stringBuilder, boolean within) throws MetadataException {

        ComparisonOperator op = comp.getOperator();
        ComparisonValue left = new ComparisonValue();
        ComparisonValue right = new ComparisonValue();
        // Mapped before binding, so is and is not mark usesNullComparison even when the comparison
        // is later rejected or skipped.
        String operator = this.operatorSymbol(op);
        StringBuilder column = new StringBuilder();

        String logical = "";

        // For a call on the left, column receives its rendered SQL, which appendColumnComparison
        // then uses in place of the column name.
        boolean bound = this.bindComparison(comp, left, right, this.dataset, op, logical, column, within);

        if (!bound) {
            if ((!(comp.getLeft() instanceof FunctionCall))) {
                throw Errors.create("500", "Comparison type not supported.", new Object[0]);
            }
            FunctionCall functionCall = (FunctionCall) comp.getLeft();
            if (Strings.isEqual(functionCall.getName(), "expr")) {
                this.appendExpressionComparison(stringBuilder, comp, operator);
            }
            return;
        }
        // DATE and TIMESTAMP columns can be filtered only after this instance has built a
        // case expression.
        int sqlType = left.getColumn().getSqlType();

        if ((sqlType == Types.DATE || sqlType == Types.TIMESTAMP) && !this.usesCase) {
            throw Errors.create("500", "This filter is not supported.",
                    new Object[0]);
        }
        this.appendColumnComparison(stringBuilder, left, right, operator, column);
    }

    /**
     * Fills left with the column and right with the value for four shapes: column against Literal,
     * column against ValueLiteral, Literal against column (swapped so the column still lands in
     * left) and a call against Literal. Returns false when either side ends with kind UNKNOWN;
     * other shapes bind nothing here.
     */
    private boolean bindComparison(Comparison comp, OperandInfo left,
                                   OperandInfo right, Dataset ds, ComparisonOperator operator, String logical, StringBuilder column, boolean within)
            throws MetadataException {
        if ((comp.getLeft() instanceof ColumnReference)
                && ((comp.getRight() instanceof Literal))) {

            ColumnReference col = (ColumnReference) comp.getLeft();
            if(this.query!=null){
                this.checkTableAlias(col, within);
            }

            ComparisonBinder.bindColumn((ColumnReference) comp.getLeft(),
                    left, ds, logical);
            ComparisonBinder.bindLiteral((Literal) comp.getRight(), right);

        } else if ((comp.getLeft() instanceof ColumnReference)
                && ((comp.getRight() instanceof ValueLiteral))) {
            ColumnReference col = (ColumnReference) comp.getLeft();
            if(this.query!=null){
                this.checkTableAlias(col, within);
            }

            ComparisonBinder.bindColumn((ColumnReference) comp.getLeft(),
                    left, ds, logical);
            ComparisonBinder.bindValueLiteral((ValueLiteral) comp.getRight(), right);

        } else if ((comp.getRight() instanceof ColumnReference)
                && ((comp.getLeft() instanceof Literal))) {

            ColumnReference col = (ColumnReference) comp.getRight();
            if(this.query!=null){
                this.checkTableAlias(col, within);
            }

            ComparisonBinder.bindColumn((ColumnReference) comp.getRight(),
                    left, ds, logical);
            ComparisonBinder.bindLiteral((Literal) comp.getLeft(), right);

            // operator
            ComparisonBinder.bindOperator(operator);

        } else if ((comp.getLeft() instanceof FunctionCall)
                && ((comp.getRight() instanceof Literal))) {

            // The first argument is cast to ColumnReference, so a non-column first argument throws
            // ClassCastException, while a null one leaves left unbound.
            column.append(this.functionSql(
                    (FunctionExpression) comp.getLeft(), within));

            ColumnReference col = (ColumnReference) ((FunctionCall) comp.getLeft()).getArguments().get(0);

            if(col!=null){
                ComparisonBinder.bindColumn(col,left, ds, logical);
            }
            ComparisonBinder.bindLiteral((Literal) comp.getRight(), right);

            ComparisonBinder.bindOperator(operator);
        }

        return !(left.getKind() == ComparisonBinder.Kind.UNKNOWN || right.getKind() == ComparisonBinder.Kind.UNKNOWN);
    }

    /**
     * A column without a table alias passes; with one, it must equal the alias of the query's FROM
     * table unless within is true.
     */
    private void checkTableAlias(ColumnReference col, boolean within) throws MetadataException {
        TableAlias t = col.getTableAlias();
        if(t!=null && !within && !Strings.isEqual(t.getAlias(),this.query.getTable(this.query.getFromTable()).getAlias())){
            throw Errors.create("500", "Invalid table alias for column {0}", col.getName());
        }
    }

    /**
     * Renders the infix call with isExpr true, so each column inside it is written under its
     * usedColumns alias, registering one if it has none; the right side goes through operandSql
     * the same way.
     */
    private void appendExpressionComparison(StringBuilder result, Comparison comp, String operator)
            throws MetadataException {
        StringBuilder left = new StringBuilder();
        this.appendInfixExpression(left, (FunctionCall) comp.getLeft(), true);
        String right = this.operandSql(comp.getRight(), true);
        result.append(left.toString()).append(" ").append(operator).append(" ").append(right);
        this.usesNullComparison = true;
    }

    /**
     * Picks the reference to emit, then writes one of three forms: a bracketed list when the value
     * is empty, the kind is not NULL and a value list exists; starts_with for like; otherwise ref
     * operator value. An empty value with no list and no NULL kind appends nothing.
     */
    private void appendColumnComparison(StringBuilder result, ComparisonValue left, ComparisonValue right,
                                        String operator, StringBuilder column) throws MetadataException {
        String col = column.toString();
        String name = left.getColumn().getName();
        String alias = this.getUsedColumns().get(name.toLowerCase());
        String colName = left.getColumn().getProperty("other:saqlColumnName");

        if (!Strings.isEmpty(col)) {
            name = col;
        }

        String ref;
        // Example: column Amount with usedColumns amount -> Amount1 gives ref Amount1; with no
        // alias entry and saqlColumnName amt, ref is amt, and with neither it is Amount. Function
        // SQL from column replaces the name before this test.
        if (Strings.isEmpty(alias) || Strings.isEqual(name, alias)) {
            ref = Strings.isEmpty(colName) ? name : colName;
        } else {
            ref = alias;
        }

        if (Strings.isEmpty(right.value) && (right.getKind() != ComparisonBinder.Kind.NULL)) {
            if (right.values != null) {
                this.appendInList(result, left, right, operator, ref);
            }
        } else if (Strings.isEqual(operator, "like")) {
            this.appendStartsWith(result, left, right, ref);
        } else {
            // An alias picked above stays only if its lowercase form is itself a usedColumns key
            // or the column has no saqlColumnName; otherwise the saqlColumnName is used.
            if (!this.getUsedColumns().containsKey(ref.toLowerCase()) && !Strings.isEmpty(colName)) {
                ref = colName;
            }
            // Later comparisons on the same ref overwrite the operator recorded here.
            this.getHavingAliases().put(ref, operator);
            // Function SQL is already a complete expression and is written raw; plain references
            // are quoted through SqlQuoting.
            if (!Strings.isEmpty(col)) {
                result.append(ref).append(" ").append(operator).append(" ")
                        .append(this.formatValue(left, right, right.getValue(), this.quoteValues));
            } else {
                result.append(SqlQuoting.quote(ref)).append(" ").append(operator).append(" ")
                        .append(this.formatValue(left, right, right.getValue(), this.quoteValues));
            }
        }
    }

    /**
     * Only a pattern that passes isSupportedLikePattern and matches "*%" in a query without GROUP
     * BY becomes starts_with(ref,value), with every % removed from the value; abc% on a string
     * column gives starts_with(ref,"abc"). Anything else throws.
     */
    private void appendStartsWith(StringBuilder result, ComparisonValue left, ComparisonValue right, String ref)
            throws MetadataException {
        boolean startsWithAllowed = false;
        String operator = "";

        if (this.isSupportedLikePattern(right.getValue()) && this.query.getGroupBy().size() == 0) {
            startsWithAllowed = true;
        }

        String value = this.formatValue(left, right, Strings.replace(right.getValue(), "%", ""), false);

        if (Patterns.matches(right.getValue(), "*%") && startsWithAllowed) {
            operator = "starts_with";
            // A reference with no usedColumns entry gets an alias registered, and the returned
            // alias is what gets quoted.
            if (!this.getUsedColumns().containsKey(ref.toLowerCase())) {
                ref = this.registerColumnAlias(ref);
            }
            result.append(operator).append("(").append(SqlQuoting.quote(ref))
                    .append(",").append(value).append(")");
            this.usesNullComparison = true;
        } else {
            throw Errors.create("500", "This filter is not supported.", new Object[0]);
        }
    }

    /**
     * Throws for patterns matching %*% or holding % inside but at neither end. The scan returns
     * false at an underscore or at the character after a second %; after it, zero or several %
     * throw and exactly one gives true. Examples: ab_% gives false, abc% gives true, abc throws.
     */
    private boolean isSupportedLikePattern(String pattern) throws MetadataException {
        int percentSigns = 0;
        if (Patterns.matches(pattern, "%*%") || (Patterns.matches(pattern, "*%*") && !pattern.startsWith("%") && !pattern.endsWith("%"))) {
            throw Errors.create("500", "This filter is not supported.", new Object[0]);
        }
        for (int i = 0; i < pattern.length(); i++) {
            if (percentSigns > 1) {
                return false;
            } else if (pattern.charAt(i) == '_') {
                return false;
            } else if (pattern.charAt(i) == '%') {
                percentSigns++;
            }
        }
        if ((percentSigns > 1) || (percentSigns == 0)) {
            throw Errors.create("500", "This filter is not supported.", new Object[0]);
        }

        return true;
    }

    /**
     * Appends an ever-growing counter until the alias is neither an aliasByName key nor a
     * selectAliases key: with Amount and Amount1 taken, the tries are Amount, Amount1, Amount12.
     * The result is recorded in aliasByName, selectAliases and usedColumns.
     */
    public String registerColumnAlias(String name) throws MetadataException {
        String newAlias = name;
        int c = 0;
        // append an increasing counter until the alias is free
        while (this.getAliasByName().containsKey(newAlias)
                || this.getSelectAliases().containsKey(newAlias.toLowerCase())) {
            c++;
            newAlias += c;
        }

        this.getAliasByName().put(name, newAlias);
        this.getSelectAliases().put(newAlias.toLowerCase(), name);
        this.getUsedColumns().put(name.toLowerCase(), newAlias);

        ColumnMetadata col = this.dataset.getColumn(name);
        // A colIsDimension property that is missing or not true clears dimensionGrouping, which
        // only setDimensionGrouping can restore.
        boolean isDimension = Strings.toBoolean(col.getProperty("other:colIsDimension"), false);
        if (!isDimension) {
            this.setDimensionGrouping(false);
        }
        return newAlias;
    }

    /**
     * Writes ref in [v1, v2] for in and not in only; any other operator leaves result untouched.
     * Each value is formatted with quote false, so the string-type check in formatValue applies
     * even after selectExpression has run.
     */
    private void appendInList(StringBuilder result, ComparisonValue left, ComparisonValue right, String operator,
                              String ref) throws MetadataException {
        if (!Strings.isEmpty(operator) && (operator.equals("in") || operator.equals("not in"))) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < right.values.size(); i++) {
                list.append(this.formatValue(left, right, right.values.get(i), false));
                list.append((i < (right.values.size() - 1)) ? ", " : "");
            }

            result.append(SqlQuoting.quote(ref)).append(" ").append(operator).append(" ").append("[")
                    .append(list).append("]");
        }
    }

    /**
     * The left side must be a supported function call with exactly one column argument, and count
     * only accepts *. The alias is looked up in usedColumns under count() or name("column"), then
     * in aliasByName under the same key, and only if both miss is a fresh one built; the output is
     * alias operator literal.
     */
    private void appendHavingClause(Comparison comp, StringBuilder result) throws MetadataException {
        Expression left = comp.getLeft();
        if (!(left instanceof FunctionCall)) {
            throw Errors.create("500", "HAVING is supported only for aggregate functions", new Object[0]);
        }
        FunctionCall function = (FunctionCall) left;
        String functionType = function.getName();

        if (!this.isSupportedFunction(functionType.toLowerCase())) {
            throw Errors.create("500", "Function type is not supported.", new Object[0]);
        }

        String alias = "";
        boolean isCount = false;
        String operator = this.operatorSymbol(comp.getOperator());
        if (function.getArguments().size() != 1) {
            throw Errors.create("500", "Function type is not supported.", new Object[0]);
        }
        // The argument is cast to ColumnReference; count(*) is expected to carry * as that
        // reference's name.
        String operand = ((ColumnReference) function.getArguments().get(0)).getName();
        if (Strings.isEqual(functionType, "count")) {
            isCount = true;
            if (!Strings.isEqual(operand, "*")) {
                throw Errors.create("500", "Function type is not supported.", new Object[0]);
            }
            alias = this.getUsedColumns().get("count()");
            // Only the count alias is lowercased before use.
            alias = Strings.isEmpty(alias) ? "" : alias.toLowerCase();
        } else {
            operand = this.resolveColumnName(operand);
            alias = this.getUsedColumns().get(functionType.toLowerCase() + "(" + SqlQuoting.quote(operand) + ")");
        }
        String key = functionType.toLowerCase() + "(" + (isCount ? "" : SqlQuoting.quote(operand)) + ")";
        // An aggregate that an earlier HAVING condition named keeps the alias it got there.
        if (Strings.isEmpty(alias)) {
            alias = this.getAliasByName().get(key);
        }
        if (Strings.isEmpty(alias)) {
            // A fresh alias grows a counter until it is neither an aliasByName value nor a
            // selectAliases key: sum, then sum1, then sum12. It is stored under the key so later
            // conditions on the same aggregate reuse it.
            alias = functionType;
            int c = 0;
            while (this.getAliasByName().containsValue(alias)
                    || this.getSelectAliases().containsKey(alias.toLowerCase())) {
                c++;
                alias += c;
            }

            this.getAliasByName().put(key, alias);
        }

        // The right side is cast to Literal, so any other operand throws ClassCastException.
        result.append(alias).append(" ").append(operator).append(" ")
                .append(this.operandSql((Literal) comp.getRight(), true));
    }

    /**
     * A NULL kind always becomes null; string and BOOLEAN columns are double-quoted and escaped;
     * other values pass through unchanged.
     */
    private String formatValue(ComparisonValue left, ComparisonValue right, String value, Boolean quote)
            throws MetadataException {
        int leftType = left.getColumn().getSqlType();
        String leftTypeString = DataTypes.typeName(leftType);

        String metadataType = left.getColumn().getProperty("other:metadataType");
        boolean isLeftString = Strings.isEqual(metadataType, "string");

        // Without a metadataType, the OLAP type decides: DimensionAttribute counts as string and
        // Measure as double.
        if (Strings.isEmpty(metadataType)) {
            String olapType = left.getColumn().getProperty("other:OLAPType");
            if (Strings.isEqual(olapType, "DimensionAttribute")) {
                metadataType = "string";
                isLeftString = true;
            } else if (Strings.isEqual(olapType, "Measure")) {
                metadataType = "double";
            }
        }

        // A string column whose SQL type name differs from its metadata type is refused unless
        // quote is true; quote is a boxed Boolean, so null throws on unboxing.
        if (!Strings.isEqual(leftTypeString, metadataType) && isLeftString && !quote) {
            throw Errors.create("500", "This filter is not supported.", new Object[0]);
        }

        // The NULL check comes first, so a NULL on a string column is written as bare null, not
        // "null".
        if (right.kind == ComparisonBinder.Kind.NULL) {
            value = "null";
        } else if (isLeftString || (leftType == Types.BOOLEAN)) {
            value = this.quoteString(value);
        }

        return value;
    }

    private String quoteString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\c becomes "a\"b\\c".
        if (value.contains("\\")) {
            value = Strings.replace(value, "\\", "\\\\");
        }
        if (value.contains("\"")) {
            value = Strings.replace(value, "\"", "\\\"");
        }
        value = "\"" + value + "\"";

        return value;
    }

    /**
     * Each item becomes quoted-name direction plus a comma; the trailing separator is stripped and
     * more than one item wraps the list in parentheses, e.g. ("Region" asc, "sum_x" desc).
     * numOrderBy also counts items that appended nothing.
     */
    public String buildOrderBy(Query query, boolean inner) throws MetadataException {
        StringBuilder orderBy = new StringBuilder();
        String orderByClause = null;
        int numOrderBy = 0;

        for (OrderItem item : query.getOrderBy()) {
            String direction = item.getDirection() == SortDirection.Asc ? "asc"
                    : "desc";
            // The check sits inside the loop, so an inner build with nullsClientSide fails on the
            // first item while an empty ordering passes.
            if (this.nullsClientSide && inner) {
                throw new MetadataException("500", "Orderby must be handled in client to account for NULLs.");
            }

            if (item.getExpression() instanceof ColumnReference) {
                ColumnReference column = (ColumnReference) item.getExpression();
                String orderByColumn = "";
                String columnRef = column.getDisplayName();
                // A selected alias is translated through orderAliases; otherwise the dataset's
                // column name is used, replaced by its usedColumns alias when one exists.
                if (!Strings.isEmpty(this.getSelectAliases().get(columnRef.toLowerCase()))) {
                    orderByColumn = this.getOrderAliases().get(columnRef.toLowerCase());
                }

                if (Strings.isEmpty(orderByColumn)) {
                    orderByColumn = this.dataset.getColumn(column.getName()).getName();
                    if (!Strings.isEmpty(this.getUsedColumns().get(orderByColumn.toLowerCase()))) {
                        orderByColumn = this.getUsedColumns().get(orderByColumn.toLowerCase());
                    }
                }

                // A name unknown to both tables gets an alias registered, but the name itself, not
                // the new alias, is what is written.
                if (!this.getUsedColumns().containsKey(orderByColumn.toLowerCase())
                        && !this.getSelectAliases().containsKey(orderByColumn.toLowerCase())) {
                    this.registerColumnAlias(orderByColumn);
                }

                orderBy.append(SqlQuoting.quote(orderByColumn)).append(" ").append(direction)
                        .append(", ");

            } else if (item.getExpression() instanceof FunctionCall) {
                FunctionCall functionCall = (FunctionCall) item.getExpression();
                String functionColumn = this.getOrderAliases().get(
                        Strings.toLowerCase(functionCall.getDisplayName()));

                // Without an order alias, the first select item with the same name and an equal
                // argument list supplies its display name; if none matches, functionColumn keeps
                // the lookup result.
                if (Strings.isEmpty(functionColumn)) {
                    for (FunctionExpression expr : query.getSelectItems()) {
                        if (expr instanceof FunctionCall) {
                            FunctionCall funcExpr = (FunctionCall) expr;
                            if (funcExpr.getArguments().equals(functionCall.getArguments())
                                    && Strings.isEqual(funcExpr.getName(), functionCall.getName())) {
                                functionColumn = funcExpr.getDisplayName();
                                break;
                            }
                        }
                    }
                }
                orderBy.append(SqlQuoting.quote(functionColumn)).append(" ").append(direction)
                        .append(", ");

            } else{
                // Other expressions are skipped in outer builds and rejected in inner ones.
                if(inner){
                    throw new MetadataException("500", "Orderby statement is not supported.");
                }

            }
            numOrderBy++;
        }

        orderByClause = SqlQuoting.stripTrailingSeparator(orderBy.toString());

        if (numOrderBy > 1) {
            orderByClause = "(" + orderByClause + ")";
        }
        return orderByClause;
    }

    /**
     * Returns the group keys in order; selectClause chooses between key as 'A' for the select list
     * and 'A' for the grouping list for literal and call keys. A null grouping gives an empty
     * list, but only after the dimensionGrouping check.
     */
    public ArrayList<String> buildGroupBy(Query query, boolean inner, boolean selectClause)
            throws MetadataException {

        ArrayList<String> groupBy = new ArrayList<String>();

        ColumnMetadata column = null;
        if (!this.dimensionGrouping) {
            throw Errors.create("500", "SAQL supports grouping only by columns that are dimensions.",
                    new Object[0]);
        }

        if(query.getGroupBy()==null){
            return groupBy;
        }

        for (Expression expression : query.getGroupBy()) {
            // In inner builds with nullsClientSide, only keys isGroupable accepts (wildcards,
            // literals, expr calls over literals) get through unless skipNullCheck is set, so a
            // plain column key throws here.
            if (this.nullsClientSide && inner) {

                if (skipNullCheck == false && !isGroupable(expression)) {
                    throw new MetadataException("500", "GroupBy must be handled by client to account for NULLs.");
                }
            }

            if (expression instanceof ColumnReference) {
                ColumnReference groupByExpr = (ColumnReference) expression;
                // A column the dataset lookup fails on is emitted under its own name, skipping the
                // alias and dimension checks.
                try {
                    column = this.dataset.getColumn(groupByExpr.getName());
                } catch (Exception ex) {
                    groupBy.add(SqlQuoting.quote(groupByExpr.getName()));
                    continue;
                }
                String columnRef = groupByExpr.getDisplayName();
                String groupByColumn = this.selectAliases != null ? this.selectAliases.get(columnRef
                        .toLowerCase()) : "";

                // Without a select alias the column must carry a colIsDimension property; only its
                // presence is tested, not its value.
                if (Strings.isEmpty(groupByColumn)) {
                    if (Strings.isEmpty(column.getProperty("other:colIsDimension")) || !this.dimensionGrouping) {
                        throw Errors.create("500", "SAQL supports grouping only by columns that are dimensions.",
                                new Object[0]);
                    }
                    groupByColumn = column.getName();
                }
                // The resolved name (saqlColumnName or the dataset's column name) wins over the
                // alias or name found above, which is used only when resolution gives an empty
                // string.
                String groupByColumnName = this.resolveColumn(groupByExpr);
                groupBy.add(SqlQuoting.quote(Strings.isEmpty(groupByColumnName) ? groupByColumn : groupByColumnName));
            } else if (expression instanceof Literal) {
                // Each literal and call key is labelled 'A', so two such keys share that label.
                if (selectClause) {
                    groupBy.add(((Literal) expression).getText() + " as 'A'");
                } else {
                    groupBy.add("'A'");
                }
            } else if (expression instanceof FunctionCall) {
                String groupByFunction = this.functionSql((FunctionCall) expression, false);

                if (selectClause) {
                    groupBy.add("(" + groupByFunction + ") as 'A'");
                } else {
                    groupBy.add("'A'");
                }
            } else {
                throw Errors.create("500", "SAQL supports grouping only by columns that are dimensions.",
                        new Object[0]);
            }
        }
        return groupBy;
    }


    /**
     * Tests getFunctionType, not getName, against median; any other expression kind gives false.
     */
    public boolean isMedian(FunctionExpression call) {
        boolean success = false;
        if (call instanceof FunctionCall) {
            if (Strings.isEqual(((FunctionCall) call).getFunctionType(), "median")) {
                success = true;
            }
        }
        return success;
    }

    /**
     * True for wildcards and literals, and for expr calls whose every argument is a literal;
     * columns, other calls and other kinds give false.
     */
    public boolean isGroupable(Expression expression) {
        boolean ok = false;

        if (expression instanceof Wildcard) {
            ok = true;
        } else if (expression instanceof FunctionCall) {
            FunctionCall functionCall = (FunctionCall) expression;
            String functionType = functionCall.getFunctionType();
            if (Strings.isEqual(functionType, "expr")) {
                for (Expression expr : functionCall.getArguments()) {
                    if (!(expr instanceof Literal)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } else if (expression instanceof Literal) {
            ok = true;
        }
        return ok;
    }

    /**
     * Argument 0 holds the operator token, arguments 1 and 2 the operands; no spaces are added, so
     * "*" with literals 2 and 3 gives (2*3). Returns false when the left operand renders empty or
     * an exception other than the converter's own is thrown, which is swallowed.
     */
    public boolean appendInfixExpression(StringBuilder stringBuilder, FunctionCall expr, boolean within)
            throws MetadataException {
        String operator = expr.getArguments().get(0).getToken().getValue().toString();
        stringBuilder.append("(");
        boolean res = true;
        try {
            String left = this.operandSql(expr.getArguments().get(1), within);
            if (left.length() != 0) {
                String right = this.operandSql(expr.getArguments().get(2), within);
                stringBuilder.append(left);
                stringBuilder.append(operator);
                stringBuilder.append(right);
                stringBuilder.append(")");
            } else {
                res = false;
            }
        } catch (MetadataException e) {
            throw e;
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Columns are quoted, and when isExpr is true they are first swapped for their usedColumns
     * alias, registering one if needed, which can clear dimensionGrouping. String literals are
     * escaped and double-quoted, NULL literals become null and other literals keep their text;
     * expr calls become infix text, other calls go through functionSql, and any other kind yields
     * an empty string.
     */
    private String operandSql(Expression operand, boolean isExpr) throws MetadataException {
        String sql = "";
        if(operand instanceof ColumnReference){
            String columnName = ((ColumnReference) operand).getName();

            if(isExpr){
                String columnRef = this.getUsedColumns().get(columnName.toLowerCase());

                if (Strings.isEmpty(columnRef)) {
                    columnName = this.registerColumnAlias(((ColumnReference) operand).getName());
                }else{
                    columnName = columnRef;
                }
            }

            sql = SqlQuoting.quote(columnName);

        }else if(operand instanceof Literal){
            Literal literal = (Literal) operand;
            if (literal.getToken().getType() == LiteralType.STRING) {
                sql = this.quoteString(String.valueOf(literal.getToken().getValue()));
            } else if(literal.getToken().getType()==LiteralType.NULL){
                sql = "null";
            } else{
                sql = literal.getText();
            }

        }else if(operand instanceof FunctionCall){
            if (Strings.isEqual(((FunctionCall) operand).getName(), "expr")) {
                StringBuilder expr = new StringBuilder();
                this.appendInfixExpression(expr, (FunctionCall) operand, isExpr);
                sql = expr.toString();
            } else {
                sql = this.functionSql((FunctionExpression) operand, false);
            }
        }

        return sql;
    }

    /**
     * An expr call is flattened from literal texts: the first argument is the operator, placed
     * after the first operand, so arguments +, 1, 2 give 1+2, and any non-literal argument throws.
     * Other supported calls give count() for count(*), a case expression without alias, or the
     * lowercased name around the quoted resolved column.
     */
    private String functionSql(FunctionExpression function, boolean within) throws MetadataException {

        String funcName = function.getName();

        if (Strings.isEqual(funcName, "expr")) {
            StringBuilder expr = new StringBuilder();
            String operator = "";
            for (Expression param : ((FunctionCall) function).getArguments()) {
                if (!(param instanceof Literal)) {
                    throw Errors.create("500", "Expression not supported in GROUP BY",
                            new Object[0]);
                }
                String value = ((Literal) param).getText();
                if (operator != null && operator.length() == 0) {
                    operator = value;
                } else {
                    if (expr.length() == 0) {
                        expr.append(value).append(operator);
                    } else {
                        expr.append(value);
                    }
                }
            }
            return expr.toString();
        }else if (!this.isSupportedFunction(funcName.toLowerCase())) {
            throw Errors.create("500", "Function type is not supported.", new Object[0]);
        }

        if (Strings.isEqual(funcName, "case")) {
            return this.caseExpression((FunctionCall) function, null, within);
        }

        String columnName = ((ColumnReference) ((FunctionCall) function).getArguments().get(0)).getName();
        if (Strings.isEqual(funcName, "count")
                && !Strings.isEqual(columnName, "*")) {
            throw Errors.create("500", "Function type is not supported.", new Object[0]);
        }

        if ((!Strings.isEqual(funcName, "count"))) {
            columnName = this.resolveColumnName(columnName);
        }

        if (Strings.isEqual(funcName, "count")) {
            return funcName.toLowerCase() + "()";
        } else {
            return funcName.toLowerCase() + "(" + SqlQuoting.quote(columnName) + ")";
        }
    }

    /**
     * Maps each comparison operator to its token; is and is not also mark usesNullComparison, and
     * any operator not listed throws.
     */
    private String operatorSymbol(ComparisonOperator op) throws MetadataException {
        String operatorValue;
        switch (op) {
            case EQUAL:
                operatorValue = "==";
                break;
            case NOT_EQUAL:
                operatorValue = "!=";
                break;
            case SMALLER:
                operatorValue = "<";
                break;
            case SMALLER_EQUAL:
                operatorValue = "<=";
                break;
            case BIGGER:
                operatorValue = ">";
                break;
            case BIGGER_EQUAL:
                operatorValue = ">=";
                break;
            case IN:
                operatorValue = "in";
                break;
            case NOT_IN:
                operatorValue = "not in";
                break;
            case IS:
                this.usesNullComparison = true;
                operatorValue = "is";
                break;
            case IS_NOT:
                this.usesNullComparison = true;
                operatorValue = "is not";
                break;
            case LIKE:
                operatorValue = "like";
                break;
            default:
                throw Errors.create("500", "Comparison type not supported.",
                        new Object[0]);
        }

        return operatorValue;
    }

    public boolean isClientMode() {
        return clientMode;
    }

    public void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * Returns an aliased select item: expr calls give an empty string, coalesce and case go to
     * their builders, and other aggregates give name("column") as "alias", with count written as
     * count(). Calling it turns quoteValues on for the rest of the conversion.
     */
    public String selectExpression(FunctionExpression call, String alias, Boolean within)
            throws MetadataException {
        this.quoteValues = true;

        FunctionCall functionCall = (FunctionCall) call;
        String func = call.getName();

        if (Strings.isEqual(func, "expr")) {
            return "";
        }

        if (!this.isSupportedFunction(func.toLowerCase())) {
            throw Errors.create("500", "Function type is not supported.", new Object[0]);
        }

        if (Strings.isEqual(func, "coalesce")) {
            return this.coalesceExpression(functionCall, alias);
        }

        if (Strings.isEqual(func, "case")) {
            String caseStatement = "";
            // Errors from a case expression are swallowed, giving "", unless within is true or the
            // error is the table-alias error.
            try {
                caseStatement = this.caseExpression(functionCall, alias, within);
            } catch (MetadataException ex) {
                if (ex.getMessage().startsWith("Invalid table alias for column")
                        || within) {
                    throw Errors.create("500", ex.getMessage(), new Object[0]);
                }
            }
            return caseStatement;
        }
        Expression expr = functionCall.getArguments().get(0);
        this.hasFunctions = true;

        // A nested case argument sends this call to caseExpression, and any other nested call is
        // rendered in its place; both use this call's display name as alias.
        if (expr instanceof FunctionCall) {
            if (Strings.isEqual(((FunctionCall) expr).getName(), "case")) {
                return this.caseExpression(functionCall, call.getDisplayName(), within);
            } else {
                return this.selectExpression((FunctionCall) expr, call.getDisplayName(), within);
            }
        }

        String columnName = ((ColumnReference) expr).getName();

        if (Strings.isEqual(func, "count") && !Strings.isEqual(columnName, "*")) {
            throw Errors.create("500", "Function type is not supported.", new Object[0]);
        }

        if ((!Strings.isEqual(func, "count"))) {
            columnName = this.resolveColumnName(columnName);
        }

        // count(*) adds nothing to aggregateColumns; each other aggregate adds its resolved
        // column, repeats included.
        if(!Strings.isEqual("*",columnName)){
            this.aggregateColumns.add(SqlQuoting.quote(columnName));
        }

        if (Strings.isEqual(func, "count")) {
            return func.toLowerCase() + "() as " + SqlQuoting.quote(alias);
        }
        if(!Strings.isEqual(columnName,alias)){
            return func.toLowerCase() + "(" + SqlQuoting.quote(columnName) +
                    ") as " + SqlQuoting.quote(alias);
        }else{
            return func.toLowerCase() + "(" + SqlQuoting.quote(columnName) + ") as " + SqlQuoting.quote(columnName);
        }

    }


    private String resolveColumn(ColumnReference groupByExpr) throws MetadataException {
        return resolveColumnName(groupByExpr.getName());
    }

    /**
     * Names the dataset does not have come back unchanged; known columns take their saqlColumnName
     * property, falling back to the dataset's name for the original reference.
     */
    private String resolveColumnName(String columnName) throws MetadataException {
        String newColumnName = columnName;

        if(this.dataset.hasColumn(newColumnName)){
            ColumnMetadata column = this.dataset.getColumn(newColumnName);
            newColumnName = column.getProperty("other:saqlColumnName");
            if (Strings.isEmpty(newColumnName)) {
                newColumnName = this.dataset.getColumnName(columnName);
            }
        }

        return newColumnName;
    }

    /**
     * Simple form is a column, then literal pairs, the last literal being else: Status, "A", 1,
     * "B", 2, 0 gives (case 'Status' when "A" then 1 when "B" then 2 else 0 end). A null argument
     * switches to searched form, where conditions go through appendExpression and the value at the
     * last position is else unless there are exactly three arguments: null, c, 1, 0 gives (case
     * when c then 1 else 0 end). An alias adds as plus the quoted alias.
     */
    private String caseExpression(FunctionCall call, String alias, boolean within) throws MetadataException {
        this.usesCase = true;
        boolean searchedForm = false;
        String lastClause = "";

        StringBuilder operation = new StringBuilder();

        ExpressionList exprs = call.getArguments();
        for (int i = 0; i < exprs.size(); i++) {
            Expression expr = exprs.get(i);

            if (expr == null) {
                searchedForm = true;
                continue;

            } else if (!searchedForm) {
                // In simple form only columns and literals contribute; other argument kinds are
                // skipped.
                if (expr instanceof ColumnReference) {
                    ColumnReference column = (ColumnReference) expr;
                    String columnName = this.resolveColumn(column);
                    operation.append("(case ").append("'").append(columnName).append("'");

                } else if (expr instanceof Literal) {
                    Literal literal = (Literal) expr;
                    if ((i == exprs.size() - 1)) {
                        operation.append(" else ").append(this.operandSql(literal,false));

                    } else if (Strings.isEmpty(lastClause)) {
                        operation.append(" when ").append(this.operandSql(literal,false));
                        lastClause = "when";

                    } else if (Strings.isEqual(lastClause, "when")) {
                        operation.append(" then ").append(this.operandSql(literal,false));
                        lastClause = "then";

                    } else if (Strings.isEqual(lastClause, "then")) {
                        operation.append(" when ").append(this.operandSql(literal,false));
                        lastClause = "when";
                    }
                }
            } else {
                if (expr instanceof Condition) {
                    Condition condition = (Condition) expr;
                    StringBuilder conditionStatement = new StringBuilder();

                    // within relaxes the table-alias check in conditions too.
                    this.appendExpression(condition, conditionStatement, false, within);
                    if (operation.length() == 0) {
                        operation.append("(case when ").append(conditionStatement.toString());
                    } else {
                        operation.append(" when ").append(conditionStatement);
                    }

                } else if (expr instanceof Literal) {
                    Literal literal = (Literal) expr;
                    // The exactly-three-arguments test keeps null, condition, value from turning
                    // its only value into else.
                    if ((i >= exprs.size() - 1) && (exprs.size() != 3)) {
                        operation.append(" else ").append(this.operandSql(literal,false));
                    } else {
                        operation.append(" then ").append(this.operandSql(literal,false));
                    }

                } else if (expr instanceof FunctionCall) {
                    FunctionCall functionCall = (FunctionCall) expr;
                    String res = this.functionSql(functionCall, false);
                    if ((i >= exprs.size() - 1) && (exprs.size() != 3)) {
                        operation.append(" else ").append(res);
                    } else {
                        operation.append(" then ").append(res);
                    }

                }else if (expr instanceof ColumnReference) {
                    ColumnReference column = (ColumnReference) expr;
                    String columnName = this.resolveColumn(column);
                    if ((i >= exprs.size() - 1) && (exprs.size() != 3)) {
                        operation.append(" else ").append("'").append(columnName).append("'");
                    } else {
                        operation.append(" then ").append("'").append(columnName).append("'");
                    }

                }
            }
        }

        if (operation.length() > 0) {
            if (Strings.isEmpty(alias)) {
                operation.append(" end)");

            } else {
                operation.append(" end) as ").append(SqlQuoting.quote(alias));
            }
        }

        return operation.toString();
    }

    /**
     * Joins the arguments in order inside coalesce(...) as quoted alias: columns resolved and
     * wrapped in single quotes, calls through functionSql and literals through operandSql, so
     * column Region then "none" gives coalesce('Region', "none"). Other kinds are skipped, and if
     * nothing was written the result is an empty string.
     */
    private String coalesceExpression(FunctionCall call, String alias) throws MetadataException {
        this.usesCoalesce = true;

        StringBuilder operation = new StringBuilder();
        ExpressionList exprs = call.getArguments();

        for (Expression expr : exprs) {
            if (expr instanceof ColumnReference) {
                ColumnReference column = (ColumnReference) expr;
                String columnName = this.resolveColumn(column);
                if (operation.length() == 0) {
                    operation.append("coalesce(").append("'").append(columnName).append("'");

                } else {
                    operation.append(", '").append(columnName).append("'");
                }
            } else if (expr instanceof FunctionCall) {
                FunctionCall function = (FunctionCall) expr;
                String res = this.functionSql(function, false);
                if (operation.length() == 0) {
                    operation.append("coalesce(").append(res);
                } else {
                    operation.append(", ").append(res);
                }

            } else if (expr instanceof Literal) {

                Literal literal = (Literal) expr;
                if (operation.length() == 0) {
                    operation.append("coalesce(").append(this.operandSql(literal,false));
                } else {
                    operation.append(", ").append(this.operandSql(literal,false));
                }
            }
        }

        if (operation.length() > 0) {
            operation.append(") as ").append(SqlQuoting.quote(alias));
        }

        return operation.toString();
    }

    /**
     * Accepts nine names: count, max, min, sum, avg, coalesce, case, median and expr; every caller
     * here lowercases the name before asking.
     */
    private boolean isSupportedFunction(String funcType) {
        boolean isSupported = false;

        if (Strings.isEqual(funcType, "count")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "max")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "min")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "sum")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "avg")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "coalesce")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "case")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "median")) {
            isSupported = true;
        }

        if (Strings.isEqual(funcType, "expr")) {
            isSupported = true;
        }

        return isSupported;
    }

    public boolean isCoalesceUsed() {
        return usesCoalesce;
    }

    public boolean isCaseUsed() {
        return usesCase;
    }

    public boolean isFunctionUsed(){
        return hasFunctions;
    }

    /**
     * Consulted only by buildGroupBy in inner builds with nullsClientSide, where true lets any key
     * past the isGroupable test.
     */
    private boolean skipNullCheck;

    public void setSkipNullCheck(boolean skipNullCheck) {
        this.skipNullCheck = skipNullCheck;
    }
}
