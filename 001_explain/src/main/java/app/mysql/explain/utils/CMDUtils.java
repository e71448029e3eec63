package app.mysql.explain.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMDUtils {
    private static final Logger log = LoggerFactory.getLogger(CMDUtils.class);

    /**
     * 执行命令, 返回标准输出
     */
    public static String execLinuxCMD(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (Exception e) {
            log.error("执行命令[{}]错误:{}", cmd, e.getMessage(), e);
            return "";
        }
    }

    /**
     * 在同一个shell中依次执行多条命令
     */
    public static String execLinuxCMDFlow(List<String> commands) throws Exception {
        String cmd = String.join(" && ", commands);
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", cmd);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        log.info("执行命令[{}]退出码[{}]输出:{}", cmd, exitCode, output);
        return output;
    }
}
