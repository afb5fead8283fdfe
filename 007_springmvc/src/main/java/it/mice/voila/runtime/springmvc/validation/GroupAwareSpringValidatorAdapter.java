package it.mice.voila.runtime.springmvc.validation;

import javax.validation.Validator;

import org.springframework.validation.beanvalidation.SpringValidatorAdapter;

/**
 * Adapter Spring di un validator JSR-303 che valida per gruppi: i gruppi si passano come
 * hint a validate(target, errors, groups...).
 */
public class GroupAwareSpringValidatorAdapter extends SpringValidatorAdapter {

	/**
	 * Nothing is added here. Groups reach validate as validation hints through
	 * SpringValidatorAdapter.
	 */
	public GroupAwareSpringValidatorAdapter(Validator targetValidator) {
		super(targetValidator);
	}
}
