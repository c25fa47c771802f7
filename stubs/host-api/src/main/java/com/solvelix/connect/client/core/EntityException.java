// Stand-in for the Solvelix Connect host: a failed call whose answer carried an entity.
package com.solvelix.connect.client.core;

public class EntityException extends Exception {

    private final Object entity;

    public EntityException(Object entity) {
        super(String.valueOf(entity));
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
