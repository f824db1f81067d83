/*
 * Checks that a CustomFlyway with no SQL converter set still migrates an H2 database with plain
 * placeholder values, and that the migration applies exactly one migration.
 */
package org.flywaydb.core;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class CustomFlywayTest {

    @Test
    public void migratesWithFlywayPlaceholdersWhenNoConverterIsSet() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between the connections
        // Flyway opens and closes.
        dataSource.setURL("jdbc:h2:mem:plain;DB_CLOSE_DELAY=-1");
        CustomFlyway flyway = new CustomFlyway();
        flyway.setDataSource(dataSource);
        flyway.setPlaceholders(Collections.singletonMap("table", "PLAIN"));
        assertEquals(1, flyway.migrate());
    }
}
