/*
 * Accepts null or a non-empty List. An empty list or a String throws with a message naming the
 * field, and any other type returns false, leaving ValidatorFiller to report its generic failure.
 */
package coldfusion.cloud.validator;

import coldfusion.util.RB;

import java.util.List;
import java.util.Objects;

public class EmptyListValidator implements Validator {

	private String fieldName;

	public EmptyListValidator(String fieldName) {
		this.fieldName = fieldName;
	}
	
	@Override
	public boolean validate(Object object) {
		if(!Objects.nonNull(object)){
			return true;
		}
		if(object instanceof List) {
			List list= (List)object;
			if(list.size()>0) {
				return true;
			}
			throw new FieldValidationFailedException(RB.getString(EmptyListValidator.class, "ARRAY_EMPTY_VALUE_VALIDATION_ERROR", fieldName));
		}if(object instanceof String) {
			throw new FieldValidationFailedException(RB.getString(EmptyListValidator.class, "ARRAY_INVALID_VALUE_VALIDATION_ERROR", fieldName));
		}
		return false;
	}
}
