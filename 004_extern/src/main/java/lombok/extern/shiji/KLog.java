/*
 * Type-level annotation with one topic string, empty by default, kept only in source and absent
 * from class files.
 */
package lombok.extern.shiji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface KLog {
    public String topic() default ""; 
}
