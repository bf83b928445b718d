/*
 * Abstract entity base that adds a string delete flag to BaseEntity. The no-argument constructor
 * sets the flag to "0", while the id constructor leaves it null. preInsert and preUpdate do
 * nothing here, so subclasses override them to act before saves.
 */
package com.dev.letmecheck.common;

/**
 * 数据Entity类
 */
public abstract class DataEntity<T> extends BaseEntity<T> {

	//************************************************************************************
	private static final long serialVersionUID = 1L;

    // 状态条件
    protected String delFlag;

    //************************************************************************************

    public DataEntity() {
        super();
        this.delFlag = "0";
    }

    public DataEntity(Long id) {
        super(id);
    }

    /**
     * 插入之前执行方法
     */
    @Override
    public void preInsert() {

    }

    /**
     * 更新之前执行方法
     */
    @Override
    public void preUpdate() {

    }

    public void setDelFlag(String delFlag) {
        this.delFlag = delFlag;
    }

    public String getDelFlag(){
        return this.delFlag;
    }
}
