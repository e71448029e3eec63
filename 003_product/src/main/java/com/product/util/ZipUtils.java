/*
 * Writes a file or a directory tree into a zip stream, walking directories recursively. Entry
 * names either mirror the tree under the source's own name or are flattened to bare file names. In
 * flat mode, a set of used names is shared across the walk so that duplicates get renamed.
 */
package com.product.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * 压缩目录(或文件)到输出流
	 * 
	 * @param keepDirStructure true保留目录结构(以源目录名为根),false所有文件放在压缩包根目录(重名文件名后加序号)
	 */
	public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(out);
		File sourceFile = new File(srcDir);
		// A missing source is neither a file nor a listable directory, so the archive ends up
		// empty.
		compress(sourceFile, zos, sourceFile.getName(), keepDirStructure, new HashSet<>());
		// finish completes the archive but leaves the caller's output stream open for the caller
		// to close.
		zos.finish();
		zos.flush();
	}

	private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure, Set<String> names) throws IOException {
		if (sourceFile.isFile()) {
			String entryName = name;
			// Each new name is built from the original name, so a second report.txt becomes
			// report(1).txt, a third report(2).txt, and README becomes README(1).
			for (int i = 1; !names.add(entryName); i++) {
				entryName = name.replaceFirst("(\\.[^.]*)?$", "(" + i + ")$1");
			}
			zos.putNextEntry(new ZipEntry(entryName));
			Files.copy(sourceFile.toPath(), zos);
			zos.closeEntry();
			return;
		}
		File[] files = sourceFile.listFiles();
		// listFiles returns null when the path cannot be listed. An empty directory gets its own
		// entry only when structure is kept, because flat mode has no directories.
		if (files == null || files.length == 0) {
			if (keepDirStructure) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
			}
			return;
		}
		for (File file : files) {
			// Flat mode drops the folder path, so files with the same name in different folders
			// collide and are numbered.
			compress(file, zos, keepDirStructure ? name + "/" + file.getName() : file.getName(), keepDirStructure, names);
		}
	}
}
