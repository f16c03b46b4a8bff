package net.sf.lanrania.effort;

import java.util.Map;

/**
 * A definition to carry out and the context it runs with.
 */
public class Effort {
    private final String definition;
    private final Map<String, Object> context;

    public Effort(String definition, Map<String, Object> context) {
        this.definition = definition;
        this.context = context;
    }

    public String getDefinition() {
        return this.definition;
    }

    public Map<String, Object> getContext() {
        return this.context;
    }
}
