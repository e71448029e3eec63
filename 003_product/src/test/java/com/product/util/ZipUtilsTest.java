package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ZipUtils without the folder structure keeps every file. */
class ZipUtilsTest {

	@Test
	void flatZipKeepsFilesOfTheSameName(@TempDir Path dir) throws Exception {
		for (String sub : new String[] { "x", "y" }) {
			Files.write(Files.createDirectories(dir.resolve(sub)).resolve("a.txt"), sub.getBytes());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipUtils.toZip(dir.toString(), out, false);
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		names.sort(null);
		assertEquals(Arrays.asList("a(1).txt", "a.txt"), names);
	}
}
