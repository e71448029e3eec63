/*
 * Renders code templates that are grouped in the classpath file template.json and packs their
 * output into a downloadable archive. getResultByParams renders each selected group's
 * <group>/<name>.ftl files through FreemarkerUtil and returns the text keyed by template name.
 * generateFreeMarkerFile takes text of that shape in params and writes one file per template under
 * the package path. It then zips the top package folder and returns a URL built from the current
 * request. Every path that gets deleted or written is first checked by checkInStoreDir.
 */
package app.mysql.explain.service;

import app.mysql.explain.file.FileComponent;
import app.mysql.explain.utils.FreemarkerUtil;
import app.mysql.explain.utils.MapUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import freemarker.template.TemplateException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class GeneratorServiceImpl implements GeneratorService{
    String templateConfig = null;
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private FileComponent fileComponent;

    /**
     * The null check tests the local variable, which is always null at that point. So
     * template.json is read, and its lines joined with the platform line separator, on every call.
     */
    @Override
    public String getTemplateConfig() throws IOException {
        String templateConfig = null;
        if (templateConfig == null) {
             InputStream inputStream = getClass().getClassLoader().getResourceAsStream("template.json");
             templateConfig = new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .collect(Collectors.joining(System.lineSeparator()));
        }
        return templateConfig;
    }

    /**
     * Reads default.json in the same way on every call and returns its raw text without parsing
     * it.
     */
    @Override
    public String getTemplateDefault() throws IOException {
        String templateConfig = null;
        //使用本地json
        if (templateConfig == null) {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream("default.json");
            templateConfig = new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .collect(Collectors.joining(System.lineSeparator()));
        }
        return templateConfig;
    }

    /**
     * With a group given, only the first entry whose group equals it is rendered, and the loop
     * stops. With no group, every entry is rendered into the same map, so a template name used in
     * two groups keeps the later group's output. If nothing matches, the map holds only tableName.
     */
    @Override
    public Map<String, String> getResultByParams(Map<String, Object> params) throws Exception {

        Map<String,String> result = new HashMap<>(32);
        result.put("tableName", MapUtil.getString(params, "tableName"));
        String templateGroupId = MapUtil.getString(params, "group");
        JSONArray parentTemplates = JSONArray.parseArray(getTemplateConfig());

        for (int i = 0; i < parentTemplates.size(); i++) {
            JSONObject parentTemplateObj = parentTemplates.getJSONObject(i);
            if (!StringUtils.isEmpty(templateGroupId)) {
                if (templateGroupId.equals(parentTemplateObj.get("group"))) {
                    generateFreeMarkerJSONByGroup(parentTemplateObj, params, result);
                    break;
                }
            } else {
                generateFreeMarkerJSONByGroup(parentTemplateObj, params, result);
            }
        }
        return result;
    }


    @Override
    public String generateFreeMarkerFile(String group, String packageName, String tableName, String className,
                                         Map<String, String> params) throws Exception{
        String[] packages = packageName.split("\\.");
        String packageDir = fileComponent.getFileStoreDir() + "/" + packageName.replace(".","/");
        checkInStoreDir(fileComponent.getFileStoreDir() + "/" + packages[0]);
        checkInStoreDir(packageDir);
        checkInStoreDir(packageDir + "/" + className);
        checkInStoreDir(fileComponent.getFileStoreDir() + "/" + String.format("%1$s.zip", tableName));

        //生成文件夹
        fileComponent.deleteFileFolder(fileComponent.getFileStoreDir() + "/" + packages[0]);
        fileComponent.createFileFolder(fileComponent.getFileStoreDir() + "/" + packageName.replace(".","/"));
        JSONArray parentTemplates = JSONArray.parseArray(getTemplateConfig());
        // Adds className to the caller's map, and generateFreeMarkerFileByGroup reads it back to
        // build the file names.
        params.put("className", className);
        for (int i = 0; i < parentTemplates.size(); i++) {
            JSONObject parentTemplateObj = parentTemplates.getJSONObject(i);
            // Only the first entry with a matching group is written. If no entry matches, no
            // template files are written.
            if(group.equals(parentTemplateObj.get("group"))){
                generateFreeMarkerFileByGroup(parentTemplateObj, params, packageName);
                break;
            }
        }
        String fileName = String.format("%1$s.zip", tableName);
        fileComponent.toZip(fileComponent.getFileStoreDir() + "/" + packages[0], fileName);
        // 下载路径
        String downloadURL = String.format("%1$s://%2$s:%3$d/explain/download/%4$s",
                request.getScheme(), request.getServerName(), request.getServerPort(), fileName);
        // Removes the generated tree after zipping, so only the archive remains in the store
        // directory.
        fileComponent.deleteFileFolder(fileComponent.getFileStoreDir() + "/" + packages[0]);
        return downloadURL;
    }


    /**
     * 通过组将codeGenerator模板数据写成文件
     */
    public void generateFreeMarkerFileByGroup(JSONObject parentTemplateObj, Map<String, String> params, String packageName)
            throws TemplateException, IOException {
        // params must hold the rendered text under each template's name, plus className. The
        // group's templates array is fetched again on each pass.
        for (int j = 0; j < parentTemplateObj.getJSONArray("templates").size(); j++) {
            JSONObject childTemplate = parentTemplateObj.getJSONArray("templates").getJSONObject(j);
            //模板
            String str = params.get(childTemplate.get("name"));
            //生成文件
            String className = params.get("className");
            String fileName = fileComponent.getFileStoreDir() + "/" + packageName.replace(".","/") + "/" + className;
            // An unknown template type makes getFullFileName return an empty name. That resolves
            // to the working directory, which is rejected unless it lies inside the store
            // directory.
            String fullFileName = checkInStoreDir(getFullFileName(fileName, childTemplate.get("name").toString()));
            fileComponent.saveFile(fullFileName, str);
        }
    }

    /**
     * 通过组获取codeGenerator模板数据
     */
    public void generateFreeMarkerJSONByGroup(JSONObject parentTemplateObj, Map<String, Object> params,
                                              Map<String,String> result) throws Exception {
        // Each template is rendered from <group>/<name>.ftl with the whole params map as its data.
        // The result replaces any earlier entry with the same name.
        for (int j = 0; j < parentTemplateObj.getJSONArray("templates").size(); j++) {
            JSONObject childTemplate = parentTemplateObj.getJSONArray("templates").getJSONObject(j);

            result.put(childTemplate.getString("name"), FreemarkerUtil.processString(
                    parentTemplateObj.getString("group") + "/" + childTemplate.getString("name") + ".ftl", params));
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before comparing.
     * With base /srv/app/tmp, /srv/app/tmp/com passes, while /srv/app/tmp/../etc becomes
     * /srv/app/etc and throws. /srv/app/tmp2 also throws, because startsWith compares whole name
     * elements. The base itself is rejected too, so the store directory is never returned as a
     * target.
     */
    public String checkInStoreDir(String path) {
        Path base = Paths.get(fileComponent.getFileStoreDir()).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside the file store directory: " + path);
        }
        return path;
    }

    /**
     * Maps a template type to a suffix appended to fileName; for example, controller turns
     * .../User into .../UserController.java. Types that share a suffix, such as DataModel, model
     * and DataFrame, name the same file, so the later template in a group replaces the earlier
     * one. Any unlisted type returns an empty string.
     */
    public String getFullFileName(String fileName, String type){
        String fullFileName = "";
        if(type.equals("DataModel")){
            //数据库实体模型
            fullFileName = fileName + ".java";
        }else if(type.equals("DataService")){
            //数据库interface
            fullFileName = fileName +  "Service.java";
        }else if(type.equals("DataServiceImpl")){
            //数据库实现类
            fullFileName = fileName + "ServiceImpl.java";
        }else if(type.equals("DataExposer")){
            //数据库
            fullFileName = fileName + "Exposer.java";
        }else if(type.equals("PlusModel")){
            //mysql实体模型
            fullFileName = fileName + "Model.java";
        }else if(type.equals("PlusMapper")){
            //mysql的mapper
            fullFileName = fileName + "Mapper.java";
        }else if(type.equals("PlusService")){
            //mysql的service
            fullFileName = fileName + "Service.java";
        }else if(type.equals("PlusServiceImpl")){
            //mysql的serviceImpl
            fullFileName = fileName + "ServiceImpl.java";
        }else if(type.equals("PlusExposer")){
            //mysql的Exposer
            fullFileName = fileName + "ExposerImpl.java";
        }else if(type.equals("mybatis")){
            //mybatis模型
            fullFileName = fileName + ".xml";
        }else if(type.equals("model")){
            //实体模型
            fullFileName = fileName + ".java";
        }else if(type.equals("controller")){
            //web控制器
            fullFileName = fileName + "Controller.java";
        }else if(type.equals("service")){
            //service
            fullFileName = fileName + "Service.java";
        }else if(type.equals("service_impl")){
            //serviceImpl
            fullFileName = fileName + "ServiceImpl.java";
        }else if(type.equals("json")){
            //json
            fullFileName = fileName + ".json";
        }else if(type.equals("xml")){
            //xml
            fullFileName = fileName + ".xml";
        }else if(type.equals("sql")){
            //sql
            fullFileName = fileName + ".txt";
        }
        else if(type.equals("DataFrame")){
            //DataFrame
            fullFileName = fileName + ".java";
        }
        return fullFileName;
    }
}
