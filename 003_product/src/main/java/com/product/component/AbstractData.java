/*
 * Base for a file-backed store that pairs a data file with an index file, both opened as
 * read/write channels. Records are mapped to index buckets by hashing their joined primary-key
 * values modulo modSize: getDataKey builds the key string from a record map, and getHashCode turns
 * a string into a bucket number. The sorted map, channels and sizes are exposed to subclasses
 * through getters and setters. onClose releases both channels.
 */
package com.product.component;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

public abstract class AbstractData {

	private FileChannel dataChannel; // 数据文件连接
	private FileChannel indexChannel; // 索引连接

	private Integer modSize; // 余数大小,用于取余数
	private Integer batchSize; // 单笔索引长度,用于在某些基础下规划存储

	private List<String> primaryKeys; // 主键字段,联合

	protected final Integer BLOCK_SIZE = 100; // 获取文件块大小
	protected final Charset CHARSET = Charset.forName("utf-8"); // 文件编码

	private SortedMap<Integer, Map<String, Map<String, Object>>> sortedMap;

	/**
	 * 构造方法
	 * 
	 * @param dataFilename, 记录dat文件名称
	 * @param indexFilename, 记录idx文件名称
	 * @param modSize, 数据索引余数
	 * @param batchSize, 数据索引长度,判断索引是否到达文件边界
	 * @param createNew, 是否创建全新文件:true(删除原有文件)/false
	 * @param fieldName, 字段主键信息,用于生成hash索引
	 * @throws IOException
	 */
	public AbstractData(String dataFilename, String indexFilename, Integer modSize, Integer batchSize,
			boolean createNew, String... fieldName) throws IOException {

		File fileDat = new File(dataFilename);
		File fileIdx = new File(indexFilename);

		// 清场
		if (createNew) {
			if (fileDat.exists()) {
				fileDat.delete();
			}
			if (fileIdx.exists()) {
				fileIdx.delete();
			}
		}

		// 打开文件通道
		dataChannel = FileChannel.open(Paths.get(dataFilename), StandardOpenOption.WRITE, StandardOpenOption.READ,
				StandardOpenOption.CREATE);

		indexChannel = FileChannel.open(Paths.get(indexFilename), StandardOpenOption.WRITE, StandardOpenOption.READ,
				StandardOpenOption.CREATE);

		// 构造属性
		this.modSize = modSize;
		this.batchSize = batchSize;
		// Arrays.asList gives a fixed-size list backed by the fieldName array, so calling add or
		// remove on it throws.
		primaryKeys = Arrays.asList(fieldName);

		sortedMap = new TreeMap<>();
	}

	/**
	 * 根据字符,生成哈希码
	 * 
	 * @param source
	 * @return
	 */
	private int getHash(String source) {

		// Each character is xor-ed into the hash and multiplied by p with int overflow. Shifts and
		// adds then mix the bits further, and a negative result is passed through Math.abs.
		final int p = 16777619;
		int hash = (int) 2166136261L;

		for (int i = 0; i < source.length(); i++) {
			hash = (hash ^ source.charAt(i)) * p;
		}

		hash += hash << 13;
		hash ^= hash >> 7;
		hash += hash << 3;
		hash ^= hash >> 17;
		hash += hash << 5;

		if (hash < 0)
			hash = Math.abs(hash);

		return hash;
	}

	/**
	 * 获取hashcode
	 * 
	 * @param source
	 * @return
	 */
	public int getHashCode(String source) {
		// The bucket is the hash remainder by modSize, from 0 to modSize-1 for a non-negative
		// hash. A modSize of zero throws ArithmeticException, and a null one throws
		// NullPointerException on unboxing.
		return getHash(source) % this.getModSize();
	}
	
	/**
	 * 通过缓存,获取数据主键信息
	 * 
	 * @param dataMap
	 * @return
	 */
	public String getDataKey(Map<String, Object> dataMap) {

		// Values are taken in primaryKeys order and joined with "#", and an absent field becomes
		// "none". For example, keys [a, b] and the map {a=1} give "1#none".
		List<String> collectData = this.getPrimaryKeys()
				.stream()
				.map(key -> (dataMap.containsKey(key) ? dataMap.get(key) : "none").toString())
				.collect(Collectors.toList());
		return String.join("#", collectData);
	}

	/**
	 * 关闭文件
	 */
	public void onClose() {

		// Failures while closing are ignored silently.
		try {
			dataChannel.close();
			indexChannel.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * 对象属性
	 * 
	 * @return
	 */
	public FileChannel getDataChannel() {
		return dataChannel;
	}

	public void setDataChannel(FileChannel dataChannel) {
		this.dataChannel = dataChannel;
	}

	public FileChannel getIndexChannel() {
		return indexChannel;
	}

	public void setIndexChannel(FileChannel indexChannel) {
		this.indexChannel = indexChannel;
	}

	public Integer getModSize() {
		return modSize;
	}

	public void setModSize(Integer modSize) {
		this.modSize = modSize;
	}

	public Integer getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}

	public List<String> getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(List<String> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public SortedMap<Integer, Map<String, Map<String, Object>>> getSortedMap() {
		return sortedMap;
	}

	public void setSortedMap(SortedMap<Integer, Map<String, Map<String, Object>>> sortedMap) {
		this.sortedMap = sortedMap;
	}

}
