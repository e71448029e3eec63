/*
 * Backs a project generator: it reads a JSON UI template from the classpath and filters its
 * entries by base version type, builds an empty Maven project either by running the archetype
 * plugin or by rendering FreeMarker templates under templates/project-generator, and queries a
 * Nacos server for namespaces and data ids. Both generation paths work in a folder named after the
 * artifactId under the file store directory, zip it, delete the folder and return a download URL
 * built from the current HTTP request. Template rendering walks either a plain directory or the
 * entries of the running jar, depending on where the resource URL points. The only mutable state
 * is uiConfig, which getUIConfig refills on every call.
 */
package app.mysql.explain.component;

import app.mysql.explain.enums.MicroBaseVersion;
import app.mysql.explain.file.FileComponent;
import app.mysql.explain.model.NacosConfigModel;
import app.mysql.explain.service.GeneratorServiceImpl;
import app.mysql.explain.utils.CMDUtils;
import app.mysql.explain.utils.FreemarkerUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.util.RestUtils;
import com.product.util.TypeUtils;
import com.shiji.core.util.ParserUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class MavenProjectServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(MavenProjectServiceImpl.class);

    // values allowed inside the arguments of the generated mvn command
    private static final Pattern SAFE_COMMAND_ARG = Pattern.compile("[A-Za-z0-9._-]*");

    /**
     * Text of the last template read by getUIConfig; it is cleared and read again on each call, so
     * callers always get a fresh copy of the resource.
     */
    String uiConfig = null;

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private FileComponent fileComponent;

    @Autowired
    private GeneratorServiceImpl generatorService;

    @Autowired
    protected ResourceLoader resourceLoader = new DefaultResourceLoader();

    /**
     * Passed to mvn as -DarchetypeCatalog; the mysqlexplain.archetypeCatalog property overrides
     * the built-in default.
     */
    @Value("${mysqlexplain.archetypeCatalog:http://maven.repo.example:8081/nexus/content/repositories/releases/archetype-catalog.xml}")
    private String archetypeCatalog;

    /**
     * Returns the fields for the default base version, with the common entries first and then
     * those whose type matches that version. The version comes from the defaultValue of the
     * microBaseVersion item inside the first entry whose group is base.
     */
    public JSONArray initMavenProjectConfig() throws Exception {
        String uiConfig = getUIConfig();

        JSONArray array = JSONArray.parseArray(uiConfig);
        //获取基座版本
        List<Object> baseList = array.stream().filter(e -> TypeUtils.toJSONObj(e, false).get("group").equals("base")).collect(Collectors.toList());
        MicroBaseVersion microBaseVer = null;
        if (!baseList.isEmpty()) {
            JSONObject item = TypeUtils.toJSONObj(baseList.get(0), false);
            JSONArray props = item.getJSONArray("items");

            List<Object> verList = props.stream().filter(e -> TypeUtils.toJSONObj(e, false).get("field").equals("microBaseVersion")).collect(Collectors.toList());
            if (!verList.isEmpty() && TypeUtils.toJSONObj(verList.get(0), false).containsKey("defaultValue")) {
                JSONObject json = TypeUtils.toJSONObj(verList.get(0), false);
                String defaultValue = json.get("defaultValue").toString();
                // The default value is a version memo rather than an id, so it is resolved through
                // getByVersionMemo.
                microBaseVer = MicroBaseVersion.getByVersionMemo(defaultValue);
            }
        }
        // Spring's isEmpty(Object) is true for null, so when there is no base group, no
        // microBaseVersion item or no defaultValue, the last declared MicroBaseVersion constant is
        // used.
        if (StringUtils.isEmpty(microBaseVer)) {
            MicroBaseVersion[] microBaseVersionList = MicroBaseVersion.values();
            microBaseVer = microBaseVersionList[microBaseVersionList.length - 1];
        }

        JSONArray commArray = filterByType(array, "common");

        JSONArray verArray = filterByType(array, microBaseVer.getType());

        // fluentAddAll appends to commArray and returns it, so the result keeps the common entries
        // ahead of the version-specific ones.
        return commArray.fluentAddAll(verArray);
    }

    //获取ui配置json
    public String getUIConfig() throws Exception {
        // Clearing the field first makes the null check always pass, so the resource is read again
        // on every call.
        uiConfig = null;
        if (uiConfig == null) {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("baseVersiontTemplate.json");
            // Lines are rejoined with the platform line separator, which makes no difference to
            // the JSON parser.
            uiConfig = new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .collect(Collectors.joining(System.lineSeparator()));
        }

        return uiConfig;
    }

    //过滤api包版本
    public JSONArray filterByType(JSONArray array, String type) {
        // Keeps only entries whose type equals the argument, in input order; entries without a
        // type are dropped because equals against null is false. Example: type x against
        // [{type:common},{type:x}] returns only the second entry.
        JSONArray returnarray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            if (type.equals(json.get("type")) || type.equals(json.get("type"))) {
                returnarray.add(json);
            }
        }
        return returnarray;
    }

    //修改基座版本
    public JSONArray changeBaseVer(String microBaseVersionMemo) throws Exception {
        // Unlike initMavenProjectConfig, the result holds only the version-specific entries,
        // without the common ones.
        MicroBaseVersion version = MicroBaseVersion.getByVersionMemo(microBaseVersionMemo);
        String uiConfig = this.getUIConfig();
        JSONArray array = JSONArray.parseArray(uiConfig);
        return filterByType(array, version.getType());
    }

    //获取maven项目配置列表
    public JSONArray get(String microBaseVersion, String type) throws Exception {
        MicroBaseVersion.getByVersionId(microBaseVersion, type);
        String uiConfig = this.getUIConfig();
        JSONArray array = JSONArray.parseArray(uiConfig);
        JSONArray returnarray = new JSONArray();
        // Entries of the requested type and common entries are kept in template order, so here the
        // common entries are interleaved rather than placed first.
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            if (type.equals(json.get("type")) || "common".equals(json.get("type"))) {
                returnarray.add(json);
            }
        }
        return returnarray;
    }

    public String generateEmptyProject(JSONObject paramsObject) throws Exception {
        // These three lookups only check for presence: a missing groupId, artifactId or versionId
        // makes toString throw a NullPointerException before any folder is touched.
        paramsObject.get("groupId").toString();
        paramsObject.get("artifactId").toString();
        paramsObject.get("versionId").toString();
        return getEmptyProjectByFreeMarkerTemplate(paramsObject);
    }

    /**
     * Accepts null and the empty string; any other value may contain only letters, digits, dot,
     * underscore and hyphen, and must not contain "..". Example: demo-app passes, while "demo app"
     * and a..b throw.
     */
    private void checkCommandArg(String value) throws Exception {
        if (value != null && (!SAFE_COMMAND_ARG.matcher(value).matches() || value.contains(".."))) {
            throw new Exception("invalid argument: " + value);
        }
    }

    //mvn 命令生成空项目
    public String mvnEmptyProject(String groupId, String artifactId, String versionId) throws Exception {
        // All three values are checked before they are placed into -D arguments or joined into the
        // artifact folder path.
        checkCommandArg(groupId);
        checkCommandArg(artifactId);
        checkCommandArg(versionId);
        String templateVersionId = "";
        // Any earlier folder named after the artifactId under the store dir is removed, after its
        // path has gone through checkInStoreDir, so the archetype run starts from an empty target.
        String path = fileComponent.getFileStoreDir();
        generatorService.checkInStoreDir(path + "/" + artifactId);
        fileComponent.deleteFileFolder(path + "/" + artifactId);
        // Arguments for a non-interactive archetype:generate run with a fixed plugin version and
        // archetype; the command runs with the store dir as its working directory.
        List<String> commands = new ArrayList<>();
        commands.add("mvn");
        commands.add("org.apache.maven.plugins:maven-archetype-plugin:2.4:generate");
        commands.add("-DgroupId=" + groupId);
        commands.add("-DartifactId=" + artifactId);
        commands.add("-Dversion=" + versionId);
        commands.add("-Dpackagin=jar");
        commands.add("-Dpackage=com");
        commands.add("-DinteractiveMode=false");
        commands.add("-DarchetypeGroupId=com.shiji");
        commands.add("-DarchetypeArtifactId=ftMicroNormal-archetype");
        commands.add("-DarchetypeCatalog=" + archetypeCatalog);
        CMDUtils.execLinuxCMD(new File(path), commands);
        // The generated folder is zipped and then deleted, so the archive named after the
        // artifactId is what the returned URL refers to.
        fileComponent.toZip(path + "/" + artifactId);
        String fileName = String.format("%1$s.zip", artifactId);
        String downloadURL = String.format("%1$s://%2$s:%3$d/explain/download/%4$s", request.getScheme(), request.getServerName(), request.getServerPort(), fileName);
        fileComponent.deleteFileFolder(path + "/" + artifactId);
        return downloadURL;
    }

    private String getEmptyProjectByFreeMarkerTemplate(JSONObject paramsObject) throws Exception {

        // paramsObject must hold artifactId and microBaseVersion. The memo is replaced in place by
        // the version id and mode is set to the version type, so the templates see the id rather
        // than the memo.
        String artifactId = paramsObject.get("artifactId").toString();
        String microBaseVersion = paramsObject.get("microBaseVersion").toString();
        MicroBaseVersion version = MicroBaseVersion.getByVersionMemo(microBaseVersion);
        paramsObject.put("microBaseVersion", version.getVersionId());
        paramsObject.put("mode", version.getType());

        // nacosIds arrives as a list and is flattened into one comma-joined string for the
        // templates; for example, [a, b] becomes a,b.
        if (paramsObject.containsKey("nacosIds")) {
            List<String> dataIds = (List<String>) paramsObject.getObject("nacosIds", List.class);
            paramsObject.put("nacosIds", dataIds.stream().map(e -> e.toString()).collect(Collectors.joining(",")));
        }

        String tmpStorePath = fileComponent.getFileStoreDir();
        // The folder is deleted and then recreated, so no files from an earlier run with the same
        // artifactId remain.
        String filefolder = generatorService.checkInStoreDir(tmpStorePath + "/" + artifactId);
        fileComponent.deleteFileFolder(filefolder);
        fileComponent.createFolder(filefolder);

        // When the app runs from a jar, the templates are not a real directory and are read as jar
        // entries; otherwise the directory is walked on disk.
        URL url = this.getClass().getClassLoader().getResource("templates/project-generator");
        if (url.toString().contains(".jar")) {
            // Cuts the URL after the first "!/". For example,
            // jar:file:/x/app.jar!/BOOT-INF/classes!/templates/project-generator becomes
            // jar:file:/x/app.jar!/, the root of the outer jar, while prefix names the template
            // folder inside it.
            String jarpath = url.toString().substring(0, url.toString().indexOf("!/") + 2);
            String prefix = "BOOT-INF/classes/templates/project-generator";
            handleTemplateResourceByJar(jarpath, prefix, paramsObject, filefolder);
        } else {
            handleTemplateResourceByFile(url, paramsObject, filefolder);
        }


        // The .gitignore is written after rendering and before zipping, so it is included in the
        // archive.
        fileComponent.saveFile(filefolder + "/.gitignore", gitignoreContent());

        fileComponent.toZip(filefolder);

        String fileName = String.format("%1$s.zip", artifactId);
        String downloadURL = String.format("%1$s://%2$s:%3$d/explain/download/%4$s", request.getScheme(), request.getServerName(), request.getServerPort(), fileName);
        // Deleting the working folder after zipping leaves only the archive that the URL names.
        fileComponent.deleteFileFolder(filefolder);

        return downloadURL;
    }

    /**
     * 处理文件夹，通过file文件
     */
    public void handleTemplateResourceByFile(URL url, JSONObject paramsObject, String tmpfilefolder) throws Exception {
        // Only a directory is walked; if the path is not a directory, nothing is generated.
        String path = url.getPath();
        File file = new File(path);
        if (file.isDirectory()) {
            generateFileFolder(file, paramsObject, tmpfilefolder);
        }
    }


    /**
     * 处理文件夹，通过jar包
     */
    public void handleTemplateResourceByJar(String jarpath, String prefix, JSONObject jsonparam, String newDir) throws Exception {
        // Opens the outer jar, collects every entry under prefix/ and then walks the tree starting
        // from the entry for prefix/ itself.
        URL jarUrl = new URL(jarpath);
        JarURLConnection jarConn = (JarURLConnection) jarUrl.openConnection();
        JarFile jarFiles = jarConn.getJarFile();
        Enumeration<JarEntry> entries = jarFiles.entries();
        List<JarEntry> list = new ArrayList<>();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.startsWith(prefix + "/")) {
                list.add(entry);
            }
        }
        // The jar must contain a directory entry named exactly prefix/, or getParentEntry fails at
        // get(0).
        JarEntry parent = getParentEntry(list, prefix);
        handleJarEntry(jarFiles, parent, list, jsonparam, newDir);
        jarFiles.close();
    }

    /**
     * Recursively mirrors the jar entries below parent into newDir, creating folders and rendering
     * or copying files; it does nothing when parent is a plain file.
     */
    public void handleJarEntry(JarFile jarFiles, JarEntry parent, List<JarEntry> entries, JSONObject jsonparam, String newDir) throws Exception {
        if (parent.isDirectory()) {
            List<JarEntry> childs = getChildEntries(parent, entries);
            for (JarEntry entry : childs) {
                String filepath = newDir;
                if (entry.isDirectory()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("packageName", jsonparam.getString("packageName"));
                    // Directory entry names end in "/", and split drops the trailing empty string,
                    // so the last element is the folder's own name.
                    String[] f = entry.getName().split("/");
                    String folderName = f[f.length - 1];
                    String filename = ParserUtils.parseNameHolder("${", "}", folderName, map);
                    // Placeholders delimited by ${ and } are filled from the map, and then dots
                    // become slashes; for example, a resolved name com.demo yields nested folders
                    // com/demo.
                    String folderpath = newDir + "/" + filename.replace(".", "/");

                    fileComponent.createFolder(folderpath);
                    filepath = newDir + "/" + filename.replace(".", "/");
                    handleJarEntry(jarFiles, entry, entries, jsonparam, filepath);
                } else {
                    String[] f = entry.getName().split("/");
                    String filename = f[f.length - 1];
                    // Any name ending in ftl counts as a template; the last four characters are
                    // removed for the output name, so pom.xml.ftl becomes pom.xml.
                    if (filename.endsWith("ftl")) {
                        // The template is first copied out of the jar into newDir because
                        // rendering loads it from a directory path; the copy is deleted once the
                        // rendered output is saved.
                        fileComponent.copyFile(newDir + "/" + filename, jarFiles.getInputStream(entry));
                        String content = FreemarkerUtil.genarateByTemplatePath(jsonparam, filename, newDir);
                        fileComponent.saveFile(newDir + "/" + filename.substring(0, filename.length() - 4), content);
                        fileComponent.deleteFile(newDir + "/" + filename);
                    } else {
                        fileComponent.copyFile(newDir + "/" + filename, jarFiles.getInputStream(entry));
                    }
                }
            }
        }
    }

    public JarEntry getParentEntry(List<JarEntry> entries, String prefix) {
        // Returns the directory entry named exactly prefix/; if there is none, get(0) throws.
        return entries.stream().filter(e -> e.getName().equals(prefix + "/")).collect(Collectors.toList()).get(0);
    }

    public List<JarEntry> getChildEntries(JarEntry parent, List<JarEntry> entries) {
        if (parent.isDirectory()) {
            int length = parent.getName().length();
            // Keeps only direct children, whose remaining name after the parent must not contain a
            // further path segment. For parent a/, entry a/b/ leaves b/, which splits into one
            // element and is kept; a/b/c.ftl leaves b/c.ftl, which splits into two and is dropped.
            return entries.stream().filter(e -> ((e.getName().startsWith(parent.getName()) && !e.getName().equals(parent.getName())) && (e.getName().substring(length).split("/").length <= 1))).collect(Collectors.toList());
        }
        // Returns null for a non-directory; handleJarEntry calls this only after checking for a
        // directory.
        return null;
    }

    //枚举类型
    public JSONArray getBaseVersionList() {
        JSONArray jsonarray = new JSONArray();
        for (MicroBaseVersion version : MicroBaseVersion.values()) {
            JSONObject json = new JSONObject();
            json.put("versionId", version.versionId);
            json.put("versionMemo", version.versionMemo);
            json.put("microBaseVersionType", version.type);
            jsonarray.add(json);
        }
        return jsonarray;
    }

    /**
     * 遍历文件夹
     */
    public void generateFileFolder(File file, JSONObject jsonparam, String newDir) throws Exception {
        if (file.isDirectory()) {
            // file.list() returns bare names, so each child is rebuilt from the parent path.
            String[] list = file.list();
            for (String s : list) {
                String filepath = newDir;
                File f = new File(file.getPath() + "/" + s);
                if (f.isDirectory()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("packageName", jsonparam.getString("packageName"));
                    String filename = ParserUtils.parseNameHolder("${", "}", f.getName(), map);
                    fileComponent.createFolder(newDir + "/" + filename.replace(".", "/"));
                    filepath = newDir + "/" + filename.replace(".", "/");
                    generateFileFolder(f, jsonparam, filepath);
                } else if (f.isFile()) {
                    if (f.getName().endsWith("ftl")) {
                        String content = FreemarkerUtil.genarateByTemplatePath(jsonparam, f.getName(), f.getParent());
                        fileComponent.saveFile(newDir + "/" + f.getName().substring(0, f.getName().length() - 4), content);
                    } else {
                        fileComponent.copyFile(newDir + "/" + f.getName(), f);
                    }
                }
            }
        }
    }

    public void getNacosConfigs() throws Exception {

    }

    public List<Object> getNacosNamespaces(JSONObject jsonparam) throws Exception {
        // Maps the request JSON onto the connection model and delegates to the model-based
        // overload.
        NacosConfigModel config = TypeUtils.toJavaObject(jsonparam, NacosConfigModel.class);
        return getNacosNamespaces(config);
    }

    /**
     * 获取Nacos的命名空间
     */
    public List<Object> getNacosNamespaces(NacosConfigModel config) throws Exception {
        // Calls the Nacos console namespaces endpoint, sending the user name and password as query
        // parameters.
        String resp = RestUtils.doGet(config.getNacosAddr() + "/nacos/v1/console/namespaces" + "?username=" + config.getNacosUser() + "&password=" + config.getNacosPwd());
        JSONObject response = JSONObject.parseObject(resp);
        if (response.containsKey("code")) {
            // The code is compared as text, so a numeric 200 and the string "200" both count as
            // success; any other code raises the server's message, and a reply without a code
            // raises a generic error.
            if ("200".equals(response.get("code").toString())) {
                JSONArray array = response.getJSONArray("data");
                // Each namespace is identified by its namespaceShowName, which filterNameSpace
                // then sends as the tenant value.
                List<Object> list = array.stream().map(e -> TypeUtils.toJSONObj(e, false).get("namespaceShowName")).collect(Collectors.toList());
                return filterNameSpace(list, config);
            } else {
                throw new Exception(response.get("message").toString());
            }
        }
        throw new Exception("获取命名空间列表失败");
    }

    /**
     * Keeps a namespace only when a config listing for it returns without throwing. Failures are
     * caught per namespace, so one failing namespace does not stop the rest, and the response body
     * itself is ignored.
     */
    public List<Object> filterNameSpace(List<Object> list, NacosConfigModel config) throws Exception {
        String url = config.getNacosAddr() + "/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=100&search=accurate" + "&username=" + config.getNacosUser() + "&password=" + config.getNacosPwd();
        List<Object> rtnList = new ArrayList<>();
        for (Object obj : list) {
            try {
                RestUtils.doGet(url + "&tenant=" + obj.toString());
                rtnList.add(obj);
            } catch (Exception e) {
                // namespaces whose configs cannot be read are left out
            }
        }
        return rtnList;
    }

    public List<Object> getNacosDataIds(JSONObject jsonparam) throws Exception {
        NacosConfigModel config = TypeUtils.toJavaObject(jsonparam, NacosConfigModel.class);
        return getNacosDataIds(config);
    }

    /**
     * 获取Nacos的配置：DataId
     */
    public List<Object> getNacosDataIds(NacosConfigModel config) throws Exception {
        // Lists the configs in the namespace given by nacosNs; with pageNo=1 and pageSize=100, at
        // most the first 100 data ids are returned.
        String url = config.getNacosAddr() + "/nacos/v1/cs/configs?dataId=&appName=&config_tags=&pageNo=1&pageSize=100&search=accurate" +
                "&username=" + config.getNacosUser() + "&password=" + config.getNacosPwd() +
                "&tenant=" + config.getNacosNs();
        // The group filter is appended only when a group is given; otherwise the query carries no
        // group parameter.
        if (!StringUtils.isEmpty(config.getNacosGroup())) {
            url = url + "&group=" + config.getNacosGroup();
        }
        String resp = RestUtils.doGet(url);
        JSONObject response = JSONObject.parseObject(resp);
        // A reply without pageItems is treated as a failure.
        if (response.containsKey("pageItems")) {
            JSONArray array = response.getJSONArray("pageItems");
            return array.stream().map(e -> TypeUtils.toJSONObj(e, false).get("dataId")).collect(Collectors.toList());
        }
        throw new Exception("获取dataId列表失败");
    }

    /**
     * Fixed ignore rules written as the root .gitignore of every template-generated project.
     */
    public String gitignoreContent() {
        return ".DS_Store\n" +
                ".idea/\n" +
                ".gradle/\n" +
                "/target/\n" +
                ".classpath\n" +
                ".classpath/\n" +
                ".project\n" +
                ".project/\n" +
                ".settings\n" +
                ".settings/\n" +
                "*.iml\n" +
                "*.project\n" +
                "*.class\n" +
                "*.project\n" +
                "\n" +
                "test/\n" +
                "target/\n" +
                "logs/\n" +
                ".factorypath";
    }


}
