/*
 * Wraps the inherited insert, query, update and delete callbacks of the JDBC component in one
 * read-write lock, so queries can overlap each other while each write runs alone. The lock is
 * static, so every instance of every subclass shares it.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 读写锁同步的JDBCCompomentServiceImpl抽象类
 */
public abstract class RwSyncJDBCCompomentServiceImpl<T> extends JDBCCompomentServiceImpl<T> {

    /**
     * A thread holding the read lock must not request the write lock, since ReentrantReadWriteLock
     * does not upgrade; the write holder may take the read lock.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected static final ReentrantReadWriteLock.ReadLock READ_LOCK = lock.readLock();
    protected static final ReentrantReadWriteLock.WriteLock WRITE_LOCK = lock.writeLock();

    public RwSyncJDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(mybatisTemplate, collectionName, keyfieldName);
    }

    @Override
    public ServiceResponse onInsertCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {

        // Locking before the try means the finally only unlocks a lock that is actually held.
        WRITE_LOCK.lock();
        try {
            return super.onInsertCallback(session, paramsObject, callback);
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    @Override
    public ServiceResponse onQueryCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {

        // Shared lock: concurrent queries run together but wait for any write in progress.
        READ_LOCK.lock();
        try {
            return super.onQueryCallback(session, paramsObject, callback);
        } finally {
            READ_LOCK.unlock();
        }
    }

    @Override
    public ServiceResponse onUpdateCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
        WRITE_LOCK.lock();
        try {
            return super.onUpdateCallback(session, paramsObject, callback);
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    @Override
    public ServiceResponse onDeleteCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {

        WRITE_LOCK.lock();
        try {
            return super.onDeleteCallback(session, paramsObject, callback);
        } finally {
            WRITE_LOCK.unlock();
        }
    }
}
