/*
 * Runs MyBatis Generator for one table from the classpath generatorConfig.xml, swapping in the
 * caller's JDBC settings, table name and object name. It also reports where the model class and
 * mapper XML should land. Both paths are built from the first context's target project and
 * packages before generation runs, and they are returned in one map inside a one-element list.
 */
package app.mysql.explain.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.Context;
import org.mybatis.generator.config.JDBCConnectionConfiguration;
import org.mybatis.generator.config.JavaModelGeneratorConfiguration;
import org.mybatis.generator.config.SqlMapGeneratorConfiguration;
import org.mybatis.generator.config.TableConfiguration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class MybatisGenrator {

    protected static final Logger logger = LoggerFactory.getLogger("esBaseLogger");


    /**
     * Returns a list holding one map with modelurl and mybatisurl, plus error when any step
     * throws; the paths then hold whatever was appended before the failure. Only the first context
     * and first table configuration are changed, and any others in the file are used as read.
     */
    public static List<Map<String, Object>> mybatisGenerator(JDBCConnectionConfiguration jdbcConfiguration, String tablename, String objectname) {
        List<Map<String, Object>> listMaps = new ArrayList();
        Map<String, Object> map = new HashMap<String, Object>();
        StringBuffer basUrl = new StringBuffer("");
        StringBuffer mybatisUrl = new StringBuffer("");
        try {
            //MybatisGenerator自动生成代码
            List<String> warnings = new ArrayList<String>();
            // Passed to DefaultShellCallback so that existing generated Java files are replaced
            // rather than kept.
            boolean overwrite = true;

            InputStream inputStream = new ClassPathResource("generatorConfig.xml").getInputStream();

            ConfigurationParser cp = new ConfigurationParser(warnings);
            //创建了Configuration对象
            Configuration config = cp.parseConfiguration(inputStream);

            List<Context> contexts = config.getContexts();
            if (contexts.size() > 0) {
                //使用第一个Context，并替换其数据库连接配置
                Context context = contexts.get(0);
                context.setJdbcConnectionConfiguration(jdbcConfiguration);

                JavaModelGeneratorConfiguration generatorConfig = context.getJavaModelGeneratorConfiguration();
                //获取包路径，生成java文件地址
                String strPackage = generatorConfig.getTargetPackage();
                // Package dots become directory separators, so target project src/main/java with
                // package com.x.model gives the base src/main/java/com/x/model/.
                strPackage = strPackage.replace(".", "/");
                basUrl.append(generatorConfig.getTargetProject());
                basUrl.append("/");
                basUrl.append(strPackage);
                basUrl.append("/");

                //获取mybatis映射文件配置
                SqlMapGeneratorConfiguration sqlMapConf = context.getSqlMapGeneratorConfiguration();

                //覆盖路径
                sqlMapConf.setTargetProject(generatorConfig.getTargetProject());

                //输出路径
                mybatisUrl.append(sqlMapConf.getTargetProject());
                mybatisUrl.append("/");
                String sqlMapPak = sqlMapConf.getTargetPackage().replace(".", "/");
                mybatisUrl.append(sqlMapPak).append("/");

                List<TableConfiguration> tableConfs = context.getTableConfigurations();
                // Without a table configuration both paths keep their trailing slash and name no
                // file.
                if (tableConfs.size() > 0) {
                    //------指定表和对象名称------
                    TableConfiguration tableConf = tableConfs.get(0);
                    //要生成代码的表名称
                    tableConf.setTableName(tablename);
                    //生成的pojo名称
                    tableConf.setDomainObjectName(objectname);
                    basUrl.append(objectname).append(".java");
                    // With object name User the paths end in User.java and UserMapper.xml.
                    mybatisUrl.append(objectname).append("Mapper.xml");
                }
            }
            DefaultShellCallback callback = new DefaultShellCallback(overwrite);
            MyBatisGenerator myBatisGenerator = new MyBatisGenerator(config, callback, warnings);
            // Generation runs even when no context was found, and in that case both paths stay
            // empty.
            myBatisGenerator.generate(null);
        } catch (Exception e) {
            e.printStackTrace();
            // The message is also logged, and the path entries below are still added to the map.
            map.put("error", e.getMessage());
            logger.info(e.getMessage());
        }
        map.put("modelurl", basUrl.toString());
        map.put("mybatisurl", mybatisUrl.toString());
        logger.info("model生成地址[{}]", basUrl.toString());
        logger.info("mybatisurl生成地址[{}]", mybatisUrl.toString());
        listMaps.add(map);
        return listMaps;
    }


}
