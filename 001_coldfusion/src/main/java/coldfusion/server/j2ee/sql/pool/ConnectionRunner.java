package coldfusion.server.j2ee.sql.pool;

import coldfusion.sql.DatabaseConnectionException;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionRunner {
	private JDBCPool _ds;

	public Connection fetchConnection( JDBCPool ds, String uname,
			String pwd, int timeout) throws SQLException, macromedia.jdbc.DriverNotSupportedException {
		_ds = ds;
		RunnableConnection runnable =	new RunnableConnection( ds, uname, pwd);
		Thread thread = new Thread(runnable);
		ClassLoader loader = thread.getContextClassLoader();
    	thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		try{
			thread.start();
			// The timeout is in seconds: 30 waits 30000 ms, and 0 waits until the thread ends. A
			// connection made after the wait is closed, and the caller gets
			// DatabaseConnectionException.
			thread.join( timeout * 1000);
		}
		catch (InterruptedException ie){
			throw new DatabaseConnectionException( ie );
		}
    	finally {
    		thread.setContextClassLoader ( loader);
    	}
		return runnable.fetchConnection();
	}


	private class RunnableConnection implements Runnable {
		private Connection _con = null;
		private JDBCPool _ds = null;
		private String _uname, _password;
		private SQLException _sqle;
		private macromedia.jdbc.DriverNotSupportedException _dnse;
		private boolean _abandoned;

		public RunnableConnection (JDBCPool ds, String uname, String password) {
			_ds = ds;
			_uname = uname;
			_password = password;
		}
		/**
		 * run cannot throw checked exceptions, so failures are kept here and fetchConnection
		 * rethrows them on the caller's thread. A connection that comes after the caller gave up
		 * is closed.
		 */
		public void run(){
			try {
				Connection con = _ds.createPhysicalConnection(_uname, _password);
				synchronized (this) {
					if (_abandoned)
						con.close();
					else
						_con = con;
				}
			} catch ( macromedia.jdbc.DriverNotSupportedException dnse) {
				_dnse = dnse;
			} catch ( SQLException sqle) {
				_sqle = sqle;
			}
		}
		public synchronized Connection fetchConnection() throws SQLException, macromedia.jdbc.DriverNotSupportedException {
			if ( _dnse != null)
				throw _dnse;
			else if ( _sqle != null)
				throw _sqle;
			else if ( _con == null) {
				_abandoned = true;
				throw new DatabaseConnectionException();
			} else
				return _con;
		}
	}
}
