package it.mice.voila.runtime.springmvc.editors;

import org.springframework.core.convert.converter.Converter;

/**
 * Converte un oggetto qualsiasi nella sua rappresentazione testuale.
 */
public class ObjectToStringConverter implements Converter<Object, String> {

	@Override
	public String convert(Object source) {
		// source is dereferenced here, so it must not be null.
		return source.toString();
	}
}
