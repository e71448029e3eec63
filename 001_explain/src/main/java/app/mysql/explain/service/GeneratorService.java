/*
 * Defines the generator contract: load the template list and the defaults, render templates from
 * parameters, and package generated files into a downloadable archive.
 */
package app.mysql.explain.service;

import java.io.IOException;
import java.util.Map;

public interface GeneratorService {
    public String getTemplateConfig() throws IOException;
    public Map<String,String> getResultByParams(Map<String,Object> params) throws Exception;

    public String generateFreeMarkerFile(String group, String packageName, String tableName, String className, Map<String, String> params) throws Exception;

    public String getTemplateDefault() throws IOException;

}
