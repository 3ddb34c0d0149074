package coldfusion.filter;

import coldfusion.runtime.Scope;

/** The URL scope: the parameters of the query string. */
public class UrlScope extends Scope {
}
