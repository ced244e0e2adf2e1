/*
 * Parses a script's XML, records its declared columns and checks the caller's inputs, then walks
 * the other elements depth first, calling operations by reflection and gathering the rows they
 * push. Named items live in a per-run map, with the caller's input under _input, so later elements
 * can reach earlier call results. The column layout is fixed once, either by the declarations or
 * by the first push.
 */
package NorbeNia;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs one of the catalog's scripts: rsb:info declares the columns and checks the inputs, then
 * rsb:set, rsb:call, rsb:push and rsb:script run in order. The operations are the static methods
 * of Operations that bear their names.
 */
public class ScriptRunner {
    private final BaseConnection connection;
    private final String method;
    /**
     * Each rsb:call with an out attribute overwrites its entry with the row being processed, so
     * after the loop the name refers to the last row.
     */
    private final Map<String, Map<String, Object>> items = new HashMap<String, Map<String, Object>>();
    private final ResultTable result = new ResultTable();
    /**
     * Set once columns exist, so later pushes add only rows.
     */
    private boolean hasColumns;

    private ScriptRunner(BaseConnection connection, String method) {
        this.connection = connection;
        this.method = method;
    }

    /**
     * input is changed in place: defaults and rsb:set on _input write into it, and the caller sees
     * those changes.
     */
    public static ResultTable run(BaseConnection connection, String scriptName, String method, Map<String, Object> input)
            throws SQLException {
        Element script;
        try {
            // not namespace-aware: the scripts use prefixes they never bind, such as xs: and other:
            script = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(connection.getScripts().getScript(scriptName))))
                    .getDocumentElement();
        } catch (Exception ex) {
            // Any failure reading or parsing the script is wrapped, so callers handle only
            // SQLException.
            throw new SQLException("The script " + scriptName + " cannot be read: " + ex.getMessage(), ex);
        }
        ScriptRunner runner = new ScriptRunner(connection, method);
        runner.items.put("_input", input);
        // Every declaration is checked before any operation runs, so a missing or invalid input
        // fails before anything is called.
        for (Element info : children(script, "rsb:info")) {
            runner.declare(info, input);
        }
        // The root is walked with the input as the current item; the rsb:info elements reach the
        // default case there and are skipped.
        runner.run(script, input);
        return runner.result;
    }

    private void declare(Element info, Map<String, Object> input) throws SQLException {
        for (Element element : children(info, null)) {
            String name = element.getAttribute("name");
            // Both attr and output declare a column; only xs:type "boolean" gives BOOLEAN, and
            // anything else gives VARCHAR.
            if (element.getTagName().equals("attr") || element.getTagName().equals("output")) {
                // a trailing # is not part of the column's name
                result.addColumn(name.replaceAll("#$", ""),
                        Strings.isEqual(element.getAttribute("xs:type"), "boolean") ? Types.BOOLEAN : Types.VARCHAR);
                hasColumns = true;
            } else if (element.getTagName().equals("input") && !name.equals("*")) {
                String value = text(input.get(name));
                // The lowercase default is preferred, and Default is read only when it is absent;
                // a missing attribute yields an empty string, which means no fallback.
                String fallback = element.hasAttribute("default") ? element.getAttribute("default") : element.getAttribute("Default");
                if (Strings.isEmpty(value) && !fallback.isEmpty()) {
                    // The fallback is written back into input, so later steps and operations see
                    // it.
                    input.put(name, value = fallback);
                }
                // The required check runs after the default, so a required input with a default
                // passes.
                if (Strings.isEmpty(value) && Strings.toBoolean(element.getAttribute("required"), false)) {
                    throw Errors.create("400", "The input {0} is required.", name);
                }
                String values = element.getAttribute("values");
                // A final copy is needed for the lambda, because value may have been reassigned
                // above.
                String given = value;
                if (!Strings.isEmpty(value) && !values.isEmpty()
                        && Arrays.stream(values.split(",")).noneMatch(allowed -> Strings.isEqual(allowed.trim(), given))) {
                    throw Errors.create("400", "The input {0} must be one of {1}.", name, values);
                }
            }
        }
    }

    /**
     * Elements run in document order against current, which is the row from the enclosing call or
     * the input at the top.
     */
    private void run(Element parent, Map<String, Object> current) throws SQLException {
        for (Element element : children(parent, null)) {
            String op = element.getAttribute("op");
            switch (element.getTagName()) {
                case "rsb:set":
                    String attr = element.getAttribute("attr");
                    // An _input. prefix always writes into the caller's input whatever the current
                    // item is; any other attr writes into the current item.
                    if (attr.startsWith("_input.")) {
                        items.get("_input").put(attr.substring("_input.".length()), element.getAttribute("value"));
                    } else {
                        current.put(attr, element.getAttribute("value"));
                    }
                    break;
                case "rsb:call":
                    // The element's children run once per returned row, with that row as their
                    // current item; with zero rows they never run.
                    for (Map<String, Object> item : call(op, current).getRows()) {
                        if (element.hasAttribute("out")) {
                            items.put(element.getAttribute("out"), item);
                        }
                        run(element, item);
                    }
                    break;
                case "rsb:push":
                    if (!op.isEmpty()) {
                        // With an op, the operation's whole result is pushed; its input is the
                        // named item when input is given, else current.
                        push(call(op, element.hasAttribute("input") ? items.get(element.getAttribute("input")) : current));
                    } else {
                        ResultTable pushed = new ResultTable();
                        // Without an op, a single item is pushed as one row: the named one, or
                        // current.
                        pushed.addRow(element.hasAttribute("item") ? items.get(element.getAttribute("item")) : current);
                        push(pushed);
                    }
                    break;
                case "rsb:script":
                    // Only a script block whose method attribute matches the requested method
                    // runs, and it keeps the current item.
                    if (Strings.isEqual(element.getAttribute("method"), method)) {
                        run(element, current);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A script that declares no columns takes those of the first result it pushes.
     */
    private void push(ResultTable pushed) {
        if (!hasColumns) {
            for (int i = 0; i < pushed.getNames().size(); i++) {
                result.addColumn(pushed.getNames().get(i), pushed.getTypes().get(i));
            }
            hasColumns = true;
        }
        // Rows are added by reference, so a later rsb:set on the same item changes a row already
        // pushed.
        for (Map<String, Object> row : pushed.getRows()) {
            result.addRow(row);
        }
    }

    private ResultTable call(String op, Map<String, Object> item) throws SQLException {
        try {
            // Only a public static method of Operations named op that takes a BaseConnection and a
            // Map can be invoked, which is why the target passed to invoke is null.
            return (ResultTable) Operations.class.getMethod(op, BaseConnection.class, Map.class).invoke(null, connection, item);
        } catch (NoSuchMethodException ex) {
            throw Errors.create("500", "The operation {0} does not exist.", op);
        } catch (InvocationTargetException ex) {
            // The operation's own SQLException is unwrapped and reaches the caller unchanged; any
            // other cause is wrapped with its text.
            if (ex.getCause() instanceof SQLException) {
                throw (SQLException) ex.getCause();
            }
            throw new SQLException(ex.getCause().toString(), ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Takes direct element children only, skipping text and comments, and a null tagName takes
     * them all. Tags are matched by raw node name with the prefix included, because the parser is
     * not namespace-aware.
     */
    private static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tagName == null || tagName.equals(node.getNodeName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
