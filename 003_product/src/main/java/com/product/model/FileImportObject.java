/*
 * Presents an uploaded input stream as a MultipartFile. The filename serves as both the name and
 * the original filename, the content type is null, the size is -1 because the length is unknown,
 * and the file is empty only when there is no stream. getBytes and transferTo both read the same
 * stream.
 */
package com.product.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 上传导入文件; 作为MultipartFile交给组件的onImportData
 */
public class FileImportObject implements MultipartFile {

	private String filename;

	private InputStream stream;

	private HttpServletRequest servletrequest;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public void setServletrequest(HttpServletRequest servletrequest) {
		this.servletrequest = servletrequest;
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public String getOriginalFilename() {
		return filename;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return stream == null;
	}

	/**
	 * 流式上传,长度未知
	 */
	@Override
	public long getSize() {
		return -1;
	}

	@Override
	public byte[] getBytes() throws IOException {
		return StreamUtils.copyToByteArray(stream);
	}

	@Override
	public InputStream getInputStream() {
		return stream;
	}

	@Override
	public void transferTo(File dest) throws IOException {
		// FileCopyUtils.copy closes both streams, so after transferTo the input stream can no
		// longer be read.
		FileCopyUtils.copy(stream, new FileOutputStream(dest));
	}
}
