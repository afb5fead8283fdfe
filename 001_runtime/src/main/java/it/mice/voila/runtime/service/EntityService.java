/*
 * Contract for data access on one entity type: listing, filtered and paged search, counting, key
 * lookup, and insert, update and delete, with existence, duplicate and parent checks and diff
 * computation. Spring's @Transactional on the interface marks its operations as transactional.
 */
package it.mice.voila.runtime.service;

import it.mice.voila.runtime.entity.Entity;
import it.mice.voila.runtime.entity.EntityDiffAdapter;
import it.mice.voila.runtime.util.UserMessages;

import java.util.Collection;
import java.util.Map;

import org.pojomatic.diff.Differences;
import org.springframework.transaction.annotation.Transactional;

/**
 * EntityService<T extends Entity> contains methods used to handle
 * database interaction over a specific data entity
 * 
 *
 */
@Transactional
public interface EntityService<T extends Entity> {
	   
    public Collection<T> listAll();
    
    public Collection<T> listAll(Boolean cacheable);
      
    public Collection<T> search(T theEntityFrom, T theEntityTo);

	public Collection<T> searchWithCriteria(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap);    
    
    public Collection<T> searchWithPage(T theEntityFrom, T theEntityTo, int firstResult, int maxResult);

	public Collection<T> searchWithPageAndCriteria(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap, int firstResult, int maxResult);
	
	/**
	 * Returns a map so that a page and its total travel together: GenericEntityService puts the
	 * page under "list" and the total under "size".
	 */
	public Map<String, Object> searchWithCriteriaPagingAndSort(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap, int firstResult, int maxResult, String orderBy);
	
	public int count(T theEntityFrom, T theEntityTo);
	
	public int countWithCriteria(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap);
    
    public T newEntity();
    
    public T findByObjectKey(Object objectKey);
	
    public T detail(T theEntity);

    public T detail(T theEntity, boolean useAcl);
    
    public T detailNoCache(T theEntity);
    
    public boolean exist(T theEntity);

    public T insert(T theEntity);
    
    public T insert(T theEntity, String userId);

	public T insert(T theEntity, String userId, EntityDiffAdapter diffAdapter);

	/**
	 * The two flags let callers skip the parent-relation and duplicate-key checks, which the
	 * shorter overloads turn on.
	 */
	public T insert(T theEntity, String userId, EntityDiffAdapter diffAdapter, boolean checkParentRelation, boolean checkDuplicate);
    
    public T update(T theEntity);
    
    public T update(T theEntity, String userId);
    
	public T update(T theEntity, String userId, EntityDiffAdapter diffAdapter);

	/**
	 * Update has no duplicate check; only the parent-relation check can be switched off.
	 */
	public T update(T theEntity, String userId, EntityDiffAdapter diffAdapter, boolean checkParentRelation);
    
    public boolean delete(T theEntity);
    
    /**
     * Records a missing entity by adding to userMessages rather than throwing.
     */
    public void ensureExist(T theEntity, UserMessages userMessages, String entityName);
	
    public void checkParentRelation(T theEntity);
    
	public void checkDuplicate(T theEntity);
	
	public T firstElement(Collection<T> list);
	
	/**
	 * Reads the "list" entry produced by searchWithCriteriaPagingAndSort.
	 */
	public T firstElement(Map<String, Object> map);	
	
	public Differences computeDifferences(T theEntity);
	
	public Collection<T> listAll(Boolean cacheable, Boolean useAcl);	
	
}
