/*
 * Holds three shared Integer account state codes: locked, normal, change.
 */
package com.product.model;

public interface AccountConstantState {
    static final Integer LOCKED = -1, NORMAL = 0, CHANGE = 99;
}
