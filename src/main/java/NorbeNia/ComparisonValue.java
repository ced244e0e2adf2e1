package NorbeNia;

public class ComparisonValue extends OperandInfo {
}
