/*
 * Accepts any Struct or a List with at least one element; null, an empty list and all other types
 * return false.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Struct;

import java.util.List;

public enum EmptyBindingValidator implements Validator {
	INSTANCE;
	
	@Override
	public boolean validate(Object object) {
		if(object instanceof List && ((List)object).size()>0) {
			return true;
		}else if (object instanceof Struct) {
			return true;
		}
		return false;
	}
}
