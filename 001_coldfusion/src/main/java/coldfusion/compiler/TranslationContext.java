package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** What the translation of one template or component collects: the properties the component declares. */
public class TranslationContext {
	private final List<ASTcfproperty> properties = new ArrayList<>();

	void registerProperty(ASTcfproperty property) {
		properties.add(property);
	}

	List<ASTcfproperty> getProperties() {
		return properties;
	}
}
