package coldfusion.runtime;

import java.util.LinkedList;

/** A store of client scopes (cookies, a database, the registry): reads a client's scope and writes it back. */
public interface PersistenceHelperInterface {
	ClientScope Get(NeoPageContext pageContext, ClientScopeKey key);

	void Store(NeoPageContext pageContext, ClientScope clientScope, boolean globalUpdateDisabled);

	void remove(LinkedList<ClientScopeKey> keys);
}
