/*
 * Source-retained marker for types with four string members, each with a default; with SOURCE
 * retention the values exist only during compilation, for annotation processors.
 */
package lombok.extern.shiji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface ExtService {
    public String vName() default "log"; 
    public String tName() default "com.example.log.KLog";
    public String fName() default "com.example.log.KLoggerFactory.getLogger";
    public String topic() default ""; 
}
