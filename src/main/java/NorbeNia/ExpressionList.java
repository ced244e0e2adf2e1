package NorbeNia;

import java.util.ArrayList;

public class ExpressionList extends ArrayList<Expression> {
}
