/*
 * Extends Flyway so that every command it runs can first plug a custom SQL converter into the SQL
 * migration resolvers, letting migration scripts be rewritten before they run. execute wraps each
 * command in a CommandWrapper. When a converter is set, the wrapper walks the resolver tree by
 * reflection, setting the converter into each SQL resolver's placeholder replacer field, then
 * delegates to the wrapped command with the same arguments. The converter must be set before a
 * command runs to take effect for it.
 */
package org.flywaydb.core;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.flywaydb.core.api.callback.FlywayCallback;
import org.flywaydb.core.api.resolver.MigrationResolver;
import org.flywaydb.core.internal.dbsupport.DbSupport;
import org.flywaydb.core.internal.dbsupport.Schema;
import org.flywaydb.core.internal.metadatatable.MetaDataTable;
import org.flywaydb.core.internal.resolver.CompositeMigrationResolver;
import org.flywaydb.core.internal.resolver.sql.SqlMigrationResolver;
import org.flywaydb.plus.internal.util.SqlConverter;
import org.springframework.util.ReflectionUtils;

@Getter
@Setter
public class CustomFlyway extends Flyway {

    /**
     * Null by default; while null, commands run with the placeholder replacer Flyway itself
     * configured.
     */
    private SqlConverter sqlConverter;

    /**
     * Turns the list into an array for the inherited array setter; Lombok's NonNull makes a null
     * list throw NullPointerException.
     */
    public void setLocations(@NonNull List<String> locations) {
        this.setLocations(locations.toArray(new String[]{}));
    }

    @Override
    protected <T> T execute(Command<T> command) {
        // Every operation routed through execute reads the converter at run time, so setting it
        // later affects the commands that follow.
        return super.execute(new CommandWrapper<>(command, sqlConverter));
    }

    @AllArgsConstructor
    protected static class CommandWrapper<T> implements Command<T> {

        private Command<T> command;
        private SqlConverter sqlConverter;

        @Override
        public T execute(final Connection connectionMetaDataTable,
                         final Connection connectionUserObjects,
                         final MigrationResolver migrationResolver,
                         final MetaDataTable metaDataTable,
                         final DbSupport dbSupport,
                         final Schema[] schemas,
                         final FlywayCallback[] flywayCallbacks) {

            // With no converter, the resolvers are left exactly as Flyway built them.
            if (sqlConverter != null) {
                replacePlaceholderReplacer(migrationResolver, sqlConverter);
            }
            return command.execute(
                    connectionMetaDataTable,
                    connectionUserObjects,
                    migrationResolver,
                    metaDataTable,
                    dbSupport,
                    schemas,
                    flywayCallbacks
            );
        }

        // Injects the converter into every SQL resolver by reflection, descending into composite resolvers
        protected void replacePlaceholderReplacer(MigrationResolver migrationResolver, SqlConverter sqlConverter) {
            // Only composite and SQL resolvers are touched; any other resolver type is passed over
            // unchanged.
            if (migrationResolver instanceof CompositeMigrationResolver) {
                // Relies on the private field names of these Flyway classes, so they must match
                // the Flyway classes on the classpath.
                Field field = ReflectionUtils.findField(CompositeMigrationResolver.class, "migrationResolvers");
                ReflectionUtils.makeAccessible(field);
                Collection<MigrationResolver> childResolvers = (Collection<MigrationResolver>) ReflectionUtils.getField(
                        field, migrationResolver);

                // Recursion reaches composites nested at any depth.
                for (MigrationResolver childResolver : childResolvers) {
                    replacePlaceholderReplacer(childResolver, sqlConverter);
                }
            } else if (migrationResolver instanceof SqlMigrationResolver) {
                // SqlConverter extends PlaceholderReplacer, so it fits this field and the resolver
                // then calls its replacePlaceholders on each script's text.
                Field field = ReflectionUtils.findField(SqlMigrationResolver.class, "placeholderReplacer");
                ReflectionUtils.makeAccessible(field);
                ReflectionUtils.setField(field, migrationResolver, sqlConverter);
            }
        }
    }
}
