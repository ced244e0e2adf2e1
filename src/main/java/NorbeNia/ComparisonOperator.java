package NorbeNia;

public enum ComparisonOperator {
    EQUAL, NOT_EQUAL, SMALLER, SMALLER_EQUAL, BIGGER, BIGGER_EQUAL, IN, NOT_IN, IS, IS_NOT, LIKE
}
