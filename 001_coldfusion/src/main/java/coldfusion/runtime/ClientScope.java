package coldfusion.runtime;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The client scope: one client's variables of one application, kept between requests by a persistence helper.
 * The five global variables (timecreated, lastvisit, hitcount, cfid, cftoken) are stored apart from the rest.
 * Any write by the page makes the scope dirty, so that it is stored again.
 */
public class ClientScope extends Struct {
	private static final long serialVersionUID = 1L;
	private static final List<String> GLOBALS = Arrays.asList("timecreated", "lastvisit", "hitcount", "cfid", "cftoken");

	private final ClientScopeKey key;
	private boolean isNew;
	private boolean dirty;

	public ClientScope(NeoPageContext pageContext, ClientScopeKey key, Hashtable data) {
		super(data);
		this.key = key;
		this.dirty = false;
	}

	public Object put(Object name, Object value) {
		dirty = true;
		return super.put(name, value);
	}

	public Object remove(Object name) {
		dirty = true;
		return super.remove(name);
	}

	public Hashtable getClientVars() {
		return vars(false);
	}

	public Hashtable getGlobalVars() {
		return vars(true);
	}

	private Hashtable vars(boolean globals) {
		Hashtable vars = new Hashtable();
		for (Map.Entry<Object, Object> e : entrySet())
			if (GLOBALS.contains(String.valueOf(e.getKey()).toLowerCase()) == globals && e.getValue() != null)
				vars.put(e.getKey(), e.getValue());
		return vars;
	}

	public ClientScopeKey getKey() {
		return key;
	}

	/** The domain the scope's cookies are set for: none, so they go back to the host that served the page. */
	public String getDomainForCookies() {
		return null;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
}
