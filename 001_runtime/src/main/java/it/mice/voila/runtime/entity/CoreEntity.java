package it.mice.voila.runtime.entity;

import java.io.Serializable;

/**
 * Core entity functionality
 */
public interface CoreEntity extends Serializable {
    /**
     * @return the key for the object: i.e. all the PK in a defined format that the developer
     * thinks it will numericly identify the object otherwise an empty string.
     */
    public String getObjectKey();
    
    public void setObjectKey(String objectKey);

    /**
     * @return the dump of all meaningful inner properties of the object.
     */
    public String getObjectDump();
    
    public void setObjectDump(String objectDump);

    /**
     * isPkNull and isPkNotNull are separate methods. EntityGeneric uses !isPkNull for new entities
     * and isPkNotNull for lazy ones.
     */
    public boolean isPkNull();

    public boolean isPkNotNull();

    public CoreEntity getThis();

}
