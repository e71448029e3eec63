/*
 * Writes two keyed snapshots as .dat and .idx file pairs in a temporary directory, then compares
 * them by id. onIntersect returns the shared ids, and onMinus returns new or changed rows and
 * reports them through DataCompareCallback. onUnion writes every id into a third snapshot, which
 * is read back block by block via getHashList and onBlockReader.
 */
package com.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two row snapshots written with DataWriter, read back with DataReader and compared by key. */
class DataSnapshotTest {

	@TempDir
	File dir;

	static Map<String, Object> row(int id, String name) {
		Map<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("name", name);
		return row;
	}

	DataReader snapshot(String name, Map<String, Object>... rows) throws Exception {
		String dat = new File(dir, name + ".dat").getPath(), idx = new File(dir, name + ".idx").getPath();
		// The reader below is opened with the same 5, 2 and key field "id" as the writer.
		DataWriter writer = new DataWriter(dat, idx, 5, 2, "id");
		writer.onAppend(Arrays.asList(rows));
		// The writer is closed before a reader opens the same files.
		writer.onClose();
		return new DataReader(dat, idx, 5, 2, "id");
	}

	/** id -> name of the rows, sorted by id */
	static Map<Object, Object> names(List<Map<String, Object>> rows) {
		// Duplicate ids keep the first name, and the TreeMap orders by id, giving a stable
		// toString.
		return rows.stream().collect(Collectors.toMap(r -> r.get("id"), r -> r.get("name"), (a, b) -> a, TreeMap::new));
	}

	@Test
	void intersectMinusAndUnionOfTwoSnapshots() throws Exception {
		DataReader old = snapshot("old", row(1, "a"), row(2, "b"), row(3, "c"), row(4, "d"), row(6, "f"), row(7, "g"));
		DataReader now = snapshot("new", row(2, "b"), row(3, "C"), row(5, "e"), row(6, "f"), row(7, "G"), row(8, "h"));

		// Ids in both snapshots come back with the new values: 3=C and 7=G, not c and g.
		assertEquals("{2=b, 3=C, 6=f, 7=G}", names(now.onIntersect(old)).toString());

		List<Map<String, Object>> updated = new ArrayList<>(), inserted = new ArrayList<>();
		// Changed rows 3 and 7 go to onUpdate and new rows 5 and 8 go to onInsert; the unchanged
		// rows 2 and 6 are left out.
		List<Map<String, Object>> minus = now.onMinus(old, new DataCompareCallback() {
			public void onUpdate(List<Map<String, Object>> dataList) {
				updated.addAll(dataList);
			}

			public void onInsert(List<Map<String, Object>> dataList) {
				inserted.addAll(dataList);
			}
		});
		assertEquals("{3=C, 5=e, 7=G, 8=h}", names(minus).toString());
		assertEquals("{3=C, 7=G}", names(updated).toString());
		assertEquals("{5=e, 8=h}", names(inserted).toString());

		String dat = new File(dir, "union.dat").getPath(), idx = new File(dir, "union.idx").getPath();
		DataWriter union = new DataWriter(dat, idx, 5, 2, "id");
		now.onUnion(old, union, null);
		union.onClose();
		DataReader merged = new DataReader(dat, idx, 5, 2, "id");
		List<Map<String, Object>> all = new ArrayList<>();
		for (Integer hash : merged.getHashList()) {
			all.addAll(merged.onBlockReader(hash).values());
		}
		// Ids found only in old, 1 and 4, are kept alongside the new ones.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", names(all).keySet().toString());
	}
}
