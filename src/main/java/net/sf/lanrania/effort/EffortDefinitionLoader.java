package net.sf.lanrania.effort;

/**
 * Resolves an effort by name; the program registers one as a java.util.ServiceLoader service.
 */
public interface EffortDefinitionLoader {
    Effort get(String name);
}
