/*
 * Gives entities a nullable Long id and serializability, and declares the preInsert and preUpdate
 * hooks that subclasses implement and that callers must invoke themselves before saving.
 */
package com.dev.letmecheck.common;

import java.io.Serializable;

/**
 * Entity支持类
 */
public abstract class BaseEntity<T> implements Serializable {

    //************************************************************************************
    private static final long serialVersionUID = 1L;

    // 实体编号(唯一标识)
    protected Long id;

    //************************************************************************************

    public BaseEntity() {

    }

    public BaseEntity(Long id) {
        // Chaining to the no-arg constructor means any setup placed there also runs when an id is
        // given.
        this();
        this.id = id;
    }

    /**
     * 插入之前执行方法，需要手动调用
     */
    public abstract void preInsert();

    /**
     * 更新之前执行方法，需要手动调用
     */
    public abstract void preUpdate();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
