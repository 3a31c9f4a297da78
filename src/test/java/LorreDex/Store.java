/*
 * openRecordStore with false never creates the store, so reading fails until the game has saved;
 * the store is closed even when reading throws.
 */
package LorreDex;

import javax.microedition.rms.RecordStore;

/** Record 1 of store "lethalm" as saveRecords writes it: bytes 0-3 mission, 6 sound, 13 saved game. */
class Store {
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("lethalm", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
