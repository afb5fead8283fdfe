package it.mice.voila.runtime.service;

import it.mice.voila.runtime.dao.Dao;
import it.mice.voila.runtime.entity.Entity;
import it.mice.voila.runtime.entity.EntityDiffAdapter;
import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.util.UserMessages;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pojomatic.diff.Differences;
import org.pojomatic.diff.NoDifferences;
import org.springframework.context.support.DefaultMessageSourceResolvable;

/**
 * GenericService applies the CRUD operation to each defined entity
 * 
 *
 */
public abstract class GenericEntityService<T extends Entity> implements EntityService<T> {

	private static Log logger = LogFactory.getLog(GenericEntityService.class);

	private Dao<T> dao;

	public GenericEntityService() {
		super();
	}

	public Dao<T> getDao() {
		return dao;
	}

	public void setDao(Dao<T> dao) {
		this.dao = dao;
	}

	/**
	 * Returns the list of Entity's instances
	 */
	public Collection<T> listAll() {
		return getDao().findAll();
	}

	/**
	 * Returns the list of Entity's instances
	 */
	public Collection<T> listAll(Boolean cacheable) {
		return getDao().findAll(cacheable);
	}

	/**
	 * Returns the list of Entity's instances
	 */
	public Collection<T> listAll(Boolean cacheable, Boolean useAcl) {
		return getDao().findAll(useAcl, cacheable);
	}

	public Collection<T> search(T theEntityFrom, T theEntityTo) {
		return getDao().findByFilter(theEntityFrom, theEntityTo);
	}

	public Collection<T> searchWithCriteria(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap) {
		return getDao().findByFilter(theEntityFrom, theEntityTo, criteriaMap);
	}

	/**
	 * Execute a search where the resultset is limited by firstResult and
	 * maxResult.
	 * 
	 * @param theEntityFrom
	 * @param theEntityTo
	 * @param firstResult
	 * @param maxResult
	 * @return
	 */
	public Collection<T> searchWithPage(T theEntityFrom, T theEntityTo, int firstResult, int maxResult) {
		return getDao().findByFilter(theEntityFrom, theEntityTo, firstResult, maxResult);
	}

	public Collection<T> searchWithPageAndCriteria(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap,
			int firstResult, int maxResult) {
		return getDao().findByFilter(theEntityFrom, theEntityTo, criteriaMap, firstResult, maxResult);
	}

	public Map<String, Object> searchWithCriteriaPagingAndSort(T theEntityFrom, T theEntityTo,
			Map<String, Object> criteriaMap, int firstResult, int maxResult, String orderBy) {

		// A null map becomes an empty one, so the find and the count receive the same non-null
		// criteria.
		if (criteriaMap == null)
			criteriaMap = new HashMap<String, Object>();

		Map<String, Object> retMap = new HashMap<String, Object>();

		Collection<T> list = getDao().findByFilter(theEntityFrom, theEntityTo, criteriaMap, firstResult, maxResult,
				orderBy);

		retMap.put("list", list);

		// A separate count query runs only when paging and the page cannot show the total. Example
		// with maxResult 20: from row 0 with 7 rows the size is 7; with a full 20 rows, or
		// starting from row 40, the count is queried.
		int totRecords = 0;
		if ((maxResult > 0) && ((firstResult > 0) || (list.size() == maxResult))) {
			totRecords = countWithCriteria(theEntityFrom, theEntityTo, criteriaMap);
		} else {
			totRecords = list.size();
		}
		retMap.put("size", new Integer(totRecords));

		return retMap;
	}

	public int count(T theEntityFrom, T theEntityTo) {
		return getDao().countByFilter(theEntityFrom, theEntityTo);
	}

	public int countWithCriteria(T theEntityFrom, T theEntityTo, Map<String, Object> criteriaMap) {
		return getDao().countByFilter(theEntityFrom, theEntityTo, criteriaMap);
	}

	public abstract T newEntity();

	/**
	 * objectKey must not be null. The lookup goes through detail, so the ACL is applied.
	 */
	public T findByObjectKey(Object objectKey) {
		T theEntity = newEntity();
		theEntity.setObjectKey(objectKey.toString());
		return detail(theEntity);
	}

	/**
	 * Returns the detail of an instance on the basis of the primary key in
	 * main. The fields representing the primary key must be set before calling
	 * this method
	 * 
	 * @param theEntity
	 * @return the found entity instance
	 */
	public T detail(T theEntity) {
		return detail(theEntity, true);
	}

	public T detail(T theEntity, boolean useAcl) {
		return getDao().findByPrimaryKey(theEntity, useAcl);
	}

	public T detailNoCache(T theEntity) {
		return getDao().findByPrimaryKeyNoCache(theEntity);
	}

	/**
	 * check the existence of a specific primary key identify object in the
	 * entity
	 * 
	 * @param theEntity
	 * @return
	 */
	public boolean exist(T theEntity) {
		return getDao().existByPrimaryKey(theEntity);
	}

	/**
	 * inserts the Entity's object instance in the database
	 * 
	 * @param theEntity
	 * @return theEntity
	 */
	public T insert(T theEntity) {
		return insert(theEntity, null);
	}

	/**
	 * inserts the Entity's object instance in the database
	 * 
	 * @param theEntity
	 * @return theEntity
	 */
	public T insert(T theEntity, String userId) {
		return insert(theEntity, userId, null);
	}

	public T insert(T theEntity, String userId, EntityDiffAdapter diffAdapter) {
		return insert(theEntity, userId, diffAdapter, true, true);
	}

	public T insert(T theEntity, String userId, EntityDiffAdapter diffAdapter, boolean checkParentRelation,
			boolean checkDuplicate) {
		// Parent and duplicate checks run before the insert, so a failing check leaves the
		// database untouched.
		if (checkParentRelation)
			checkParentRelation(theEntity);

		if (checkDuplicate)
			checkDuplicate(theEntity);

		// diffs can differ from NoDifferences only when diffAdapter was given, which is what the
		// check after the insert depends on.
		Differences diffs = NoDifferences.getInstance();
		if (diffAdapter != null) {
			// Differences are computed before the DAO call, from the entity state as passed in.
			diffs = computeDifferences(theEntity);
		}

		T result = getDao().insert(theEntity);

		// The adapter is told about changes only after the DAO insert has returned without
		// throwing.
		if (!diffs.areEqual())
			diffAdapter.manageDiff(diffs);
		return result;

	}

	/**
	 * Updates the Entity's object instance in the database
	 * 
	 * @param theEntity
	 * @return theEntity
	 */
	public T update(T theEntity) {
		return update(theEntity, null);
	}

	/**
	 * Updates the Entity's object instance in the database
	 * 
	 * @param theEntity
	 * @return theEntity
	 */
	public T update(T theEntity, String userId) {
		return update(theEntity, userId, null);
	}

	public T update(T theEntity, String userId, EntityDiffAdapter diffAdapter) {
		return update(theEntity, userId, diffAdapter, true);
	}

	public T update(T theEntity, String userId, EntityDiffAdapter diffAdapter, boolean checkParentRelation) {

		if (checkParentRelation)
			checkParentRelation(theEntity);

		// Same rule as insert: a non-empty diff implies a non-null diffAdapter.
		Differences diffs = NoDifferences.getInstance();
		if (diffAdapter != null) {
			diffs = computeDifferences(theEntity);
		}

		T result = getDao().update(theEntity);

		if (!diffs.areEqual())
			diffAdapter.manageDiff(diffs);
		return result;
	}

	/**
	 * Deletes the Entity's object instance in the database
	 * 
	 * @param theEntity
	 * @return
	 */
	public boolean delete(T theEntity) {
		return getDao().delete(theEntity);
	}

	/**
	 * Verifica che effettivamente l'entity passata come parametro sia ancora
	 * presente nel db (oltre che in memoria), altrimenti aggiunge un errore alla
	 * lista di UserMessages (errore utente).
	 * 
	 * @param theEntity
	 * @param userMessages
	 * @param entityName
	 */
	public void ensureExist(T theEntity, UserMessages userMessages, String entityName) {
		// Null entities and entities without a primary key are skipped. Otherwise userMessages
		// must not be null. A missing row adds a message instead of throwing.
		if (theEntity != null && !theEntity.isPkNull()) {
			if (!exist(theEntity)) {
				userMessages.add(new UserMessage("message.genericNotFound", entityName, theEntity.getObjectTitle()));
			}
		}
	}

	/**
	 * Method to verify if there are entity's relation in the database which
	 * parents (one or more join) entity which kind is the same of theEntity.
	 * This method has no body in the generic service definition, it is
	 * implemented in the concrete services where parent relation tree is
	 * handled.
	 * 
	 * @param entity
	 */
	public void checkParentRelation(T entity) {
	}

	/**
	 * Execute a check to verify that there are no objects inside the database
	 * having the same objectKey of theEntity. If there already is an object
	 * inside the database with this objectKey an BussinessException is thrown
	 * with a GenericDupKey error message, nothing to do in the opposite case.
	 * 
	 * @param theEntity
	 */
	public void checkDuplicate(T theEntity) {
		// Entities without a primary key are never reported as duplicates.
		if (theEntity.isPkNotNull()) {
			if (exist(theEntity)) {
				UserMessages userMessages = new UserMessages();

				// The label key is built from the class's simple name; for example, a class
				// Customer gives "label.theCustomer".
				UserMessage msg = new UserMessage("message.genericDupKey",
						new DefaultMessageSourceResolvable("label.the" + getEntityName(theEntity)),
						theEntity.getObjectTitle());
				userMessages.add(msg);
				throw new BusinessException(userMessages);
			}
		}
	}

	/**
	 * NON esegue il fetch dall'iteratore ma si limita a restituire il primo
	 * elemento, se presente, altrimenti null.
	 */
	public T firstElement(Collection<T> list) {
		// Checking size first avoids calling next on an empty iterator.
		if (list != null && list.size() != 0) {
			return list.iterator().next();
		}
		return null;
	}

	public T firstElement(Map<String, Object> map) {
		if (map != null && map.get("list") != null) {
			// Expects the map shape produced by searchWithCriteriaPagingAndSort.
			Collection<T> list = (Collection<T>) map.get("list");
			return this.firstElement(list);
		}
		return null;
	}

	private String getEntityName(T theEntity) {
		return theEntity.getClass().getSimpleName();
	}

	public Differences computeDifferences(T theEntity) {

		// Two cases get a diff: a changed entity with a state dump, compared against its dumped
		// state, or a new entity without a dump, compared against a blank entity so every set
		// field counts as a difference. Every other combination reports no differences.
		if ((theEntity.getEntityStateDump() != null && theEntity.isChangedEntity())
				|| theEntity.getEntityStateDump() == null && theEntity.isNewEntity()) {
			T theOldEntity = newEntity();
			if (theEntity.getEntityStateDump() != null)
				theOldEntity.setObjectDump(theEntity.getEntityStateDump());
			return theEntity.diff(theOldEntity);
		}
		return NoDifferences.getInstance();

	}

}
