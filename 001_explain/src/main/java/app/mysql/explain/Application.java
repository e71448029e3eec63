/*
 * Boots the application through SpringContext.run, scanning components in this class's package and
 * in the four listed base packages.
 */
package app.mysql.explain;

import com.product.util.SpringContext;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan({"app.mysql","com.product","com.calnotor","com.shiji.core"})
public class Application
{
  public static void main(String[] args)
  {
      SpringContext.run(Application.class, args);
  }
}
