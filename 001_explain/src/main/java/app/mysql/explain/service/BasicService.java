/*
 * Declares an empty service interface that has no methods.
 */
package app.mysql.explain.service;

public interface BasicService {

}
