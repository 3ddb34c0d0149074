package coldfusion.runtime;

import java.util.Date;

/** The language's date-time value; as a number it is the OLE day count from 30 December 1899 (see Cast). */
public class OleDateTime extends Date {
	private static final long serialVersionUID = 1L;

	public OleDateTime(Date date) {
		super(date.getTime());
	}
}
