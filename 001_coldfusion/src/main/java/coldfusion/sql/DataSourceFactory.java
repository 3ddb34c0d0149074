/*
 * Keeps a process-wide registry of named data sources and their definitions, and builds data
 * sources from definitions by handing them to a pooled or a JNDI manager according to the
 * definition's type code. A lookup checks the current application's own data sources first, then
 * the registry, then JNDI. Registering, removing and clearing update the data-source table and the
 * definition table together, keyed by the same names.
 */
package coldfusion.sql;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.DatabaseException;
import coldfusion.util.FastHashtable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceFactory {

    /**
     * _datasources maps a name to its live CFDataSource and _defs maps the same name to the
     * DataSourceDef it was built from; only non-dynamic definitions enter either table.
     */
    private FastHashtable _datasources = new FastHashtable();
    private FastHashtable _defs = new FastHashtable();

    /**
     * The single shared instance is built when the class is initialised; the constructor is
     * private, so getInstance is the only way to reach it.
     */
    private static final DataSourceFactory _thisFactory = new DataSourceFactory();

    IDataSourceManager _ddtek;
    IDataSourceManager _cfpool;
    IDataSourceManager _j2ee;

    private DataSourceFactory()
    {
        initManagers();
    }

    private void initManagers()
    {
        // The JNDI manager receives getJNDIenv(), which returns null in this class.
        _cfpool = new CFPooledDataSource();
        _j2ee = new J2EEDataSource(getJNDIenv());
    }

    public static DataSourceFactory getInstance()
    {
        return _thisFactory;
    }

    CFDataSource getDataSource(String dsn) {
        CFDataSource ds=null;
        try {
            // Application-level data sources take precedence: if the current application scope
            // defines dsn, that one is returned even when the registry holds the same name. Any
            // exception on this path leaves ds null and falls through to the registry.
            String appName = FusionContext.getCurrent().getApplicationName();
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                ds = appScope.getAppDataSource(dsn);
        } catch(Exception e) {
        }
        if(ds != null) {
            return ds;
        }
        ds = (CFDataSource)_datasources.get(dsn);

        // Try a JNDI lookup, if we didn't find it locally.

        Context ctx = null;
        // A JNDI hit is wrapped in a new CFDataSource on every call and is not put into
        // _datasources, so repeated misses repeat the lookup. A null lookup result and a
        // NamingException both surface as DataSourceException carrying dsn.
        if(ds == null)
            try{
                ctx = JNDIUtils.getContext(getJNDIenv());
                DataSource jds = JNDIUtils.getJNDIDataSource(dsn, ctx);
                if (jds == null) {
                    throw new DataSourceException(dsn);
                }
                ds = new CFDataSource(jds);
            }catch(NamingException ne){
                throw new DataSourceException(dsn);
            }finally{
                // Closing in finally releases the context on success and on both failure paths.
                JNDIUtils.close(ctx);
            }
        return ds;
    }

    DataSourceDef getDataSourceDef(String dsn) {
        // Returns null for names never registered or registered only through a dynamic definition.
        return (DataSourceDef)_defs.get(dsn);
    }

    CFDataSource createDataSource(String dsn, DataSourceDef def) throws SQLException
    {
        CFDataSource ds = null;

        // data source type codes: 7 is JNDI, the others are pooled
        switch (def.getType()) {
        case 1:
        case 2:
        case 4:
        case 5:
            ds = _cfpool.newDataSource(def);
            ds.setDataSourceManager(_cfpool);
            break;
        case 6:
        case 8:
            ds = _cfpool.newDataSource(def);
            ds.setDataSourceManager(_cfpool);
            break;
        case 7:
            ds = _j2ee.newDataSource(def);
            ds.setDataSourceManager(_j2ee);
            break;
        // Unlisted type codes leave ds null, so the caller receives null rather than an exception.
        default:
            break;
        }

        return ds;
    }

    public CFDataSource setDataSource(String dsn, DataSourceDef def) throws SQLException
    {
    	// For a non-dynamic definition the data source already registered under dsn is removed
    	// before its replacement is built; a dynamic definition leaves any registered entry
    	// untouched and is returned without being stored.
    	if(!def.isDynamic()){
    		CFDataSource oldCFds = (CFDataSource)_datasources.get(dsn);
    		if(oldCFds != null)
    			oldCFds.remove();
    	}
        CFDataSource cfds = createDataSource(dsn, def);
		
        //add to table if it's not dynamic
        if(!def.isDynamic()){
        	_datasources.put(dsn, cfds);
        	_defs.put(dsn, def);
        }
        return cfds;
    }

    void removeDataSource(String dsn) throws SQLException
    {
        CFDataSource ds = (CFDataSource)_datasources.get(dsn);

        if(ds != null)
            ds.remove();

        // Both tables drop dsn even when no data source was registered under it.
        _datasources.remove(dsn);
        _defs.remove(dsn);
    }

    void clear() throws SQLException
    {
        // Unlike removeDataSource, this drops the entries without calling remove() on each data
        // source.
        _datasources.clear();
        _defs.clear();
    }

    protected List getDataSourceNames()
    {
        // Returns a copy of the key set, so later registrations or removals do not change the
        // list.
        return new ArrayList(_datasources.keySet());
    }

    public Hashtable getJNDIenv()
    {
        // may override
        return null;
    }

   /* Thrown when the requested data source cannot be found; carries
    * the data source name.
    */
    public static class DataSourceException extends DatabaseException {
        public String dsn;
        /**
         * Raised by getDataSource when JNDI returns no data source or the lookup throws
         * NamingException.
         */
        protected DataSourceException(String dsn){
            this.dsn = dsn;
        }
        public String getDsn(){
            return dsn;
        }
    }
}
