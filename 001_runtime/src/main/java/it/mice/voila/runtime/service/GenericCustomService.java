/*
 * Abstract base for CustomService implementations, with no behaviour of its own.
 */
package it.mice.voila.runtime.service;

public abstract class GenericCustomService implements CustomService {

	public GenericCustomService() {
		super();
	}

}
