package com.product.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * 压缩目录(或文件)到输出流
	 * 
	 * @param keepDirStructure true保留目录结构(以源目录名为根),false所有文件放在压缩包根目录
	 */
	public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(out);
		File sourceFile = new File(srcDir);
		compress(sourceFile, zos, sourceFile.getName(), keepDirStructure);
		zos.finish();
		zos.flush();
	}

	private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure) throws IOException {
		if (sourceFile.isFile()) {
			zos.putNextEntry(new ZipEntry(name));
			Files.copy(sourceFile.toPath(), zos);
			zos.closeEntry();
			return;
		}
		File[] files = sourceFile.listFiles();
		if (files == null || files.length == 0) {
			if (keepDirStructure) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
			}
			return;
		}
		for (File file : files) {
			compress(file, zos, keepDirStructure ? name + "/" + file.getName() : file.getName(), keepDirStructure);
		}
	}
}
