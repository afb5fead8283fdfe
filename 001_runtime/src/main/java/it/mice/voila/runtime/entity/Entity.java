package it.mice.voila.runtime.entity;

import java.io.Serializable;

import org.pojomatic.diff.Differences;

/**
 * Basic management required by any object that has to be managed by runtime
 */
public interface Entity extends CoreEntity, Cloneable {
  /**
   * @return true if the entity is in 'new' state otherwise false
   */
  public boolean isNewEntity();
  
  /**
   * @return true if the entity is in 'lazy' state otherwise false
   */
  public boolean isLazyEntity();
  
  /**
   * @return true if the entity is in 'loaded' state otherwise false
   */
  public boolean isLoadedEntity();
  
  /**
   * @return true if the entity is in 'changed' state otherwise false
   */
  public boolean isChangedEntity();
  
  /**
   * @return true if the entity is in 'deleted' state otherwise false
   */
  public boolean isDeletedEntity();
  
  /**
   * @return 1 if the entity is in 'new' state, 2 if the entity is in 'loaded' state, 3 if the entity is in 'changed' state, 4 if the entity is in 'deleted' state and 11 if the entiy is in 'lazy' state
   */
  public byte getInternalEntityState();
  
  /**
   * These setters change state unconditionally. Only setInternalEntityStateToChangedIfLoaded looks
   * at the current state.
   */
  public void setInternalEntityStateToNew();
  
  public void setInternalEntityStateToLoaded();
  
  /**
   * Places the entity in 'changed' state.
   */
  public void setInternalEntityStateToChanged();

  public void setInternalEntityStateToLazy();

  /**
   * Calling this method only places the entity in 'changed' state if the entity is in 'loaded' state, otherwise
   * it does not change the status.
   */
  void setInternalEntityStateToChangedIfLoaded();

  /**
   * Calling this method only places the entity in 'deleted' state
   */
  public void setInternalEntityStateToDeleted();

  /**
   * Sets the status for the entity to a specific value
   */
  public void setInternalEntityState(byte internalState);

  /**
   * Checks whether the given entity is in a 'new' state and it has its PK not null.
   *
   * @param entity The entity to check.
   * @return True if the given entity is in a 'new' state and it has its PK not null, otherwise false.
   */
  public boolean isNewPkFilledEntity(Entity entity);

  /**
   * 
   * @param entity
   * @return True if the given entity is in a 'lazy' state and it has its PK not null, otherwise false.
   */
  public boolean isLazyPkFilledEntity(Entity entity);

  /**
   * 
   * @return True if the entity is in a 'new' or 'lazy' state, otherwise false.
   */
  public boolean isNewOrLazyEntity();
  
  /**
   * This flag is kept apart from the entity state; setting it does not change the state.
   */
  public void setChecked(boolean check);

  public boolean isChecked();
  
  /**
   * Declared public so callers can clone through the interface, since Object.clone is protected.
   */
  public Object clone() throws CloneNotSupportedException;

  public String getObjectTitle();

  public Serializable getEntityId();

  public String getEntityStateDump();

  public void setEntityStateDump(String entityStateDump);

  /**
   * EntityGeneric rejects null and entities of another class with IllegalArgumentException.
   */
  Differences diff(Entity theObject);
}
