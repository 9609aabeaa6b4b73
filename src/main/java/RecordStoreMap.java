/*
 * Loads the whole map from the store's first record when constructed, and save() writes it back in
 * the same layout: an int count, then writeUTF key and value pairs read back in that order. Load
 * failures are printed and swallowed, so a missing or unreadable record leaves the map empty or
 * partly filled rather than failing construction. Entries added with put stay in memory until
 * save() runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A settings hashtable of String keys and values, kept in the MIDP record store of the given name.
 * The whole map is one record: the number of entries, then each key and value.
 **/
public class RecordStoreMap extends Hashtable {

  private final String storeName;

  public RecordStoreMap(String storeName)
  {
    this.storeName = storeName;
    try
    {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      try
      {
        if (store.getNumRecords() > 0)
        {
          // MIDP record IDs start at 1, so record 1 is the first record that save adds.
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
          for (int count = in.readInt(); count > 0; count--)
          {
            put(in.readUTF(), in.readUTF());
          }
        }
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /** Writes the whole map over the saved record, so the store always holds one copy. */
  public final synchronized void save() throws IOException, RecordStoreException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(size());
    for (Enumeration keys = keys(); keys.hasMoreElements();)
    {
      // Keys and values must be Strings; any other type fails the cast with a ClassCastException
      // before the store is opened.
      String key = (String) keys.nextElement();
      out.writeUTF(key);
      out.writeUTF((String) get(key));
    }
    byte[] record = bytes.toByteArray();

    RecordStore store = RecordStore.openRecordStore(storeName, true);
    try
    {
      // An empty store gets its first record, ID 1; every later save overwrites that same record.
      if (store.getNumRecords() == 0)
      {
        store.addRecord(record, 0, record.length);
      }
      else
      {
        store.setRecord(1, record, 0, record.length);
      }
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
