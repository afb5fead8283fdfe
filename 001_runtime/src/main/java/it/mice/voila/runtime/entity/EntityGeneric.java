/*
 * Base class for entities that holds a one-byte lifecycle state and a "checked" flag, and adds
 * helpers that concrete entities build on. Generated-style setters pass values through
 * setIfValueChanged, which moves a loaded entity to the changed state only when the value really
 * differs. The diff helpers read named bean properties from two entities of the same class and
 * collect the differences. saveEntityState stores getObjectDump() in entityStateDump. The
 * image-name helpers build file names from the class name and object key.
 */
package it.mice.voila.runtime.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.mice.voila.runtime.service.EntityService;
import it.mice.voila.runtime.util.GlobalConstants;

import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.pojomatic.Pojomatic;
import org.pojomatic.diff.Difference;
import org.pojomatic.diff.Differences;
import org.pojomatic.diff.NoDifferences;
import org.pojomatic.diff.PropertyDifferences;
import org.pojomatic.diff.ValueDifference;

public abstract class EntityGeneric extends CoreEntityGeneric implements Entity {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Entity is in 'new' state.
   */
  public static final byte ENTITY_STATE_NEW = 1;

  /**
   * Entity is in 'lazy' state.
   */
  public static final byte ENTITY_STATE_LAZY = 11;

  /**
   * Entity is loaded but not changed.
   */
  public static final byte ENTITY_STATE_LOADED = 2;

  /**
   * Entity is loaded and changed.
   */
  public static final byte ENTITY_STATE_CHANGED = 3;

  /**
   * Entity is deleted.
   */
  public static final byte ENTITY_STATE_DELETED = 4;

  /**
   * Prime multiplier for hash code computation.
   */
  public static final int HASH_CODE_NUMBER = 29;

  /**
   * Entity state, 'new' by default.
   */
  @JsonProperty
  private byte internalEntityState = ENTITY_STATE_NEW;

  // Temporary checked flag.
  private boolean checked = false;

  public boolean isNewEntity(){
    return (this.internalEntityState == ENTITY_STATE_NEW);
  }

  /**
   * True for state 1 (new) or state 11 (lazy). Loaded, changed and deleted entities give false.
   */
  public boolean isNewOrLazyEntity(){
    return (this.internalEntityState == ENTITY_STATE_NEW) || (this.internalEntityState == ENTITY_STATE_LAZY);
  }

  public boolean isLazyEntity(){
    return (this.internalEntityState == ENTITY_STATE_LAZY);
  }

  public boolean isLoadedEntity(){
    return (this.internalEntityState == ENTITY_STATE_LOADED);
  }

  public boolean isChangedEntity(){
    return (this.internalEntityState == ENTITY_STATE_CHANGED);
  }

  public boolean isDeletedEntity(){
    return (this.internalEntityState == ENTITY_STATE_DELETED);
  }

  public byte getInternalEntityState(){
    return this.internalEntityState;
  }

  public void setInternalEntityStateToNew(){
    this.internalEntityState = ENTITY_STATE_NEW;
  }

  public void setInternalEntityStateToLoaded(){
    this.internalEntityState = ENTITY_STATE_LOADED;
  }

  public void setInternalEntityStateToChanged(){
    this.internalEntityState = ENTITY_STATE_CHANGED;
  }

  /**
   * Only state 2 (loaded) becomes 3 (changed). New, lazy and deleted entities keep their state, so
   * edits to an entity that was never loaded do not mark it changed.
   */
  public void setInternalEntityStateToChangedIfLoaded(){
    if (isLoadedEntity()){
      setInternalEntityStateToChanged();
    }
  }

  public void setInternalEntityStateToDeleted(){
    this.internalEntityState = ENTITY_STATE_DELETED;
  }

  public void setInternalEntityStateToLazy(){
    this.internalEntityState = ENTITY_STATE_LAZY;
  }

  /**
   * Any byte is accepted without checking it against the ENTITY_STATE_ constants. A value outside
   * them makes every is...Entity predicate return false.
   */
  @Override
  public void setInternalEntityState(byte internalState) {
    this.internalEntityState = internalState;
  }

  @Override
  public boolean isNewPkFilledEntity(Entity entity) {
    // Null-safe. This uses !isPkNull(), while the lazy variant below uses isPkNotNull().
    return ((entity != null) && (entity.isNewEntity() && !entity.isPkNull()));
  }
  
  public boolean isNewPkFilledEntity() {
    return isNewPkFilledEntity(this);
  }
  
  @Override
  public boolean isLazyPkFilledEntity(Entity entity) {
    return ((entity != null) && (entity.isLazyEntity() && entity.isPkNotNull()));
  }
  
  public boolean isLazyPkFilledEntity() {
    return isLazyPkFilledEntity(this);
  }

  public void setChecked(boolean check) {
    this.checked = check;
  }

  public boolean isChecked() {
    return this.checked;
  }

  /**
   * Returns an existing reference unchanged. A null entity with a null key stays null. Otherwise
   * the service creates a fresh instance and marks it lazy. The key is not set on it here.
   */
  protected <T extends Entity> T initEntityIfNull(T theEntity, Object key, EntityService<T> service){
    if (theEntity == null){
      if (key == null) {
        return null;
      }
      theEntity = service.newEntity();
      theEntity.setInternalEntityStateToLazy();
    }
    return theEntity;
  }

  /**
   * Object.clone gives a shallow copy, so the state byte, the checked flag and the dump string are
   * copied, and referenced objects are shared. Entity extends Cloneable, so this does not fail.
   */
  @SuppressWarnings("unchecked")
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public String getObjectTitle(){
    return getObjectKey();
  }

  public String getIconImageName() {
    return getImageName("icon");
  }

  public String getBannerImageName() {
    return getImageName("banner");
  }

  /**
   * A new entity gets "#". Otherwise, for class Order with key "A/1" and field "icon", the result
   * is "Order_A_1_icon.image".
   */
  public String getImageName(String fieldName) {
    if (this.isNewEntity()){
      return "#";
    }
    return this.getClass().getSimpleName() + "_" + replaceInvalidFileChars(getObjectKey()) + "_" + fieldName + ".image";
  }

  protected String replaceInvalidFileChars(String objectKey) {
    // Each of < > : " \ / | ? * becomes an underscore.
    return objectKey.replaceAll("[\\<\\>\\:\\\"\\\\\\/\\|\\?\\*]", "_");
  }

  public String getEntityStateDump() {
    return this.entityStateDump;
  }

  public void setEntityStateDump(String entityStateDump) {
    this.entityStateDump = entityStateDump;
  }

  /**
   * Takes a snapshot of the current dump into entityStateDump.
   */
  public void saveEntityState() {
    this.setEntityStateDump(this.getObjectDump());
  }

  protected String getRowIdFieldDelimiter() {
    return GlobalConstants.ROW_ID_FIELD_NEW_DELIMITER;
  }
  @Override
  public String toString() {
    return Pojomatic.toString(this);
  }

  /**
   * Stays null until saveEntityState or setEntityStateDump is called.
   */
  private String entityStateDump = null;

  protected <T> T setIfValueChanged(T currentValue, T newValue) {
    return setIfValueChanged(currentValue, newValue, null);
  }

  /**
   * A non-null upperCase switches to case-insensitive comparison. Example: current "abc", new
   * "ABC", upperCase TRUE: equalsIgnoreCase matches, so nothing changes and "abc" is returned.
   * When the value does change, the entity becomes changed (only if it was loaded) and the new
   * value comes back upper- or lower-cased. The caller must assign the result to its field.
   */
  protected <T> T setIfValueChanged(T currentValue, T newValue, Boolean upperCase) {
    if (isValueChanged(currentValue, newValue, (upperCase!=null))) {
      setInternalEntityStateToChangedIfLoaded();
      if (upperCase == null) {
        return newValue;
      } else if (upperCase) {
        return (T) StringUtils.upperCase((String) newValue);
      } else {
        return (T) StringUtils.lowerCase((String) newValue);
      }
    }
    return currentValue;
  }

  // Hook for subclasses that load lazy entities.
  protected void checkLazyLoading() {

    }

  /**
   * Calls the checkLazyLoading hook, which does nothing in this class.
   */
  public void loadEntity() {
    checkLazyLoading();
  }

  @Override
  public Differences diff(Entity theEntity) {
    // Rejects null and other classes; the base class itself always reports no differences.
    if (theEntity == null) throw new IllegalArgumentException("Given parameter cannot be null!");
    if (!getClass().equals(theEntity.getClass())) {
      throw new IllegalArgumentException("Given parameter is not of the same type of " + this);
    }
    return NoDifferences.getInstance();
  }

  protected Differences finalizeDiffs(List<Difference> diffs) {
    // An empty list gives the shared NoDifferences instance; otherwise the list is wrapped in
    // PropertyDifferences.
    if (diffs.size() == 0) return NoDifferences.getInstance();
    else return new PropertyDifferences(diffs);
  }

  /**
   * Reads the simple property by name on both entities and appends a ValueDifference when they
   * differ. If both values are null, nothing is recorded. Any reflection failure is rethrown as a
   * RuntimeException.
   */
  protected void computeDiff(List<Difference> diffs, Entity otherEntity, String propertyName) {
    try {
      Object leftValue = PropertyUtils.getSimpleProperty(this, propertyName);
      Object rightValue = PropertyUtils.getSimpleProperty(otherEntity, propertyName);

      if (leftValue == null && rightValue == null) return;
      // The null tests come first, so leftValue is non-null by the time equals is reached.
      if ((leftValue == null && rightValue != null) ||
          (leftValue != null && rightValue == null) ||
          !leftValue.equals(rightValue)) {
        // When either side is an Entity, the difference records the object titles (keys) instead
        // of the entity objects. A null side is recorded as null.
        if (!(leftValue instanceof Entity) && !(rightValue instanceof Entity)) {
          diffs.add(new ValueDifference(propertyName, leftValue, rightValue));
        } else {
          Entity leftEntity = (Entity)leftValue;
          Entity rightEntity = (Entity)rightValue;
          diffs.add(new ValueDifference(propertyName,
              (leftEntity != null)?leftEntity.getObjectTitle():null,
              (rightEntity != null)?rightEntity.getObjectTitle():null));
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  }
