/*
 * Renders FreeMarker templates to strings from two sources. One is a shared configuration that
 * loads from the classpath folder templates/code-generator; the other is a new configuration per
 * call that loads from a filesystem directory. Both read templates as UTF-8 at compatibility level
 * 2.3.31.
 */
package app.mysql.explain.utils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

public class FreemarkerUtil {

    /**
     * 代码生成模板(classpath templates/code-generator)
     */
    private static final Configuration configuration = newConfiguration();

    static {
        // Static initializers run in order, so the loader is set right after the field and before
        // any method can use it.
        configuration.setClassForTemplateLoading(FreemarkerUtil.class, "/templates/code-generator");
    }

    private static Configuration newConfiguration() {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }

    private static String process(Template template, Map<String, Object> params) throws IOException, TemplateException {
        StringWriter writer = new StringWriter();
        template.process(params, writer);
        return writer.toString();
    }

    /**
     * 渲染classpath模板 group/name.ftl
     */
    public static String processString(String templateName, Map<String, Object> params) throws IOException, TemplateException {
        // templateName is relative to that folder, e.g. "java/model.ftl" loads
        // /templates/code-generator/java/model.ftl; the shared configuration caches parsed
        // templates.
        return process(configuration.getTemplate(templateName), params);
    }

    /**
     * 渲染目录dirPath下的模板文件
     */
    public static String genarateByTemplatePath(Map<String, Object> model, String templateFileName, String dirPath) throws IOException, TemplateException {
        // A fresh configuration keeps this directory out of the shared loader, so parsed templates
        // are not cached between calls.
        Configuration cfg = newConfiguration();
        cfg.setDirectoryForTemplateLoading(new File(dirPath));
        return process(cfg.getTemplate(templateFileName), model);
    }
}
