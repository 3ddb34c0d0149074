package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;

/** A failed cfldap operation; the message names the step ("query :", "sort :", "modify :") and the cause. */
public class LdapTagException extends ApplicationException
{
	private static final long serialVersionUID = 1L;

	public LdapTagException(String message)
	{
		super(message, null);
	}
}
