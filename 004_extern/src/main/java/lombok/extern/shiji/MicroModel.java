/*
 * Type-level, source-only annotation whose five string members each default to a fixed name; a use
 * site can override any subset, for example only tableName, and keep the other four defaults.
 */
package lombok.extern.shiji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//数据库表映射成 entity , mapper , aService , iService
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface  MicroModel{
    public String tableName() default  "tableA"; 
    public String primaryKey() default  "dataId"; 
    public String serviceName() default  "aService"; 
    public String iServiceName() default "iService";  
    public String exposerName() default "exposer";  
}
