/*
 * Settings sit in a Hashtable keyed by the decimal text of their id, filled on first use from the
 * store's "id=value" records. Setters change only that table, and save() replaces the whole store
 * with it. Typed getters and setters pass through text, so an int is kept as its digits and a
 * boolean as "true" or "false".
 */
package lib.store;

import java.util.Enumeration;
import java.util.Hashtable;

import lib.core.RecordStorage;

/**
 * The settings, by numeric id, kept in the record store "prefs" across restarts
 */
public class Prefs {

	private static final RecordStorage store = new RecordStorage("prefs");
	private static Hashtable values = null;

	private static synchronized Hashtable values() {
		if (values == null) {
			values = new Hashtable();
			try {
				String[] data = store.readStrings();
				for (int i = 0; data != null && i < data.length; i++) {
					// Splitting into two fields cuts only at the first '=', so "5=a=b" gives id
					// "5" and value "a=b".
					String[] f = RecordStorage.split(data[i], '=', 2);
					values.put(f[0], f[1]);
				}
			}
			catch (Exception e) {
				// values is already set, so a failed read is not retried and the settings read
				// before the failure stay.
				e.printStackTrace();
			}
		}
		return values;
	}

	public static String getString(int id, String defaultValue) {
		String v = (String) values().get(String.valueOf(id));
		return v == null ? defaultValue : v;
	}

	public static int getInt(int id, int defaultValue) {
		return Integer.parseInt(getString(id, String.valueOf(defaultValue)));
	}

	public static boolean getBoolean(int id, boolean defaultValue) {
		return getString(id, String.valueOf(defaultValue)).equals("true");
	}

	public static void setString(int id, String value) {
		values().put(String.valueOf(id), value);
	}

	public static void setInt(int id, int value) {
		setString(id, String.valueOf(value));
	}

	public static void setBoolean(int id, boolean value) {
		setString(id, String.valueOf(value));
	}

	public static synchronized void save() {
		String[] data = new String[values().size()];
		int i = 0;
		for (Enumeration e = values.keys(); e.hasMoreElements(); i++) {
			Object id = e.nextElement();
			data[i] = id + "=" + values.get(id);
		}
		try {
			store.writeStrings(data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
