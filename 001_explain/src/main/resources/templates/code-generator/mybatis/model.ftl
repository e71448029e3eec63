package ${packageName!};

/**
 * table ${tableName!}
 */
public class ${className!} {
<#list fields![] as field>
    private ${field.type!"String"} ${field.name};
</#list>
}
