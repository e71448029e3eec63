/*
 * Serves files from the directory given by FileComponent as browser downloads. The download
 * endpoint joins that directory with the requested name and answers 404 when no such file exists.
 * Otherwise onDownload reads the whole file into memory, sets the attachment headers and writes
 * the buffered bytes to the response.
 */
package app.mysql.explain.controller;

import app.mysql.explain.file.FileComponent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@Controller
public class FileController {
    private static final Logger log = LoggerFactory.getLogger(FileController.class);
    @Autowired
    private FileComponent fileComponent;

    /**
     * Buffers the entire file in memory before it touches the response, so a read error surfaces
     * as an IOException while no header or byte has been sent yet.
     */
    private void onDownload(HttpServletResponse response, File file, String fileName) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        BufferedInputStream bi = new BufferedInputStream(in);
        int b = 0;
        while ((b = bi.read()) != -1) {
            bos.write(b);
        }
        bi.close();

        OutputStream outputStream = null;
        try {
            // These headers must be set before the output stream is obtained and written, because
            // they cannot be changed once the response is committed.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
            outputStream = response.getOutputStream();
            bos.writeTo(outputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // outputStream stays null if getOutputStream was never reached, and this check
                // skips flush and close in that case.
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("success");
    }

    @GetMapping("explain/download/{filename}")
    public void download(@PathVariable("filename") String fileName, HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("下载文件:{}", fileName);
        // Builds "dir/name", for example "/data/out" plus "a.sql" gives "/data/out/a.sql".
        String source = String.format("%1$s/%2$s", fileComponent.getFileStoreDir(), fileName);
        File file = new File(source);
        if (!file.exists()) {
            log.error("下载文件:{} 不存在!", source);
            // A missing file ends the call with status 404 and an empty body.
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return;
        }
        onDownload(response, file, fileName);
    }
}
