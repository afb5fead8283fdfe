package it.mice.voila.runtime.springmvc.controller;

import it.mice.voila.runtime.entity.Entity;
import it.mice.voila.runtime.service.EntityService;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.util.Collection;

/**
 * Base class for Controller that need to handle the list of entities.
 * Provides caching/re-utilization of entity list for current request.
 *
 */
public abstract class AbstractListHandler {

	/**
	 * Gets the entity list using the given service.
	 * 
	 * @param service
	 */
	protected <T extends Entity> Collection<T> getList(EntityService<T> service) {
		return getList(service, false);
	}
	
	protected <T extends Entity> Collection<T> getList(EntityService<T> service, boolean cacheable) {
		return getList(service, cacheable, false);
	}

	/**
	 * Lists are cached per request under the service class name plus ".findAll" or
	 * ".findAllWithAcl", so ACL and non-ACL lists stay apart. The cacheable flag is not part of
	 * the key; later calls in the same request get the first result.
	 */
	protected <T extends Entity> Collection<T> getList(EntityService<T> service, boolean cacheable, boolean useAcl) {
		String attrId = service.getClass().getName() + (useAcl ? ".findAllWithAcl" : ".findAll");
		@SuppressWarnings("unchecked")
		Collection<T> cachedResult = (Collection<T>) SpringMvcUtil.getRequest().getAttribute(attrId);
		// A null from listAll is never served from the cache: the next call queries again.
		if (cachedResult == null) {
			cachedResult = service.listAll(cacheable, useAcl);
			SpringMvcUtil.getRequest().setAttribute(attrId, cachedResult);
		}
		return cachedResult;
	}
}
