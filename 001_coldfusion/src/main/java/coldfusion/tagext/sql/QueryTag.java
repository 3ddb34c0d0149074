package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.sql.SqlImpl;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.sql.SQLException;

/**
 * Base of the database tags, with what the tags built on it use: the data source (and credentials) a statement
 * runs against, and the result stored under name.
 */
public class QueryTag extends GenericTag {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected Object datasource;
	protected String username;
	protected String password;
	protected SqlImpl impl;
	protected Table resultTable;

	public void setName(String name) {
		this.name = name;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Binds the statement to the data source; the body is buffered. */
	public int doStartTag() throws JspException {
		impl = new SqlImpl(datasource == null ? null : datasource.toString(), username, password);
		return EVAL_BODY_BUFFERED;
	}

	/** Checks the attributes of the query tag itself; the base has none that could clash. */
	protected void validate() {
	}

	protected void setQueryResult(Table result) {
		resultTable = result;
	}

	/** The time-out, naming this tag. */
	protected RequestTimedOutException setRequestTimedOutTagName(RequestTimedOutException ex) {
		ex.tagName = tagNameFromClass();
		return ex;
	}

	/** An attribute was given a blank value. */
	public static class InvalidAttributeValueException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String attribute;

		public InvalidAttributeValueException(String attribute) {
			this.attribute = attribute;
		}
	}

	/** The data source gave no connection. */
	public static class DataSourceException extends DatabaseException {
		private static final long serialVersionUID = 1L;
		public String datasource;

		public DataSourceException(SQLException cause, String datasource) {
			super(cause);
			this.datasource = datasource;
		}
	}

	/** A statement failed in the database. */
	public static class DatabaseQueryException extends DatabaseException {
		private static final long serialVersionUID = 1L;
		public Object datasource;

		public DatabaseQueryException(SQLException cause, SqlImpl impl, Object datasource) {
			super(cause);
			this.datasource = datasource;
		}
	}
}
