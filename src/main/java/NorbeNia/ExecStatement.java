package NorbeNia;

import java.util.LinkedHashMap;

public class ExecStatement extends Statement {
    private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

    public ExecStatement(String procedure) {
        super(procedure);
    }

    public LinkedHashMap<String, String> getParameters() {
        return parameters;
    }
}
