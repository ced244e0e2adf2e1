package NorbeNia;

public enum LiteralType {
    STRING, NUMBER, NULL, OPERATOR
}
