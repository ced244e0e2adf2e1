package NorbeNia;

public abstract class Condition extends Expression {
}
