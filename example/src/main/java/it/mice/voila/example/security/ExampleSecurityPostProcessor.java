/*
 * Fills the security request map from the operations table, one row per operation in id order.
 * Each row's URL pattern becomes an AntPathRequestMatcher mapped to a single
 * OperationConfigAttribute built from that row. setDataSource has to be called before the map is
 * populated, since the query goes through the JdbcTemplate it creates.
 */
package it.mice.voila.example.security;

import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.security.OperationConfigAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.util.AntPathRequestMatcher;
import org.springframework.security.web.util.RequestMatcher;

/**
 * Mappa di sicurezza dell'esempio: una OperationConfigAttribute per ogni operazione del database.
 */
public class ExampleSecurityPostProcessor extends AbstractFilterSecurityInterceptorPostProcessor {

	/**
	 * Stays null until setDataSource runs.
	 */
	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	protected void populateRequestMapFromSiteMap(final Map<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
		// Columns are read by position in processRow, so the order of this select list must match
		// the indexes used there.
		jdbcTemplate.query("select id, url_pattern, name, profiles, allow_flag, auth_rule, audit_flag, audit_data"
				+ " from operations order by id", new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				// The values are passed in the order id, name, auth_rule, allow_flag, audit_flag,
				// audit_data (columns 1, 3, 6, 5, 7, 8); the profiles column (4) is set separately
				// just below.
				OperationConfigAttribute operation = new OperationConfigAttribute(getApplicationId(), rs.getInt(1),
						rs.getString(3), null, rs.getString(6), rs.getString(5), null, null, rs.getString(7), rs.getString(8));
				operation.setProfileList(rs.getString(4));
				// Each pattern maps to a one-element list; if two rows yield equal matchers, the
				// later row's put replaces the earlier one.
				requestMap.put(new AntPathRequestMatcher(rs.getString(2)), Collections.<ConfigAttribute>singletonList(operation));
			}
		});
	}
}
