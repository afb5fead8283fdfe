/*
 * Hibernate Validator provider that builds its validator factory by creating the engine's
 * ValidatorFactoryImpl directly from the supplied configuration state.
 */
package it.mice.voila.runtime.validator;

import javax.validation.ValidatorFactory;
import javax.validation.spi.ConfigurationState;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.internal.engine.ValidatorFactoryImpl;

public class RuntimeHibernateValidator extends HibernateValidator {

	@Override
	public ValidatorFactory buildValidatorFactory(ConfigurationState configurationState) {
		return new ValidatorFactoryImpl( configurationState );
	}
}
