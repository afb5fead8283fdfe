/*
 * Declares the data-access contract for one entity type bounded by Entity. It covers lookup by a
 * template carrying the key, listing and filtering with optional parameter maps and int range
 * arguments, and counting. It also covers single and batch insert, update, store and delete, plus
 * factories for Clob and Blob values. Only signatures appear here, so what each flag and overload
 * actually does is fixed by the implementing class.
 */
package it.mice.voila.runtime.dao;

import it.mice.voila.runtime.entity.Entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Collection;
import java.util.Map;

/**
 * @param <T>
 * T should extends the Entity class
 */
public interface Dao<T extends Entity> {
	
	// [FIND]
	
	public T findByPrimaryKey(final T template);
	public T findByPrimaryKey(final T template, boolean checkOnlyIfEntityExistInCache);
	public T findByPrimaryKeyNoCache(final T template);
	
	public boolean existByPrimaryKey(final T template);
	public Collection<T> findAll ();
	public Collection<T> findAll (Boolean useInMemoryEntityCache);
	public Collection<T> findByFilter (T filter, final T example);
	public Collection<T> findByFilter (T filter, final T example, Map<String, Object> parameters);
	public Collection<T> findByFilter (T filter, final T example, Map<String, Object> parameters, int firstResult, int maxResults, String fieldName);

	public Collection<T> findByFilter (T filter, final T example, int firstResult, int maxResults);
	public Collection<T> findByFilter (T filter, final T example, Map<String, Object> parameters, int firstResult, int maxResults);
	public int countByFilter (T filter, final T example);
	public int countByFilter (T filter, final T example, Map<String, Object> parameters);

	// [INSERT]
	
	public T insert (T toBeInserted);
	/**
	 * The batch variants take and return whole collections; whether the returned collection holds
	 * the same instances that were passed in is left to the implementation.
	 */
	public Collection<T> insert (Collection<T> objectsToBeInserted);
	
	// [UPDATE]
	
	public T update (T toBeUpdated);
	public Collection<T> update (Collection<T> objectsToBeUpdated);
	public T store (T toBeUpdated);

	// [DELETE]
	
	public boolean delete (T toBeDeleted);
	public boolean delete(Collection<T> toBeDeleted);
	
	
	public Clob createClob(String content);
	public Clob createClob(Reader reader, long length);
	public Blob createBlob(byte[] bytes);
	/**
	 * Of the Blob and Clob factories, only this stream overload declares IOException, so callers
	 * must handle it or rethrow it.
	 */
	public Blob createBlob(InputStream is) throws IOException;
	public Blob createBlob(InputStream is, int length);
	
	public Collection<T> findAllWithAcl();
	public Collection<T> findAll(Boolean useAclFlag, Boolean useInMemoryEntityCache);
	
}
