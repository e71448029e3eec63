/*
 * Carries one API query outcome: a success flag, the last error, and a typed code and value stored
 * in a map keyed by ExpertOpKey. A new instance starts successful with no error, and setError both
 * records the error and clears the flag.
 */
package com.product.model;

import java.util.HashMap;
import java.util.Map;

/**
 * API查询结果
 */
public class ExpertReponse<K, V> {

    private boolean successful;
    private Object lastError;

    private Map<ExpertOpKey, Object> response;

    public ExpertReponse() {
        this.successful = true;
        this.lastError = null;
        response = new HashMap<ExpertOpKey, Object>();
    }

    //setters

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return this.successful;
    }

    public void setError(final Object lastError) {
        this.setSuccessful(false);
        this.lastError = lastError;
    }

    public Object getLastError() {
        // Returns a fresh placeholder Object rather than null when no error was set, so callers
        // always get a non-null value.
        return lastError == null ? new Object() : lastError;
    }

    public void setCode(final K code) {
        response.put(ExpertOpKey.eokCode, code);
    }

    public void setValue(final V value) {
        response.put(ExpertOpKey.eokValue, value);
    }

    //getters
    @SuppressWarnings("unchecked")
    public K getCode() {
        // An unset code yields null; the unchecked cast holds because setCode is the only writer
        // of this key.
        if (response.containsKey(ExpertOpKey.eokCode)) {
            return (K) response.get(ExpertOpKey.eokCode);
        } else
            return null;
    }

    @SuppressWarnings("unchecked")
    public V getValue() {
        if (response.containsKey(ExpertOpKey.eokValue)) {
            return (V) response.get(ExpertOpKey.eokValue);
        } else
            return null;
    }

}
