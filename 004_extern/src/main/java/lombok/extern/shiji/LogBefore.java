/*
 * Method-level annotation carrying a level string that defaults to "info"; SOURCE retention drops
 * it after compilation, so reflection cannot see it.
 */
package lombok.extern.shiji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface LogBefore {
    public String level() default "info";
}
