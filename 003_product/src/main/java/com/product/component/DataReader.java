/*
 * Loads a hash-partitioned file store and compares two such stores bucket by bucket. The
 * constructor reads the whole index file into indexMap, grouping fixed-size index records by hash
 * code; onBlockReader uses a bucket's records as byte ranges into the data file and merges the
 * JSON maps found there. onIntersect, onMinus and onUnion split both readers' hash codes into
 * shared and one-sided sets, then compare shared buckets row by row, matching rows by getDataKey
 * and detecting changes by the MD5 of each row's JSON. Channels, BLOCK_SIZE and CHARSET come from
 * AbstractData.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.product.util.MD5Util;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReader extends AbstractData {

    /**
     * Hash code to that bucket's index records in index-file order; filled by the constructor and
     * only read afterwards.
     */
    private Map<Integer, List<IndexBlock>> indexMap = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(AbstractData.class);


    public DataReader(String dataFilename, String indexFilename, Integer modSize, Integer batchSize, String... fieldName) throws IOException {
        super(dataFilename, indexFilename, modSize, batchSize, false, fieldName);
        // Loaded right after the superclass is built, so every other method can rely on indexMap
        // being complete.
        onIndexReader();
    }

    public List<Integer> getHashList() {
        // A new list on each call, in HashMap order, not sorted.
        return indexMap.keySet().stream().collect(Collectors.toList());
    }

    protected void onIndexReader() throws IOException {
        long fileSize = getIndexChannel().size();
        long blockCount = fileSize / BLOCK_SIZE.intValue();
        // The count rounds up: with a block size of 100 and a 250-byte index, 250/100 is 2 and 200
        // < 250, so 3 blocks are read, the last one partial.
        blockCount = blockCount * BLOCK_SIZE < fileSize ? blockCount + 1 : blockCount;

        for (long i = 0; i < blockCount; i++) {
            ByteBuffer bufferReader = ByteBuffer.allocate(BLOCK_SIZE);
            getIndexChannel().position(i * BLOCK_SIZE.intValue());
            getIndexChannel().read(bufferReader);
            bufferReader.flip();
            // trim removes leading and trailing whitespace and control characters, such as any
            // filler after a record shorter than the block, before parsing.
            String contentReader = CHARSET.decode(bufferReader).toString().trim();
            IndexBlock dataIdx = JSON.parseObject(contentReader, IndexBlock.class);

            List<IndexBlock> indexList = null;
            if (indexMap.containsKey(dataIdx.getHashCode())) {
                indexList = indexMap.get(dataIdx.getHashCode());
            } else {
                indexList = new ArrayList<>();
                indexMap.put(dataIdx.getHashCode(), indexList);
            }
            indexList.add(dataIdx);
        }
    }


    /**
     * Returns every row of one bucket keyed as stored; an unknown hash code yields an empty map,
     * and when blocks share a key the later block in index order wins through putAll.
     */
    public Map<String, Map<String, Object>> onBlockReader(Integer hashCode) throws IOException {
        Map<String, Map<String, Object>> responseMap = new HashMap<>();
        if (indexMap.containsKey(hashCode)) {
            List<IndexBlock> indexList = indexMap.get(hashCode);
            for (IndexBlock dataIdx : indexList) {
                getDataChannel().position(dataIdx.getStartIdx());
                // Reads bytes from startIdx up to endIdx exclusive; a length beyond the int range
                // makes Integer.valueOf throw.
                int dataSize = Integer.valueOf(Long.toString(dataIdx.getEndIdx() - dataIdx.getStartIdx()));
                ByteBuffer dataBuffer = ByteBuffer.allocate(dataSize);
                getDataChannel().read(dataBuffer);
                dataBuffer.flip();
                String params = CHARSET.decode(dataBuffer).toString();

                Map<String, Map<String, Object>> paramsMap = null;
                try {
                    paramsMap = JSON.parseObject(params, new TypeReference<Map<String, Map<String, Object>>>() {
                    });
                } catch (Exception e) {
                    // A block that does not parse is logged and skipped; the other blocks of the
                    // bucket are still returned.
                    logger.error("onBlockReader:{} error:{}", params, e.getMessage(), e);
                }
                if (paramsMap != null)
                    responseMap.putAll(paramsMap);
            }
        }
        return responseMap;
    }

    /**
     * Returns this reader's rows in one bucket whose key also occurs in the other reader's same
     * bucket, matched by key only, so content may differ.
     */
    public List<Map<String, Object>> onIntersect(final DataReader dataReader, Integer hashCode) throws IOException {
        List<Map<String, Object>> response = new ArrayList<>();

        Map<String, Map<String, Object>> dataMap1 = onBlockReader(hashCode);
        Map<String, Map<String, Object>> dataMap2 = dataReader.onBlockReader(hashCode);

        // Each side keys its rows with its own reader's getDataKey; if two rows give the same key,
        // the later one's MD5 is kept.
        Map<String, String> md5Map1 = dataMap1.values().stream().collect(HashMap::new, (m, v) -> m.put(getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);
        Map<String, String> md5Map2 = dataMap2.values().stream().collect(HashMap::new, (m, v) -> m.put(dataReader.getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);

        List<String> intersectKeyList = md5Map1.keySet().stream().filter(key -> md5Map2.containsKey(key)).collect(Collectors.toList());
        // Rows are fetched back from dataMap1 by the getDataKey result, so a row is found only
        // when that equals the key it is stored under in the block.
        intersectKeyList.stream().forEach(action -> response.add(dataMap1.get(action)));
        return response;
    }

    /**
     * Only hash codes present in both readers are compared; a failing bucket is logged and left
     * out while the rest continue.
     */
    public List<Map<String, Object>> onIntersect(DataReader dataReader) throws IOException {
        List<Map<String, Object>> response = new ArrayList<>();
        List<Integer> hashList1 = getHashList();
        List<Integer> hashList2 = dataReader.getHashList();
        List<Integer> intersectHashList = hashList1.stream().filter(key -> hashList2.contains(key)).collect(Collectors.toList());
        intersectHashList.forEach(hashCode -> {
            try {
                response.addAll(onIntersect(dataReader, hashCode));
            } catch (Exception e) {
                logger.error("onIntersect error:{}", e.getMessage(), e);
            }
        });
        return response;
    }

    /**
     * Splits this reader's rows of one bucket into updates (key on both sides, MD5 differs) and
     * inserts (key only here); unchanged rows and rows only in the other reader are not reported.
     * Example: here {a:h1, b:h2}, there {a:h9, c:h3} gives update a and insert b.
     */
    public List<Map<String, Object>> onMinus(final DataReader dataReader, Integer hashCode, DataCompareCallback callback) throws IOException {
        List<Map<String, Object>> responseUpdate = new ArrayList<>();
        List<Map<String, Object>> responseInsert = new ArrayList<>();
        Map<String, Map<String, Object>> dataMap1 = onBlockReader(hashCode);
        Map<String, Map<String, Object>> dataMap2 = dataReader.onBlockReader(hashCode);

        Map<String, String> md5Map1 = dataMap1.values().stream().collect(HashMap::new, (m, v) -> m.put(getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v))), HashMap::putAll);
        Map<String, String> md5Map2 = dataMap2.values().stream().collect(HashMap::new, (m, v) -> {
            m.put(dataReader.getDataKey(v), MD5Util.getInstance().md5(JSON.toJSONString(v)));
        }, HashMap::putAll);

        List<String> updateKeyList = md5Map1.keySet().stream().filter(key -> md5Map1.containsKey(key) && md5Map2.containsKey(key) && !md5Map2.get(key).equals(md5Map1.get(key))).collect(Collectors.toList());
        List<String> insertKeyList = md5Map1.keySet().stream().filter(key -> !md5Map2.containsKey(key)).collect(Collectors.toList());
        updateKeyList.stream().forEach(action -> responseUpdate.add(dataMap1.get(action)));
        insertKeyList.stream().forEach(action -> responseInsert.add(dataMap1.get(action)));
        // The callback receives both lists even when empty, updates before inserts, once per
        // bucket.
        if (callback != null) {
            callback.onUpdate(responseUpdate);
            callback.onInsert(responseInsert);
        }
        List<Map<String, Object>> response = new ArrayList<>();
        response.addAll(responseUpdate);
        response.addAll(responseInsert);

        return response;
    }

    /**
     * Shared buckets go through the per-bucket onMinus; buckets only here are reported whole as
     * inserts, one onInsert call per bucket. Buckets only in the other reader are ignored.
     */
    public List<Map<String, Object>> onMinus(DataReader dataReader, DataCompareCallback callback) throws IOException {
        List<Map<String, Object>> response = new ArrayList<>();
        List<Integer> hashList1 = getHashList();
        List<Integer> hashList2 = dataReader.getHashList();

        List<Integer> intersectHashList = hashList1.stream().filter(key -> hashList2.contains(key)).collect(Collectors.toList());
        List<Integer> minusHashList = hashList1.stream().filter(key -> !hashList2.contains(key)).collect(Collectors.toList());
        intersectHashList.forEach(hashCode -> {
            try {
                List<Map<String, Object>> dataList = onMinus(dataReader, hashCode, callback);
                response.addAll(dataList);
            } catch (Exception e) {
                logger.error("onMinus error:{}", e.getMessage(), e);
            }
        });
        minusHashList.forEach(hashCode -> {
            try {
                List<Map<String, Object>> dataList = new ArrayList<>();
                dataList.addAll(onBlockReader(hashCode).values());
                response.addAll(dataList);
                if (callback != null) {
                    callback.onInsert(dataList);
                }
            } catch (IOException e) {
                logger.error("onMinus error:{}", e.getMessage(), e);
            }
        });
        return response;
    }


    /**
     * Writes the union of both stores to dataWriter in three appends: buckets only here, buckets
     * only in the other reader, then for shared buckets the other reader's rows followed by this
     * reader's changed and new rows. For a changed key both rows are appended, the other reader's
     * first; how repeated keys are resolved is left to DataWriter.onAppend. logWriter, when given,
     * gets a labelled section per step with one JSON row per line.
     */
    public void onUnion(DataReader dataReader, DataWriter dataWriter, Writer logWriter) throws IOException {
        List<Integer> hashList1 = getHashList();
        List<Integer> hashList2 = dataReader.getHashList();

        List<Integer> minusHashList1 = hashList1.stream().filter(key -> !hashList2.contains(key)).collect(Collectors.toList());
        List<Integer> minusHashList2 = hashList2.stream().filter(key -> !hashList1.contains(key)).collect(Collectors.toList());
        List<Integer> intersectHashList = hashList1.stream().filter(key -> hashList2.contains(key)).collect(Collectors.toList());

        if (logWriter != null)
            logWriter.write("minus 1 \r\n");
        List<Map<String, Object>> response1 = new ArrayList<>();
        minusHashList1.forEach(hashCode -> {
            try {
                Map<String, Map<String, Object>> dataMap = onBlockReader(hashCode);
                if (dataMap.size() > 0) {
                    Collection<Map<String, Object>> valueList = dataMap.values();
                    response1.addAll(valueList);
                    if (logWriter != null) {
                        for (Map<String, Object> rowMap : valueList) {
                            logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("onUnion error:{}", e.getMessage(), e);
            }
        });
        // Appended even when the list is empty.
        dataWriter.onAppend(response1);

        if (logWriter != null)
            logWriter.write("minus 2 \r\n");
        List<Map<String, Object>> response2 = new ArrayList<>();
        minusHashList2.forEach(hashCode -> {
            try {
                Map<String, Map<String, Object>> dataMap = dataReader.onBlockReader(hashCode);
                if (dataMap.size() > 0) {
                    Collection<Map<String, Object>> valueList = dataMap.values();
                    response2.addAll(valueList);
                    if (logWriter != null) {
                        for (Map<String, Object> rowMap : valueList) {
                            logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("onUnion error:{}", e.getMessage(), e);
            }
        });
        dataWriter.onAppend(response2);

        if (logWriter != null)
            logWriter.write("update 3 \r\n");


        List<Map<String, Object>> responseOriginal = new ArrayList<>();
        List<Map<String, Object>> responseUpdate = new ArrayList<>();
        List<Map<String, Object>> responseInsert = new ArrayList<>();

        intersectHashList.forEach(hashCode -> {
            try {
                // The other reader's bucket forms the base of the shared part; onMinus reads it
                // again for the comparison.
                Map<String, Map<String, Object>> dataMaps = dataReader.onBlockReader(hashCode);
                responseOriginal.addAll(dataMaps.values());
                // The callback only collects; the list onMinus returns holds the same rows and is
                // not needed.
                onMinus(dataReader, hashCode, new DataCompareCallback() {
                    @Override
                    public void onUpdate(List<Map<String, Object>> dataList) {
                        if (dataList.size() > 0)
                            responseUpdate.addAll(dataList);
                    }

                    @Override
                    public void onInsert(List<Map<String, Object>> dataList) {
                        if (dataList.size() > 0)
                            responseInsert.addAll(dataList);
                    }
                });
            } catch (IOException e) {
                logger.error("onUnion error:{}", e.getMessage(), e);
            }
        });
        if (logWriter != null) {
            try {
                logWriter.write("Original row \r\n");
                for (Map<String, Object> rowMap : responseOriginal) {
                    logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                }
                logWriter.write("Update row \r\n");
                for (Map<String, Object> rowMap : responseUpdate) {
                    logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                }
                logWriter.write("Insert row \r\n");
                for (Map<String, Object> rowMap : responseInsert) {
                    logWriter.write(String.format("%1$s\r\n", JSON.toJSONString(rowMap)));
                }
            } catch (Exception e) {
                logger.error("onUnion error:{}", e.getMessage(), e);
            }
        }
        // Original rows go first, then updates, then inserts, matching the order of the log
        // sections.
        List<Map<String, Object>> response = new ArrayList<>();
        response.addAll(responseOriginal);
        response.addAll(responseUpdate);
        response.addAll(responseInsert);
        dataWriter.onAppend(response);
    }

}
