package coldfusion.runtime;

import java.util.Date;

/** A date-time marked UTC: its fields are read and formatted in UTC. */
public class UTCOleDateTime extends OleDateTime {
	private static final long serialVersionUID = 1L;

	public UTCOleDateTime(Date date) {
		super(date);
	}
}
