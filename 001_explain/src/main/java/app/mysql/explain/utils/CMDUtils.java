/*
 * Runs external programs directly, without a shell, in two ways. One takes a whitespace-split
 * command line and reports failure as an unchecked exception. The other takes an argument list,
 * runs it in a chosen directory and treats a non-zero exit code as an error.
 */
package app.mysql.explain.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMDUtils {
    private static final Logger log = LoggerFactory.getLogger(CMDUtils.class);

    /**
     * 执行命令, 返回标准输出(错误输出转到本进程的错误输出); 命令无法执行时抛出异常
     */
    public static String execLinuxCMD(String cmd) {
        try {
            // Splitting on whitespace keeps quotes as text: echo "a b" passes "a and b" as two
            // arguments, and pipes or wildcards are not expanded.
            Process process = new ProcessBuilder(cmd.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Reads stdout to the end before waitFor; this variant does not check the exit code.
            String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that waitFor cleared when it threw.
                Thread.currentThread().interrupt();
            }
            log.error("执行命令[{}]错误:{}", cmd, e.getMessage(), e);
            throw new IllegalStateException("执行命令[" + cmd + "]错误:" + e.getMessage(), e);
        }
    }

    /**
     * 在目录dir中执行一条命令(命令与各参数逐项给出), 返回输出; 退出码非0时抛出异常
     */
    public static String execLinuxCMD(File dir, List<String> command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
        // Merging stderr into stdout lets one read drain both, so the child cannot stall on a full
        // error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        log.info("执行命令{}退出码[{}]输出:{}", command, exitCode, output);
        if (exitCode != 0) {
            throw new Exception(String.format("执行命令%s失败, 退出码[%d]", command, exitCode));
        }
        return output;
    }
}
