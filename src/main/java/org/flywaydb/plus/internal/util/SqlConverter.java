/*
 * Base for converters that rewrite migration SQL, installed in Flyway as its placeholder replacer;
 * subclasses supply convert.
 */
package org.flywaydb.plus.internal.util;

import java.util.HashMap;

import lombok.NonNull;

import org.flywaydb.core.internal.util.PlaceholderReplacer;
import org.flywaydb.core.internal.util.StringUtils;

public abstract class SqlConverter extends PlaceholderReplacer {

	public SqlConverter() {
		super(new HashMap<String, String>(), "", "");
	}

	/**
	 * Blank or whitespace-only scripts are returned unchanged, so convert never receives them.
	 */
	public final String replacePlaceholders(@NonNull String sql) {
		if (!StringUtils.hasText(sql)) {
			return sql;
		}
		return convert(sql);
	}

	protected abstract String convert(String sql);
}
