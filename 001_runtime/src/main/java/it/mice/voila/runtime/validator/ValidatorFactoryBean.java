package it.mice.voila.runtime.validator;

import javax.validation.Validation;

import org.springframework.stereotype.Component;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;

/**
 * Validator impostato sui binder dei controller: Hibernate Validator avviato tramite
 * RuntimeValidationProviderResolver (Spring 3.2 non consente di impostare il resolver
 * su LocalValidatorFactoryBean).
 */
@Component
public class ValidatorFactoryBean extends SpringValidatorAdapter {

	public ValidatorFactoryBean() {
		// The resolver supplies the provider list, and Validation uses the first provider it
		// returns.
		super(Validation.byDefaultProvider().providerResolver(new RuntimeValidationProviderResolver())
				.configure().buildValidatorFactory().getValidator());
	}
}
