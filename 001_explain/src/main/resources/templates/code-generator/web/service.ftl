package ${packageName!};

/**
 * service of table ${tableName!}
 */
public interface ${className!}Service {
}
