package it.mice.voila.runtime.security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * The Class UserDetailsJdbcDao.
 */
public abstract class UserDetailsJdbcDao implements UserDetailsService {

	/** The logger. */
	private static Log logger = LogFactory.getLog(UserDetailsJdbcDao.class);
	
	/** The Constant BLANK_PASSWORD. */
	protected static final String BLANK_PASSWORD = "";
	
	/** The Constant TO_DATE. */
	protected static final String TO_DATE = "9999/12/31";
	
	/** The Constant FROM_DATE. */
	protected static final String FROM_DATE = "0001/01/01";
	
	/** The Constant DATE_PATTERN. */
	protected static final String DATE_PATTERN = "yyyy/MM/dd";
	
	/** The role prefix. */
	private String rolePrefix = "ROLE_";
	
	/** The application holder. */
	private ApplicationHolder applicationHolder;
	
	
	/**
	 * Gets the role prefix.
	 *
	 * @return the role prefix
	 */
	public String getRolePrefix() {
		return rolePrefix;
	}

	
	/**
	 * Sets the role prefix.
	 *
	 * @param rolePrefix the new role prefix
	 */
	public void setRolePrefix(String rolePrefix) {
		// Default is "ROLE_". OperationConfigAttribute always adds a fixed "ROLE_" to profile
		// names, whatever prefix is set here.
		this.rolePrefix = rolePrefix;
	}

	
	/**
	 * Gets the application holder.
	 *
	 * @return the application holder
	 */
	public ApplicationHolder getApplicationHolder() {
		return applicationHolder;
	}

	
	/**
	 * Sets the application holder.
	 *
	 * @param applicationHolder the new application holder
	 */
	public void setApplicationHolder(ApplicationHolder applicationHolder) {
		// Stored without a null check; nothing shown here reads it.
		this.applicationHolder = applicationHolder;
	}


	/**
	 * Update new password.
	 *
	 * @param username the username
	 * @param cryptedNewPassword the crypted new password
	 * @param provider the authentication provider
	 * @return true, if successful
	 */
	public abstract boolean updateNewPassword(String username,
			String cryptedNewPassword, DefaultDaoAuthenticationProvider provider);

}
