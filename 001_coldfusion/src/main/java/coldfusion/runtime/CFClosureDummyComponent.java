package coldfusion.runtime;

/** The page a closure runs on: it stands for the page the closure was defined in. */
public class CFClosureDummyComponent extends CFPage {
	public CFClosureDummyComponent(CFPage page) {
		pagePath = page.getPagePath();
	}
}
