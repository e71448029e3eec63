/*
 * Type-level, source-only annotation with four strings and one boolean; autowired defaults to
 * true, so writing the annotation bare gives every default with the flag set.
 */
package lombok.extern.shiji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface TagAutowired {
    public String vName() default "ta"; 
    public String tName() default "com.shiji.feignclient.component.ITagTestComponent";
    public String cName() default "com.shiji.feignclient.component.TagTestComponent";
    public String topic() default "";  
    public boolean autowired() default true; 
}
