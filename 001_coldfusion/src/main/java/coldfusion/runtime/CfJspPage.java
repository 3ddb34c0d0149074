package coldfusion.runtime;

/** Base of the pages the template runner executes. */
public abstract class CfJspPage {
}
