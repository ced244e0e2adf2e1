/*
 * The lone * select item; both its name and its text are *.
 */
package NorbeNia;

public class Wildcard extends FunctionExpression {
    public Wildcard() {
        super("*", "*");
    }
}
