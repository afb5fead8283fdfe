/*
 * Bean Validation provider resolver that returns a fixed list holding one
 * RuntimeHibernateValidator, rather than discovering providers on the classpath.
 */
package it.mice.voila.runtime.validator;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ValidationProviderResolver;
import javax.validation.spi.ValidationProvider;

public class RuntimeValidationProviderResolver implements ValidationProviderResolver {

	@Override
	public List<ValidationProvider<?>> getValidationProviders() {
		// Each call builds a new list with a fresh provider instance.
		List<ValidationProvider<?>> providers = new ArrayList<ValidationProvider<?>>();
		
		providers.add( new RuntimeHibernateValidator() );

		return providers;
	}
}
