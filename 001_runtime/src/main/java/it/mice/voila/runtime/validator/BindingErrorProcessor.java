/*
 * Spring component that makes each field binding failure carry one resolvable message argument,
 * built from the codes ValidatorUtils.getCodes gives for that object and field.
 */
package it.mice.voila.runtime.validator;

import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.stereotype.Component;
import org.springframework.validation.DefaultBindingErrorProcessor;

@Component
public class BindingErrorProcessor extends DefaultBindingErrorProcessor {

	@Override
	protected Object[] getArgumentsForBindError(String objectName, String field) {
		
		String codes[] = ValidatorUtils.getCodes(objectName, field);
		// If none of the codes resolves, the field name itself is used as the default message.
		return new Object[] {new DefaultMessageSourceResolvable(codes, field)};
	}
}
