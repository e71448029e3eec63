/*
 * Provides the local file operations behind code generation: resolving a store directory, deleting
 * folders recursively, creating nested folders, writing text files, copying streams and zipping a
 * folder through ZipUtils. getFileStoreDir is the shared root. createFileFolder and the
 * two-argument toZip build their paths beneath it, while the other methods take full paths from
 * the caller. I/O failures in the write, copy and zip methods are wrapped in RuntimeException, and
 * errors while closing streams are only printed.
 */
package app.mysql.explain.file;

import app.mysql.explain.utils.CMDUtils;

import com.product.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class FileComponent {
    private static final Logger log = LoggerFactory.getLogger(FileComponent.class);

    /**
     * The #{null} default leaves the field null when the property is absent, and getFileStoreDir
     * treats null the same as an empty value.
     */
    @Value("${mysqlexplain.fileStoreDir:#{null}}")
    private String fileStoreDir;

    /**
     * With no configured directory, the result is the output of CMDUtils.execLinuxCMD("pwd") with
     * newlines removed, plus "/tmp". For example, /srv/app becomes /srv/app/tmp. The folder is
     * created if missing, and the command runs again on every call.
     */
    public String getFileStoreDir() {
        if (StringUtils.isEmpty(fileStoreDir)) {
            String curpath = CMDUtils.execLinuxCMD("pwd").replaceAll("\n", "");
            String dir = curpath + "/tmp";
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
                return dir;
            } else {
                return dir;
            }
        } else {
            return fileStoreDir;
        }
    }

    public void deleteFileFolder(String folderPath) {
        File floder = new File(folderPath);
        deleteFloder(floder);
    }

    /**
     * Deletes children depth first, so each directory is already empty when its own delete runs.
     * listFiles returns null for a plain file or an unreadable path, so a file argument is simply
     * deleted at the end.
     */
    private void deleteFloder(File floder) {
        File[] files = floder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFloder(file);
                } else {
                    file.delete();
                }
            }
        }
        floder.delete();
    }

    public void deleteFile(String fileName) {
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Each dot-separated segment becomes one nested folder under the store directory, so
     * "com.acme" yields <store>/com/acme. Folders that already exist are kept.
     */
    public void createFileFolder(String packageName) {
        String[] packages = packageName.split("\\.");
        File file = new File(getFileStoreDir());
        for (String fileFold : packages) {
            File f = new File(file.getPath() + "/" + fileFold);
            if (!f.exists()) {
                f.mkdirs();
            }
            file = f;
        }
    }

    /**
     * Writes the archive beside the source, at fullPath plus ".zip", and returns that full path.
     */
    public String toZip(String fullPath) throws Exception {
        String zipFileName = fullPath + ".zip";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(zipFileName));
            ZipUtils.toZip(fullPath, out, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipFileName;
    }

    /**
     * Writes the archive into the store directory but returns only the bare zipFileName. Callers
     * must prefix the store directory themselves to reach the file.
     */
    public String toZip(String fullPath, String zipFileName) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(getFileStoreDir() + "/" + zipFileName));
            ZipUtils.toZip(fullPath, out, true);
        } catch (Exception e) {
            throw new RuntimeException("toZip error from FileComponent", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipFileName;
    }

    /**
     * fileName must contain a parent directory part, because getParentFile is dereferenced.
     * Missing parent folders are created before the file is written in UTF-8.
     */
    public void saveFile(String fileName, String content) {
        File file = new File(fileName);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            log.info("create dirs:{}", parentFile.getAbsolutePath());
            parentFile.mkdirs();
        }

        FileOutputStream outStream = null;
        try {
            file.createNewFile();
            outStream = new FileOutputStream(file);// 清空文件并重新写入数据
            IOUtils.write(content, outStream, "utf-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the parent chain first and then the folder itself. Each step is skipped when that
     * path already exists.
     */
    public void createFolder(String folder) {
        File file = new File(folder);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            log.info("create dirs:{}", parentFile.getAbsolutePath());
            parentFile.mkdirs();
        }

        if (!file.exists()) {
            log.info("create dirs:{}", file.getAbsolutePath());
            file.mkdirs();
        }
    }

    /**
     * Owns the stream it opens and closes it after delegating to the stream overload.
     */
    public void copyFile(String filePath, File sourcefile) throws Exception {
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(sourcefile);
            copyFile(filePath, inStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites filePath, copying in 1024-byte chunks until read returns -1. The input stream is
     * left open, so the caller must close it.
     */
    public void copyFile(String filePath, InputStream inStream) throws Exception {
        File file = new File(filePath);
        int bytesum = 0;
        int byteread = 0;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread; // 字节长度
                outStream.write(buffer, 0, byteread);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
