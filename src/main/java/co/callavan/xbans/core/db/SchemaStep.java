package co.callavan.xbans.core.db;

import java.util.List;

/**
 * One numbered change to the schema: statements run through {@link Database#sql} in order.
 *
 * @param version     the schema version once the step has run
 * @param description what it does, for the log
 * @param statements  the SQL to run
 */
public record SchemaStep(int version, String description, List<String> statements) {

    public static SchemaStep of(int version, String description, String... statements) {
        return new SchemaStep(version, description, List.of(statements));
    }
}
