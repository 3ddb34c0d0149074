package coldfusion.filter;

/** One step of the request pipeline; each step hands the request on to the next. */
public abstract class FusionFilter {
	protected FusionFilter next;

	public FusionFilter(FusionFilter next) {
		this.next = next;
	}

	public abstract void invoke(FusionContext context) throws Throwable;
}
