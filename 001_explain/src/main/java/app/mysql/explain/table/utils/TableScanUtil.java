/*
 * Empty utility class with no members, holding no state or behavior.
 */
package app.mysql.explain.table.utils;

public class TableScanUtil {
}
