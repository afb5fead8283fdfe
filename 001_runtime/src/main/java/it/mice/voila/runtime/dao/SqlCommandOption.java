/*
 * Holds configuration for building SQL LIKE filters and for reading typed, nullable values out of
 * a JDBC ResultSet, plus several session flags exposed only through getters and setters. As a
 * Spring InitializingBean it is configured through setters. afterPropertiesSet then validates
 * likeFilterMethod and derives the left and right wildcard symbols, which getStatementFilterLike
 * later wraps around a value. The typed readers return boxed values and map SQL NULL to null. They
 * route every SQLException through manageException, which either rethrows it or swallows it
 * according to raiseExceptionOnMissingColumnFlag.
 */
package it.mice.voila.runtime.dao;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class SqlCommandOption implements InitializingBean {

	private static Log logger = LogFactory.getLog(SqlCommandOption.class);
	
	/**
	 * Null until set; afterPropertiesSet turns null or empty into BOTH.
	 */
	private String likeFilterMethod = null;
	private boolean likeFilterIgnoreCase = true;
	/**
	 * The Hibernate flags and flushMode are only stored and returned here; no method of this class
	 * reads them.
	 */
	private boolean flushHibernateSessionImmediatly = true;
	private boolean evictHibernateElementImmediatly = true;
	private boolean evictHibernateListElementImmediatly = false;
	private boolean clearHibernateSessionBeforeUpdate = false;
	/**
	 * Both symbols stay empty until afterPropertiesSet runs and they have no setters, so a LIKE
	 * pattern built before initialization carries no wildcards.
	 */
	private String likeFilterMethodLeftSymbol = "";
	private String likeFilterMethodRightSymbol = "";
	/**
	 * Defaults to true, so read errors propagate to the caller unless this is configured
	 * otherwise.
	 */
	private boolean raiseExceptionOnMissingColumnFlag = true;
	private String flushMode = "MANUAL";


	/*
	 * possible value used to build a JDBC SQL compliant LIKE arguments
	 */
    public static final String LIKE_FILTER_METHOD_NONE = "NONE";
    /**
     * likeFilterMethod is compared with equals, so only these exact upper-case spellings are
     * accepted; "both" counts as invalid and is replaced.
     */
    public static final String LIKE_FILTER_METHOD_BOTH = "BOTH";
    public static final String LIKE_FILTER_METHOD_LEFT = "LEFT";
    public static final String LIKE_FILTER_METHOD_RIGHT = "RIGHT";
	
	
	
	public String getLikeFilterMethod() {
		return likeFilterMethod;
	}
	public void setLikeFilterMethod(String likeFilterMethod) {
		this.likeFilterMethod = likeFilterMethod;
	}
	public String getLikeFilterMethodLeftSymbol() {
		return likeFilterMethodLeftSymbol;
	}
	public String getLikeFilterMethodRightSymbol() {
		return likeFilterMethodRightSymbol;
	}
	public boolean isLikeFilterIgnoreCase() {
		return likeFilterIgnoreCase;
	}
	public void setLikeFilterIgnoreCase(boolean likeFilterIgnoreCase) {
		this.likeFilterIgnoreCase = likeFilterIgnoreCase;
	}
	public boolean isFlushHibernateSessionImmediatly() {
		return flushHibernateSessionImmediatly;
	}
	public void setFlushHibernateSessionImmediatly(
			boolean flushHibernateSessionImmediatly) {
		this.flushHibernateSessionImmediatly = flushHibernateSessionImmediatly;
	}
	public boolean isEvictHibernateElementImmediatly() {
		return evictHibernateElementImmediatly;
	}
	public void setEvictHibernateElementImmediatly(
			boolean evictHibernateElementImmediatly) {
		this.evictHibernateElementImmediatly = evictHibernateElementImmediatly;
	}
	public boolean isEvictHibernateListElementImmediatly() {
		return evictHibernateListElementImmediatly;
	}
	public void setEvictHibernateListElementImmediatly(
			boolean evictHibernateListElementImmediatly) {
		this.evictHibernateListElementImmediatly = evictHibernateListElementImmediatly;
	}
	public boolean isRaiseExceptionOnMissingColumnFlag() {
		return raiseExceptionOnMissingColumnFlag;
	}
	public void setRaiseExceptionOnMissingColumnFlag(
			boolean raiseExceptionOnMissingColumnFlag) {
		this.raiseExceptionOnMissingColumnFlag = raiseExceptionOnMissingColumnFlag;
	}

	public boolean isClearHibernateSessionBeforeUpdate() {
		return clearHibernateSessionBeforeUpdate;
	}
	public void setClearHibernateSessionBeforeUpdate(
			boolean clearHibernateSessionBeforeUpdate) {
		this.clearHibernateSessionBeforeUpdate = clearHibernateSessionBeforeUpdate;
	}
	
	public String getFlushMode() {
		return flushMode;
	}
	public void setFlushMode(String flushMode) {
		this.flushMode = flushMode;
	}
	public void afterPropertiesSet() throws Exception {
		// Spring calls this once the setters have run. Order matters: defaulting comes first so
		// the validation below never sees null, and validation precedes symbol derivation so only
		// the four known methods reach it.
		if (this.likeFilterMethod == null || this.likeFilterMethod.length() == 0) {
			logger.warn("likeFilterMethod not defined. Assume default to 'BOTH' !");
			this.likeFilterMethod = SqlCommandOption.LIKE_FILTER_METHOD_BOTH;
		}
		
		// NONE also passes validation; it matches neither branch below, so both symbols stay
		// empty.
		if (!(
				this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_NONE) ||
				this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_BOTH) ||
				this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_LEFT) ||
				this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_RIGHT)
			)) {
			logger.error("invalid value specified for LIKE_FILTER_METHOD, valid value are: 'BOTH' (default), 'LEFT' and 'RIGHT'. Assume default to 'BOTH' !");
			this.likeFilterMethod = SqlCommandOption.LIKE_FILTER_METHOD_BOTH;
		}

		// BOTH and LEFT share the leading %, and BOTH and RIGHT share the trailing one. For
		// example, LEFT gives "%" and "", so with case ignored "abc" becomes "%ABC".
		if (this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_BOTH) ||
			this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_LEFT)) {
			this.likeFilterMethodLeftSymbol = "%";
		}
		
		if (this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_BOTH) ||
				this.likeFilterMethod.equals(SqlCommandOption.LIKE_FILTER_METHOD_RIGHT)) {
			this.likeFilterMethodRightSymbol = "%";
		}

	}

	public String getStatementFilterLike(String fieldValue) {
		return getStatementFilterLike(fieldValue, true);
	}
	
	public String getStatementFilterLike(String fieldValue, boolean useUpper) {
		return getStatementFilterLike(fieldValue, this.likeFilterMethodLeftSymbol, this.likeFilterMethodRightSymbol, useUpper);
	}

	public String getStatementFilterLike(String fieldValue, String likeFilterMethodLeftSymbolParam, String likeFilterMethodRightSymbolParam) {
		return getStatementFilterLike(fieldValue, likeFilterMethodLeftSymbolParam, likeFilterMethodRightSymbolParam, true);
	}

	/**
	 * Upper-cases the value only when likeFilterIgnoreCase and useUpper are both true. For
	 * example, with BOTH "abc" becomes "%ABC%", and with useUpper false it becomes "%abc%".
	 * Upper-casing a null fieldValue throws NullPointerException.
	 */
	public String getStatementFilterLike(String fieldValue, String likeFilterMethodLeftSymbolParam, String likeFilterMethodRightSymbolParam, boolean useUpper) {
		return likeFilterMethodLeftSymbolParam + (this.likeFilterIgnoreCase?(useUpper?fieldValue.toUpperCase():fieldValue):fieldValue) + likeFilterMethodRightSymbolParam;
	}

	public String getStatementFilterColumn(String columnName) {
		return getStatementFilterColumn(columnName, true);
	}

	/**
	 * Uses the same condition as the value builder, so calling both with the same useUpper keeps
	 * column and pattern in the same case, e.g. "name" becomes "UPPER(name)".
	 */
	public String getStatementFilterColumn(String columnName, boolean useUpper) {
		return (this.likeFilterIgnoreCase&&useUpper?"UPPER(" + columnName + ")":columnName);
	}

	
	
	/**
	 * The mask overloads return null without touching the ResultSet when maskAttribute is null, so
	 * that column need not be present in the result.
	 */
	public String getString(Object maskAttribute, ResultSet rs, String columnName) throws SQLException{
		if (maskAttribute != null) {
			return getString(rs, columnName);
		} else {
			return null;
		}
	}

	
	public String getString(ResultSet rs, String columnName) throws SQLException {
		try {
			// getString already returns null for SQL NULL, so unlike the numeric readers no
			// getObject check precedes it.
			return rs.getString(columnName);
		} catch (SQLException e) {
			return (String)manageException(e);
		}
	}
	
	public BigDecimal getBigDecimal(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getBigDecimal(rs, columnName);
		} else {
			return null;
		}
	}
	
	public BigDecimal getBigDecimal(ResultSet rs, String columnName) throws SQLException {
		try {
			// getBigDecimal itself returns null for SQL NULL; the getObject check here mirrors the
			// other numeric readers.
			if (rs.getObject(columnName) == null)
				return null;
			else
				return rs.getBigDecimal(columnName);
		} catch (SQLException e) {
			return (BigDecimal)manageException(e);
		}
	}
	
	public BigInteger getBigInteger(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getBigInteger(rs, columnName);
		} else {
			return null;
		}
	}
	
	public BigInteger getBigInteger(ResultSet rs, String columnName) throws SQLException {
		try {
			// toBigInteger drops any fractional part, e.g. 12.9 becomes 12.
			if (rs.getObject(columnName) == null)
				return null;
			else
				return rs.getBigDecimal(columnName).toBigInteger();
		} catch (SQLException e) {
			return (BigInteger)manageException(e);
		}
	}

	public Integer getInteger(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getInteger(rs, columnName);
		} else {
			return null;
		}
	}
	
	public Integer getInteger(ResultSet rs, String columnName) throws SQLException {
		try {
			// The getObject check comes first because JDBC primitive getters such as getInt return
			// 0 for SQL NULL; without it a null column would come back as zero. As a result the
			// column is read twice.
			if (rs.getObject(columnName) == null)
				return null;
			else
				return new Integer(rs.getInt(columnName));
		} catch (SQLException e) {
			return (Integer)manageException(e);
		}
	}

	public Byte getByte(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getByte(rs, columnName);
		} else {
			return null;
		}
	}

	public Byte getByte(ResultSet rs, String columnName) throws SQLException {
		try {
			if (rs.getObject(columnName) == null)
				return null;
			else
				return new Byte(rs.getByte(columnName));
		} catch (SQLException e) {
			return (Byte)manageException(e);
		}
	}

	public Float getFloat(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getFloat(rs, columnName);
		} else {
			return null;
		}
	}
	
	public Float getFloat(ResultSet rs, String columnName) throws SQLException {
		try {
			if (rs.getObject(columnName) == null)
				return null;
			else
				return new Float(rs.getFloat(columnName));
		} catch (SQLException e) {
			return (Float)manageException(e);
		}
	}

	public Double getDouble(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getDouble(rs, columnName);
		} else {
			return null;
		}
	}
	
	public Double getDouble(ResultSet rs, String columnName) throws SQLException {
		try {
			if (rs.getObject(columnName) == null)
				return null;
			else
				return new Double(rs.getDouble(columnName));
		} catch (SQLException e) {
			return (Double)manageException(e);
		}
	}
	

	public Short getShort(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getShort(rs, columnName);
		} else {
			return null;
		}
	}

	public Short getShort(ResultSet rs, String columnName) throws SQLException {
		try {
			if (rs.getObject(columnName) == null)
				return null;
			else
				return new Short(rs.getShort(columnName));
		} catch (SQLException e) {
			return (Short)manageException(e);
		}
	}

	public Long getLong(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getLong(rs, columnName);
		} else {
			return null;
		}
	}
	
	public Long getLong(ResultSet rs, String columnName) throws SQLException {
		try {
			if (rs.getObject(columnName) == null)
				return null;
			else
				return new Long(rs.getLong(columnName));
		} catch (SQLException e) {
			return (Long)manageException(e);
		}
	}

	public Timestamp getTimestamp(Object maskAttribute, ResultSet rs, String columnName) throws SQLException {
		if (maskAttribute != null) {
			return getTimestamp(rs, columnName);
		} else {
			return null;
		}
	}
	
	public Timestamp getTimestamp(ResultSet rs, String columnName) throws SQLException {
		try {
			// Like getString, getTimestamp returns null for SQL NULL, so no getObject check is
			// needed.
			return rs.getTimestamp(columnName);
		} catch (SQLException e) {
			return (Timestamp)manageException(e);
		}
	}
	
	/**
	 * Every SQLException from a read comes here, not only one for a missing column. It is rethrown
	 * when raiseExceptionOnMissingColumnFlag is true. Otherwise null is returned and the caller's
	 * cast of null succeeds, so a failed read looks the same as SQL NULL.
	 */
	private Object manageException(SQLException e) throws SQLException {
		if (this.raiseExceptionOnMissingColumnFlag) {
			throw e;
		} else {
			return null;
		}
	}
}
