package ${packageName!};

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${tableName!}")
public class ${className!}Controller {
}
