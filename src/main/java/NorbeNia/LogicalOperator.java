package NorbeNia;

public enum LogicalOperator {
    And, Or
}
