/*
 * HTTP endpoints under /explain that forward to two services: the FreeMarker code generator
 * (template list, defaults, preview, generate) and the Maven project service (base versions,
 * per-version config, empty-project generation, the mvn endpoint, namespace and dataId lookups).
 * Bodies that arrive as raw strings are parsed with fastjson here before the service sees them.
 * Any exception from these handlers ends in onError, which logs it and answers 500 with a one-key
 * error map.
 */
package app.mysql.explain.controller;

import app.mysql.explain.component.MavenProjectServiceImpl;
import app.mysql.explain.service.GeneratorService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 代码生成器(FreeMarker)与maven项目生成器的http入口, 生成的zip经 /explain/download/{file} 下载
 */
@RequestMapping(value = "/explain")
@RestController
public class GeneratorController {
    private static final Logger log = LoggerFactory.getLogger(GeneratorController.class);
    /**
     * Field injection: the controller cannot start unless both services exist as beans.
     */
    @Autowired
    private GeneratorService generatorService;
    @Autowired
    private MavenProjectServiceImpl mavenProjectService;

    @GetMapping(value = "code/templates", produces = "application/json")
    public String templates() throws Exception {
        // Passes the service's JSON text through unchanged; produces only sets the response
        // content type.
        return generatorService.getTemplateConfig();
    }

    @GetMapping(value = "code/default", produces = "application/json")
    public String templateDefault() throws Exception {
        return generatorService.getTemplateDefault();
    }

    @PostMapping(value = "code/preview")
    public Map<String, String> preview(@RequestBody Map<String, Object> params) throws Exception {
        return generatorService.getResultByParams(params);
    }

    @PostMapping(value = "code/generate")
    public String generate(@RequestParam String group, @RequestParam String packageName, @RequestParam String tableName,
                           @RequestParam String className, @RequestBody Map<String, String> params) throws Exception {
        return generatorService.generateFreeMarkerFile(group, packageName, tableName, className, params);
    }

    @GetMapping(value = "project/versions")
    public JSONArray baseVersions() {
        return mavenProjectService.getBaseVersionList();
    }

    @GetMapping(value = "project/config")
    public JSONArray projectConfig() throws Exception {
        return mavenProjectService.initMavenProjectConfig();
    }

    @GetMapping(value = "project/config/change")
    public JSONArray changeBaseVer(@RequestParam String microBaseVersion) throws Exception {
        return mavenProjectService.changeBaseVer(microBaseVersion);
    }

    @GetMapping(value = "project/config/get")
    public JSONArray get(@RequestParam String microBaseVersion, @RequestParam String type) throws Exception {
        return mavenProjectService.get(microBaseVersion, type);
    }

    @PostMapping(value = "project/generate")
    public String generateEmptyProject(@RequestBody String params) throws Exception {
        // Malformed JSON makes parseObject throw, and that exception reaches onError as a 500
        // carrying the parser message.
        return mavenProjectService.generateEmptyProject(JSONObject.parseObject(params));
    }

    @PostMapping(value = "project/mvn")
    public String mvnEmptyProject(@RequestParam String groupId, @RequestParam String artifactId,
                                  @RequestParam String versionId) throws Exception {
        // All three coordinates come from query parameters; there is no body.
        return mavenProjectService.mvnEmptyProject(groupId, artifactId, versionId);
    }

    @PostMapping(value = "nacos/namespaces")
    public List<Object> nacosNamespaces(@RequestBody String params) throws Exception {
        // Same body parsing as project/generate; the list is returned as the service builds it.
        return mavenProjectService.getNacosNamespaces(JSONObject.parseObject(params));
    }

    @PostMapping(value = "nacos/dataIds")
    public List<Object> nacosDataIds(@RequestBody String params) throws Exception {
        return mavenProjectService.getNacosDataIds(JSONObject.parseObject(params));
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Map<String, String> onError(Exception e) {
        log.error("generator error", e);
        // String.valueOf turns a null message into the text null instead of failing; this handler
        // covers only exceptions thrown by this controller.
        return Collections.singletonMap("error", String.valueOf(e.getMessage()));
    }
}
