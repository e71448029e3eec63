/*
 * Groups incoming rows into buckets keyed by a hash of each row's key, and writes each bucket as
 * one JSON block to the data channel. For every block it also writes a fixed-size JSON index
 * record that holds the hash and the block's byte range. onAppend fills the buckets in the
 * inherited sorted map and flushes any bucket that reaches the batch size. At the end it flushes
 * every bucket that is still non-empty. onDataWriter does each write, so the data and index
 * channels always advance together.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWriter extends AbstractData {
	private static final Logger logger = LoggerFactory.getLogger(DataWriter.class);
	
	public DataWriter(String dataFilename, String indexFilename, Integer modSize, Integer batchSize, String... fieldName) throws IOException{
		super(dataFilename, indexFilename, modSize,  batchSize, true, fieldName);
	}
	
  public void onAppend(List<Map<String, Object>> dataList) throws IOException {
	  int rowIndex =0;
    for (Map<String, Object> dataMap : dataList) {
	  rowIndex++;
	  if(rowIndex%100==0)
    	  logger.debug("Data Row Processing "+rowIndex);
      String dataKey = getDataKey(dataMap);
      int hashCode = getHashCode(dataKey);
      if (getSortedMap().containsKey(hashCode)) {
    	  Map<String, Map<String, Object>> rowMap = getSortedMap().get(hashCode);
    	  
		// When a key is already in its bucket, the first row is kept and later duplicates are
		// dropped.
		if (!rowMap.containsKey(dataKey))
    		  rowMap.put(dataKey, dataMap);
    	  
    	  // Flushes once the bucket holds batchSize rows; for example, with batchSize 3 the write
    	  // happens on the third distinct key. A bucket just created in the else branch is not
    	  // checked here and waits for a later row or the final pass.
    	  if(rowMap.size()>(getBatchSize()-1)) {
    		    String content = JSON.toJSONString(rowMap);
    		    onDataWriter(hashCode, content);
    		    rowMap.clear();
    	  }
      } else {
		Map<String, Map<String, Object>> rowMap = new HashMap<String, Map<String, Object>>();
		rowMap.put(dataKey, dataMap);
    	getSortedMap().put(hashCode, rowMap);
      }
    }
    Set<Integer> partSet = getSortedMap().keySet();
		logger.debug("Constant:" + partSet.size());
    // Writes out whatever each bucket still holds and leaves the bucket entries in place but
    // empty.
    for(Integer hashCode : partSet) {
		Map<String, Map<String, Object>> rowMap = getSortedMap().get(hashCode);
	

	    if(rowMap.size()>0){
		    String content = JSON.toJSONString(rowMap);
		    onDataWriter(hashCode, content);
		    rowMap.clear();
	    }
    }
  }

  public void onDataWriter(Integer hashCode, String content) throws IOException {
	   
    IndexBlock index = new IndexBlock();
    index.setHashCode(hashCode);
    index.setStartIdx(getDataChannel().position());
    ByteBuffer contentBody = ByteBuffer.wrap(content.getBytes(CHARSET.name())); 
    getDataChannel().write(contentBody);
    // 更新Postion的值为后移
    index.setEndIdx(getDataChannel().position());
    String contentIndex = JSON.toJSONString(index);
    ByteBuffer bufferIndex = ByteBuffer.allocate(BLOCK_SIZE);
    bufferIndex.put(ByteBuffer.wrap(contentIndex.getBytes(CHARSET.name())));
    // clear() sets position to 0 and limit to capacity, so the whole BLOCK_SIZE buffer, zero
    // padding included, is written and every index record has the same width. JSON longer than
    // BLOCK_SIZE makes put throw BufferOverflowException.
    bufferIndex.clear();
    getIndexChannel().write(bufferIndex);
  }

}
