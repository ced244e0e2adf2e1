/*
 * Part of the stand-in for the Tableau CRM service (see StandIn): it evaluates the SAQL that the
 * driver sends on the stand-in's in-memory rows. Not the service's query engine.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

class Saql {
    interface Expr {
        Object eval(Map<String, Object> row, List<Map<String, Object>> group);
    }

    /** A string literal is held as " + its text, a quoted field name as ' + its name. */
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    Saql(String text) {
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            int start = i++;
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder().append(c);
                for (; i < text.length() && text.charAt(i) != c; i++) {
                    value.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                }
                if (i++ >= text.length()) {
                    throw new IllegalArgumentException("Unterminated quote at " + start);
                }
                tokens.add(value.toString());
                continue;
            }
            if (Character.isLetterOrDigit(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
            } else if (i < text.length() && Arrays.asList("==", "!=", "<=", ">=", "&&", "||").contains(text.substring(start, i + 1))) {
                i++;
            }
            tokens.add(text.substring(start, i));
        }
    }

    /** Runs the statements; load gives a dataset's rows by "id/version". */
    List<Map<String, Object>> run(Function<String, List<Map<String, Object>>> load) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<List<Map<String, Object>>> groups = null;
        while (pos < tokens.size()) {
            next();
            expect("=");
            String operation = next();
            if (operation.equals("load")) {
                rows = load.apply(next().substring(1));
            } else {
                next();
                if (operation.equals("limit")) {
                    rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(next())));
                } else if (operation.equals("foreach")) {
                    expect("generate");
                    Map<String, Expr> items = new LinkedHashMap<>();
                    do {
                        Expr expr = or();
                        expect("as");
                        items.put(next().substring(1), expr);
                    } while (accept(","));
                    List<Map<String, Object>> generated = new ArrayList<>();
                    for (List<Map<String, Object>> group : groups != null ? groups : rows.stream().map(List::of).toList()) {
                        Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        items.forEach((name, expr) -> row.put(name, expr.eval(group.isEmpty() ? Map.of() : group.get(0), group)));
                        generated.add(row);
                    }
                    rows = generated;
                    groups = null;
                } else {
                    expect("by");
                    if (operation.equals("filter")) {
                        Expr condition = or();
                        rows = rows.stream().filter(row -> Boolean.TRUE.equals(condition.eval(row, List.of(row)))).toList();
                    } else if (operation.equals("group")) {
                        List<Expr> keys = accept("all") ? List.of() : list(this::field);
                        Map<List<Object>, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
                        for (Map<String, Object> row : rows) {
                            grouped.computeIfAbsent(keys.stream().map(key -> key.eval(row, null)).toList(), k -> new ArrayList<>()).add(row);
                        }
                        groups = keys.isEmpty() && rows.isEmpty() ? List.of(List.of()) : new ArrayList<>(grouped.values());
                    } else if (operation.equals("order")) {
                        Comparator<Map<String, Object>> order = list(() -> {
                            Expr key = field();
                            boolean descending = accept("desc");
                            accept("asc");
                            Comparator<Map<String, Object>> by = (a, b) -> compare(key.eval(a, null), key.eval(b, null));
                            return descending ? by.reversed() : by;
                        }).stream().reduce(Comparator::thenComparing).orElseThrow();
                        rows = rows.stream().sorted(order).toList();
                    } else {
                        // Only the load, filter, group, foreach, order and limit statements are
                        // read here, and any other fails. SAQL also has statements such as cogroup
                        // and union.
                        throw new IllegalArgumentException("Unknown statement " + operation);
                    }
                }
            }
            expect(";");
        }
        return rows;
    }

    private interface Item<T> {
        T read();
    }

    /** One item, or several in parentheses. */
    private <T> List<T> list(Item<T> item) {
        List<T> items = new ArrayList<>();
        boolean several = accept("(");
        do {
            items.add(item.read());
        } while (several && accept(","));
        if (several) {
            expect(")");
        }
        return items;
    }

    private Expr field() {
        String name = next();
        if (!name.startsWith("'")) {
            throw new IllegalArgumentException("Expected a field name at " + name);
        }
        return (row, group) -> value(row, name.substring(1));
    }

    private static Object value(Map<String, Object> row, String name) {
        if (!row.isEmpty() && !row.containsKey(name)) {
            throw new IllegalArgumentException("Unknown field " + name);
        }
        return row.get(name);
    }

    private Expr or() {
        Expr left = and();
        while (accept("||")) {
            Expr a = left, b = and();
            left = (row, group) -> Boolean.TRUE.equals(a.eval(row, group)) || Boolean.TRUE.equals(b.eval(row, group));
        }
        return left;
    }

    private Expr and() {
        Expr left = comparison();
        while (accept("&&")) {
            Expr a = left, b = comparison();
            left = (row, group) -> Boolean.TRUE.equals(a.eval(row, group)) && Boolean.TRUE.equals(b.eval(row, group));
        }
        return left;
    }

    private Expr comparison() {
        Expr left = arithmetic();
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return (row, group) -> (left.eval(row, group) == null) != not;
        }
        boolean not = accept("not");
        if (accept("in")) {
            expect("[");
            List<Expr> values = new ArrayList<>();
            do {
                values.add(arithmetic());
            } while (accept(","));
            expect("]");
            return (row, group) -> {
                Object value = left.eval(row, group);
                return value != null && values.stream().anyMatch(v -> compare(value, v.eval(row, group)) == 0) != not;
            };
        }
        List<String> operators = List.of("==", "!=", "<", "<=", ">", ">=");
        int operator = operators.indexOf(peek());
        if (not || operator < 0) {
            if (not) {
                throw new IllegalArgumentException("Expected in after not");
            }
            return left;
        }
        pos++;
        Expr right = arithmetic();
        return (row, group) -> {
            Object a = left.eval(row, group), b = right.eval(row, group);
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            return new boolean[] {c == 0, c != 0, c < 0, c <= 0, c > 0, c >= 0}[operator];
        };
    }

    private Expr arithmetic() {
        Expr left = term();
        while (peek().equals("+") || peek().equals("-")) {
            left = operate(left, next(), term());
        }
        return left;
    }

    private Expr term() {
        Expr left = primary();
        while (peek().equals("*") || peek().equals("/")) {
            left = operate(left, next(), primary());
        }
        return left;
    }

    private static Expr operate(Expr left, String operator, Expr right) {
        return (row, group) -> {
            Object a = left.eval(row, group), b = right.eval(row, group);
            if (!(a instanceof Double) || !(b instanceof Double)) {
                return null;
            }
            double x = (Double) a, y = (Double) b;
            return switch (operator) {
                case "+" -> x + y;
                case "-" -> x - y;
                case "*" -> x * y;
                default -> x / y;
            };
        };
    }

    private Expr primary() {
        String token = next();
        if (token.startsWith("\"")) {
            return (row, group) -> token.substring(1);
        }
        if (token.startsWith("'")) {
            // after a group, a field outside an aggregate must hold one value across it, as a key does
            return (row, group) -> {
                Object value = value(row, token.substring(1));
                if (group != null && group.stream().anyMatch(other -> !Objects.equals(value(other, token.substring(1)), value))) {
                    throw new IllegalArgumentException("Field " + token.substring(1) + " is not grouped");
                }
                return value;
            };
        }
        if (token.equals("-") || Character.isDigit(token.charAt(0))) {
            double number = Double.parseDouble(token.equals("-") ? "-" + next() : token);
            return (row, group) -> number;
        }
        if (token.equals("(")) {
            Expr inner = or();
            expect(")");
            return inner;
        }
        if (token.equals("null")) {
            return (row, group) -> null;
        }
        if (token.equals("case")) {
            return caseExpression();
        }
        if (!accept("(")) {
            // a name that a foreach generated, as HAVING refers to it
            return (row, group) -> value(row, token);
        }
        List<Expr> arguments = new ArrayList<>();
        if (!accept(")")) {
            do {
                arguments.add(or());
            } while (accept(","));
            expect(")");
        }
        String function = token.toLowerCase();
        return switch (function) {
            case "count" -> (row, group) -> (double) group.size();
            case "coalesce" -> (row, group) -> arguments.stream().map(a -> a.eval(row, group)).filter(v -> v != null).findFirst().orElse(null);
            case "starts_with" -> (row, group) -> {
                Object value = arguments.get(0).eval(row, group);
                return value != null && value.toString().startsWith(String.valueOf(arguments.get(1).eval(row, group)));
            };
            case "sum", "avg", "min", "max", "median" -> (row, group) -> {
                List<Object> values = group.stream().map(r -> arguments.get(0).eval(r, List.of(r))).filter(v -> v != null)
                        .sorted(Saql::compare).toList();
                if (values.isEmpty()) {
                    return null;
                }
                double sum = values.stream().mapToDouble(v -> (Double) v).sum();
                int n = values.size();
                return switch (function) {
                    case "sum" -> sum;
                    case "avg" -> sum / n;
                    case "min" -> values.get(0);
                    case "max" -> values.get(n - 1);
                    default -> ((Double) values.get((n - 1) / 2) + (Double) values.get(n / 2)) / 2;
                };
            };
            // Only count, coalesce, starts_with and the five aggregates are known here, and any
            // other name fails as an unknown function. SAQL also has functions such as upper,
            // lower and len.
            default -> throw new IllegalArgumentException("Unknown function " + token);
        };
    }

    /** case x when v then r ... else e end, or case when c then r ... else e end. */
    private Expr caseExpression() {
        Expr subject = peek().equals("when") ? null : arithmetic();
        List<Expr[]> branches = new ArrayList<>();
        while (accept("when")) {
            Expr when = or();
            expect("then");
            branches.add(new Expr[] {when, or()});
        }
        Expr otherwise = accept("else") ? or() : (row, group) -> null;
        expect("end");
        return (row, group) -> {
            Object value = subject == null ? null : subject.eval(row, group);
            for (Expr[] branch : branches) {
                Object when = branch[0].eval(row, group);
                if (subject == null ? Boolean.TRUE.equals(when) : value != null && when != null && compare(value, when) == 0) {
                    return branch[1].eval(row, group);
                }
            }
            return otherwise.eval(row, group);
        };
    }

    /** Nulls first, numbers by value, anything else by its text. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Double && b instanceof Double) {
            return Double.compare((Double) a, (Double) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if (peek().equals(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected " + token + " but found " + (pos < tokens.size() ? peek() : "the end"));
        }
    }
}
