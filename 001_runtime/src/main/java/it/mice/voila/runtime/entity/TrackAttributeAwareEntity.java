/*
 * Entity that exposes hooks for tracking insert and update attributes.
 */
package it.mice.voila.runtime.entity;

public interface TrackAttributeAwareEntity extends Entity {
    void trackInsertAttribute();
    
    void trackUpdateAttribute();
}
