package lib.core;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A named list of strings kept in the phone's record store, one record a string
 */
public class RecordStorage {

	private final String name;

	public RecordStorage(String name) {
		this.name = name;
	}

	/** Replaces what the store held; null slots are left out */
	public void writeStrings(String[] data) throws RecordStoreException, UnsupportedEncodingException {
		try {
			// Deleting first makes the new records number from 1 again, which readStrings relies
			// on. No old strings are left behind.
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreException e) {
			// there was nothing to replace
		}
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			for (int i = 0; i < data.length; i++) {
				if (data[i] != null) {
					byte[] b = data[i].getBytes("UTF-8");
					rs.addRecord(b, 0, b.length);
				}
			}
		}
		finally {
			// The store is closed even when an add fails. The strings added before the failure
			// stay stored.
			rs.closeRecordStore();
		}
	}

	/** The strings in the order written, or null when the store does not exist */
	public String[] readStrings() throws RecordStoreException, UnsupportedEncodingException {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(name, false);
		}
		catch (RecordStoreException e) {
			return null;
		}
		try {
			// Ids 1 to n are assumed gapless, which holds because writeStrings always starts from
			// a fresh store.
			String[] data = new String[rs.getNumRecords()];
			// records are numbered from 1 in the order they were added
			for (int i = 0; i < data.length; i++) {
				byte[] b = rs.getRecord(i + 1);
				// A zero-length record can come back as null, so it is read as "".
				data[i] = b == null ? "" : new String(b, "UTF-8");
			}
			return data;
		}
		finally {
			rs.closeRecordStore();
		}
	}

	/** Splits s at sep into exactly n fields; the last one keeps the rest, separators and all */
	public static String[] split(String s, char sep, int n) {
		String[] f = new String[n];
		int start = 0;
		// s needs at least n - 1 separators, or indexOf returns -1 and substring throws. For
		// example, split("1=a=b", '=', 2) gives {"1", "a=b"}.
		for (int i = 0; i < n - 1; i++) {
			int end = s.indexOf(sep, start);
			f[i] = s.substring(start, end);
			start = end + 1;
		}
		f[n - 1] = s.substring(start);
		return f;
	}
}
