/*
 * Type-level, source-retained annotation with a vName string and a format whose default,
 * yyyy-MM-dd, is a date pattern in year, month, day order.
 */
package lombok.extern.shiji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface TagDateFormat {
    public String vName() default "tdf"; 
    public String format() default "yyyy-MM-dd";
}
