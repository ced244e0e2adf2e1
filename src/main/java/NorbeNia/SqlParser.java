/*
 * Turns one SQL text into a Statement in two passes. The constructor splits the whole text into
 * tokens and records where each one starts and ends. Then recursive-descent methods read those
 * tokens through a single cursor, pos. statement picks the kind of statement from its first
 * keyword. Conditions go down through condition, conjunction and predicate, and values through
 * expression, term and factor, so each level binds tighter than the one above it. Every syntax
 * error is a MetadataException with code 400 that names what was expected, what was found and a
 * 1-based position. Each parser instance reads its text once, inside parse.
 */
package NorbeNia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the SQL the driver accepts into the parsed statement classes: SELECT, EXEC, INSERT, UPDATE
 * and DELETE.
 */
public class SqlParser {
    /**
     * Words that atName refuses as names, compared upper-cased. Because of this a bare alias stops
     * at a clause keyword: in SELECT a b FROM t the b is an alias, but in SELECT a FROM t the FROM
     * is not taken as one. Words outside the set, such as INTO or EXEC, can still be table or
     * column names.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE",
            "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "AS", "ASC",
            "DESC", "CASE", "WHEN", "THEN", "ELSE", "END", "VALUES", "SET"));

    private final String sql;
    /**
     * Kept index-aligned with starts and ends: token k covers sql from starts[k] up to, but not
     * including, ends[k]. text and error rely on this pairing.
     */
    private final List<String> tokens = new ArrayList<String>();
    private final List<Integer> starts = new ArrayList<Integer>();
    private final List<Integer> ends = new ArrayList<Integer>();
    /**
     * Index of the next unread token. Every reading method advances it, and some move it back to
     * retry a read or to point an error at an earlier token.
     */
    private int pos = 0;

    public static Statement parse(String sql) throws MetadataException {
        SqlParser parser = new SqlParser(sql);
        Statement statement = parser.statement();
        // The trailing semicolon is optional, but any token after it, such as a second statement,
        // is an error.
        parser.accept(";");
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("the end of the statement");
        }
        return statement;
    }

    private SqlParser(String sql) throws MetadataException {
        this.sql = sql;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int start = i++;
            // Whitespace only separates tokens and is never kept.
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '\'') {
                // '' inside a string stands for one quote
                while (i < sql.length() && (sql.charAt(i) != '\'' || sql.startsWith("''", i))) {
                    i += sql.startsWith("''", i) ? 2 : 1;
                }
                // The post-increment steps past the closing quote. Reaching the end first means
                // the quote was never closed, and the error gives the 1-based position of the
                // opening quote.
                if (i++ >= sql.length()) {
                    throw Errors.create("400", "Syntax error: the string at position {0} has no closing quote.",
                            String.valueOf(start + 1));
                }
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                // A run of letters, digits and underscores is one token. A dot joins the run only
                // when the run began with a digit, so 20.5 stays one token while t.Region splits
                // into t, the dot, and Region.
                while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'
                        || (Character.isDigit(c) && sql.charAt(i) == '.'))) {
                    i++;
                }
            } else if ("<>!".indexOf(c) >= 0 && i < sql.length() && "=>".indexOf(sql.charAt(i)) >= 0) {
                i++;
            }
            // Example: Amount>=5 gives Amount at 0 to 6, >= at 6 to 8 and 5 at 8 to 9. A string
            // token keeps its quotes here.
            tokens.add(sql.substring(start, i));
            starts.add(start);
            ends.add(i);
        }
    }

    private Statement statement() throws MetadataException {
        if (accept("SELECT")) {
            return query();
        }
        if (accept("EXEC") || accept("EXECUTE")) {
            ExecStatement exec = new ExecStatement(name());
            // Without this check, EXEC with no parameters would fail. This lets it end at the end
            // of the input or at the semicolon that parse accepts.
            if (pos < tokens.size() && !peek().equals(";")) {
                do {
                    String parameter = name();
                    expect("=");
                    // EXEC parameter values, like INSERT and UPDATE values, must be literals.
                    // value gives a string's unquoted text, a number's text, or null for NULL.
                    exec.getParameters().put(parameter, value(literal()));
                } while (accept(","));
            }
            return exec;
        }
        if (accept("INSERT")) {
            expect("INTO");
            InsertStatement insert = new InsertStatement(name());
            expect("(");
            do {
                insert.getColumns().add(name());
            } while (accept(","));
            expect(")");
            expect("VALUES");
            // Each parenthesised group becomes one row, and the rows are kept in the order
            // written.
            do {
                expect("(");
                List<String> row = new ArrayList<String>();
                do {
                    row.add(value(literal()));
                } while (accept(","));
                expect(")");
                insert.getRows().add(row);
            } while (accept(","));
            return insert;
        }
        if (accept("UPDATE")) {
            UpdateStatement update = new UpdateStatement(name());
            expect("SET");
            do {
                String column = name();
                expect("=");
                update.getValues().put(column, value(literal()));
            } while (accept(","));
            // where stays null when there is no WHERE clause, and DELETE below does the same.
            update.where = accept("WHERE") ? condition() : null;
            return update;
        }
        if (accept("DELETE")) {
            expect("FROM");
            DeleteStatement delete = new DeleteStatement(name());
            delete.where = accept("WHERE") ? condition() : null;
            return delete;
        }
        throw error("SELECT, EXEC, INSERT, UPDATE or DELETE");
    }

    private Query query() throws MetadataException {
        List<FunctionExpression> items = new ArrayList<FunctionExpression>();
        // A * must stand alone, so in SELECT *, a the comma is met where FROM is expected.
        if (accept("*")) {
            items.add(new Wildcard());
        } else {
            do {
                int start = pos;
                Expression item = expression();
                // Only columns and function calls are allowed as select items. Moving pos back to
                // start makes the error point at the item's first token rather than at the token
                // after it.
                if (!(item instanceof FunctionExpression)) {
                    pos = start;
                    throw error("a column or a function");
                }
                // An alias follows either AS or any non-reserved name written directly, so SELECT
                // Region r gives Region the alias r.
                if (accept("AS") || atName()) {
                    ((FunctionExpression) item).alias = name();
                }
                items.add((FunctionExpression) item);
            } while (accept(","));
        }
        expect("FROM");
        String table = name();
        // The table takes an alias the same way; with none, TableAlias.getAlias falls back to the
        // table name.
        Query query = new Query(new TableAlias(table, accept("AS") || atName() ? name() : null));
        query.selectItems.addAll(items);
        // Clauses are read only in this order. A clause written out of order is left unread, and
        // parse then rejects it because the statement has not ended.
        if (accept("WHERE")) {
            query.where = condition();
        }
        if (accept("GROUP")) {
            expect("BY");
            do {
                query.groupBy.add(expression());
            } while (accept(","));
        }
        if (accept("HAVING")) {
            query.having = condition();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                Expression expression = expression();
                // DESC is tested before ASC, so writing neither gives ascending order.
                query.orderBy.add(new OrderItem(expression, accept("DESC") ? SortDirection.Desc : SortDirection.Asc));
                accept("ASC");
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            // LIMIT takes digits only, so a sign or a fraction is an error.
            if (!peek().matches("\\d+")) {
                throw error("a number");
            }
            query.limit = Integer.parseInt(tokens.get(pos++));
        }
        return query;
    }

    private Expression condition() throws MetadataException {
        // OR is read here and AND one level down in conjunction, so AND binds tighter: a = 1 OR b
        // = 2 AND c = 3 becomes Or(a = 1, And(b = 2, c = 3)). Repeated operators group from the
        // left.
        Expression left = conjunction();
        while (accept("OR")) {
            left = new LogicalExpression(LogicalOperator.Or, left, conjunction());
        }
        return left;
    }

    private Expression conjunction() throws MetadataException {
        Expression left = predicate();
        while (accept("AND")) {
            left = new LogicalExpression(LogicalOperator.And, left, predicate());
        }
        return left;
    }

    private Expression predicate() throws MetadataException {
        if (peek().equals("(")) {
            // a parenthesised condition, else a parenthesised operand such as (a + b) > c
            int mark = pos++;
            try {
                Expression condition = condition();
                if (accept(")")) {
                    return condition;
                }
            } catch (MetadataException ex) {
                // read again as an operand
            }
            // Reaching here means the text after the parenthesis was not a condition closed by ).
            // For (a + b) > c, condition reads a + b and then fails at ). Moving pos back to the
            // parenthesis lets factor read (a + b) as an operand.
            pos = mark;
        }
        Expression left = expression();
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return new Comparison(not ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, left, nullLiteral());
        }
        // NOT is taken only before IN, so NOT LIKE or NOT = fails with expected IN.
        boolean not = accept("NOT");
        if (accept("IN")) {
            expect("(");
            ExpressionList values = new ExpressionList();
            do {
                // IN lists hold literals only, not columns or expressions.
                values.add(literal());
            } while (accept(","));
            expect(")");
            return new Comparison(not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, left, new ValueLiteral(values));
        }
        if (not) {
            throw error("IN");
        }
        if (accept("LIKE")) {
            return new Comparison(ComparisonOperator.LIKE, left, literal());
        }
        // The two arrays are parallel: the symbol's index picks its operator, so both != and <>
        // give NOT_EQUAL.
        String[] symbols = {"=", "!=", "<>", "<", "<=", ">", ">="};
        ComparisonOperator[] operators = {ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL,
                ComparisonOperator.NOT_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.SMALLER_EQUAL,
                ComparisonOperator.BIGGER, ComparisonOperator.BIGGER_EQUAL};
        int operator = Arrays.asList(symbols).indexOf(peek());
        if (operator < 0) {
            throw error("a comparison");
        }
        pos++;
        // The right side is a full arithmetic expression, so a < b + 1 compares a with b + 1.
        return new Comparison(operators[operator], left, expression());
    }

    /**
     * a + b and the other operators become a call named expr: [operator, a, b].
     */
    private Expression expression() throws MetadataException {
        // start stays fixed across the loop, so each new call's text runs from the first operand
        // to the last token read and covers the whole chain.
        int start = pos;
        Expression left = term();
        // Because the loop wraps left each time, + and - group from the left: a - b - c becomes
        // expr[-, expr[-, a, b], c].
        while (peek().equals("+") || peek().equals("-")) {
            left = arithmetic(start, left, false);
        }
        return left;
    }

    private Expression term() throws MetadataException {
        int start = pos;
        Expression left = factor();
        // * and / are read at this lower level, so they bind tighter: a + b * 2 becomes expr[+, a,
        // expr[*, b, 2]].
        while (peek().equals("*") || peek().equals("/")) {
            left = arithmetic(start, left, true);
        }
        return left;
    }

    private Expression arithmetic(int start, Expression left, boolean factor) throws MetadataException {
        // Consumes the operator. The right operand is read one level down, factor under term and
        // term under expression, so the caller's loop keeps the left-to-right grouping.
        String operator = tokens.get(pos++);
        ExpressionList arguments = new ExpressionList();
        // The operator itself travels as an OPERATOR literal.
        arguments.add(new Literal(new Token(LiteralType.OPERATOR, operator), operator));
        arguments.add(left);
        arguments.add(factor ? factor() : term());
        return new FunctionCall("expr", arguments, text(start));
    }

    private Expression factor() throws MetadataException {
        int start = pos;
        String token = peek();
        // A leading - starts a negative number, not a minus applied to any operand. A - that
        // follows an operand is taken as subtraction by expression before factor is reached.
        if (token.startsWith("'") || token.matches("-|\\d.*") || token.equalsIgnoreCase("NULL")) {
            return literal();
        }
        if (accept("(")) {
            Expression expression = expression();
            expect(")");
            return expression;
        }
        if (accept("CASE")) {
            // CASE x WHEN v THEN r ... gives [x, v, r, ..., else]; CASE WHEN c THEN r ... gives
            // [null, c, r, ..., else]; a missing ELSE is NULL
            ExpressionList arguments = new ExpressionList();
            // A null first argument marks the form without an operand. The loop below checks for
            // it to decide whether each WHEN is read as a condition.
            arguments.add(peek().equalsIgnoreCase("WHEN") ? null : expression());
            expect("WHEN");
            do {
                arguments.add(arguments.get(0) == null ? condition() : expression());
                expect("THEN");
                arguments.add(expression());
            } while (accept("WHEN"));
            // The list always has an even length: the operand slot, two entries per WHEN, and the
            // ELSE value.
            arguments.add(accept("ELSE") ? expression() : nullLiteral());
            expect("END");
            return new FunctionCall("case", arguments, text(start));
        }
        String name = name();
        if (accept("(")) {
            ExpressionList arguments = new ExpressionList();
            // A call such as COUNT(*) gets a single * column as its argument, and empty
            // parentheses give no arguments.
            if (accept("*")) {
                arguments.add(new ColumnReference("*", null, "*"));
            } else if (!peek().equals(")")) {
                do {
                    arguments.add(expression());
                } while (accept(","));
            }
            expect(")");
            return new FunctionCall(name, arguments, text(start));
        }
        // A name followed by a dot is a table qualifier: t.Region becomes column Region with table
        // t, and that TableAlias has no alias of its own.
        if (accept(".")) {
            return new ColumnReference(name(), new TableAlias(name, null), text(start));
        }
        return new ColumnReference(name, null, text(start));
    }

    private Literal literal() throws MetadataException {
        int start = pos;
        String token = peek();
        if (token.startsWith("'")) {
            pos++;
            // The Token holds the text without its outer quotes and with each '' collapsed, so
            // 'It''s' gives It's. The Literal also keeps the token as written.
            return new Literal(new Token(LiteralType.STRING, token.substring(1, token.length() - 1).replace("''", "'")), token);
        }
        if (accept("NULL")) {
            return nullLiteral();
        }
        // An optional leading minus comes first. The pattern then needs digits with an optional
        // fraction, so 5. is accepted but 1.2.3 and 10abc are not.
        accept("-");
        if (!peek().matches("\\d+(\\.\\d*)?")) {
            // Moving pos back undoes the minus, so the error points at the start of the value.
            pos = start;
            throw error("a value");
        }
        pos++;
        // text covers the minus and the digits, including any spaces between them, and the spaces
        // are removed: - 5 gives -5.
        return new Literal(new Token(LiteralType.NUMBER, text(start).replace(" ", "")), text(start));
    }

    private static Literal nullLiteral() {
        return new Literal(new Token(LiteralType.NULL, null), "NULL");
    }

    /**
     * Handles every kind literal returns: a string's unquoted text, a number's text, or null for
     * NULL.
     */
    private static String value(Literal literal) {
        return (String) literal.getToken().getValue();
    }

    private String name() throws MetadataException {
        if (!atName()) {
            throw error("a name");
        }
        return tokens.get(pos++);
    }

    private boolean atName() {
        String token = peek();
        // A name starts with a letter or an underscore and is not reserved in any letter case.
        // Past the end, peek gives the empty string, which is never a name.
        return !token.isEmpty() && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')
                && !RESERVED.contains(token.toUpperCase());
    }

    private String peek() {
        // Returning the empty string past the end lets callers compare without bounds checks. No
        // token is ever empty, so it matches nothing real.
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        // The comparison ignores case, so keywords match whether written as select, Select or
        // SELECT.
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws MetadataException {
        if (!accept(word)) {
            throw error(word);
        }
    }

    private String text(int start) {
        // Requires that at least one token was read since start. The result is the original text
        // with its spacing, so a  +  b stays as written.
        return sql.substring(starts.get(start), ends.get(pos - 1));
    }

    private MetadataException error(String expected) {
        String found = pos < tokens.size() ? tokens.get(pos) : "the end of the statement";
        // Positions are 1-based. In SELECT Region, FROM Sales the error is at FROM, which sits at
        // offset 15 and is reported as 16. At the end of input the position is the text length
        // plus one.
        int at = pos < tokens.size() ? starts.get(pos) : sql.length();
        return Errors.create("400", "Syntax error: expected {0} but found \"{1}\" at position {2}.", expected, found,
                String.valueOf(at + 1));
    }
}
