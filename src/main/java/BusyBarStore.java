import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps game progress as one record in a record store named from the prefix followed by "Busy
 * Bar".
 */
public final class BusyBarStore
{
  public int level = 0;
  public int lives = 0;
  public int stage = 0;
  public int maxStage = 0x3;

  public int speed = 0x1;

  private String storePrefix = "";
  public String playerName = "";
  public String sessionToken = "";
  public String deviceId = "";
  public String savedAt = "";
  public short flags;

  /**
   * Reads the first record when one can be read; otherwise stores the current field values as a
   * new record, so the store is never left empty after construction.
   */
  public BusyBarStore(String storePrefix, String playerName)
  {
    this.storePrefix = storePrefix;
    if (!playerName.equals(""))
      this.playerName = playerName;
    RecordStore store = null;
    try
    {
      try
      {
        store = RecordStore.openRecordStore(this.storePrefix + "Busy Bar", true);
        // The read order must match the write order below and in save: five ints, one short, then
        // four UTF strings.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, true).nextRecordId())));
        this.level = input.readInt();
        this.lives = input.readInt();
        this.stage = input.readInt();
        this.maxStage = input.readInt();
        this.speed = input.readInt();
        this.flags = input.readShort();
        this.savedAt = input.readUTF();
        this.playerName = input.readUTF();
        this.sessionToken = input.readUTF();
        this.deviceId = input.readUTF();
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        // no readable record yet: store one with the current values
        try
        {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(bytes);
          output.writeInt(this.level);
          output.writeInt(this.lives);
          output.writeInt(this.stage);
          output.writeInt(this.maxStage);
          output.writeInt(this.speed);
          output.writeShort(0);
          // The time in milliseconds is taken only when the record is first created.
          this.savedAt = ((new Date()).getTime() + "");
          output.writeUTF(this.savedAt);
          output.writeUTF(this.playerName);
          output.writeUTF(this.sessionToken);
          output.writeUTF(this.deviceId);
          output.flush();
          output.close();
          byte[] data = bytes.toByteArray();
          store.addRecord(data, 0, data.length);
        }
        catch (Exception writeError)
        {
        }
      }
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception closeError)
        {
        }
      }
    }
  }

  /**
   * Replaces all fields except savedAt and deviceId, then overwrites record 1 with the layout the
   * constructor reads.
   */
  public final void save(int level, int lives, int stage, int maxStage, int speed, int flags, String playerName, String sessionToken)
  {
    RecordStore store = null;
    this.level = level;
    this.lives = lives;
    this.stage = stage;
    this.maxStage = maxStage;
    this.speed = speed;
    // Passing through a decimal string makes values outside the short range throw
    // NumberFormatException here, after the int fields above have already been assigned.
    this.flags = Short.parseShort(flags + "");
    this.playerName = playerName;
    this.sessionToken = sessionToken;
    try
    {
      store = RecordStore.openRecordStore(this.storePrefix + "Busy Bar", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeInt(this.level);
      output.writeInt(this.lives);
      output.writeInt(this.stage);
      output.writeInt(this.maxStage);
      output.writeInt(this.speed);
      output.writeShort(this.flags);
      // savedAt is written as held, so the creation time is kept across saves.
      output.writeUTF(this.savedAt);
      output.writeUTF(this.playerName);
      output.writeUTF(this.sessionToken);
      output.writeUTF(this.deviceId);
      output.flush();
      output.close();
      byte[] data = bytes.toByteArray();
      store.setRecord(1, data, 0, data.length);
      return;
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception closeError)
        {
        }
      }
    }
  }

  /**
   * Returns the text before the first comma of record 1 in "hovrauth", or null when the store, the
   * record or the comma is missing.
   */
  public static String readAuthName()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("hovrauth", false);
      if (store == null)
        return null;
      byte[] data = store.getRecord(1);
      // Bytes are turned into text with the platform default encoding.
      String text = new String(data);
      int comma = text.indexOf(',');
      if (comma < 0)
        return null;
      return text.substring(0, comma);
    }
    catch (RecordStoreException e)
    {
      return null;
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (RecordStoreException closeError)
        {
        }
      }
    }
  }

  /**
   * Returns the text of record 1 in "hovrauth" that follows the comma, or null when the store, the
   * record or the comma is missing.
   */
  public static String readAuthSecret()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("hovrauth", false);
      if (store == null)
        return null;
      byte[] data = store.getRecord(1);
      String text = new String(data);
      int comma = text.indexOf(',');
      if (comma < 0)
        return null;
      // the value follows the comma and one separating character
      return text.substring(comma + 2, text.length());
    }
    catch (RecordStoreException e)
    {
      return null;
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (RecordStoreException closeError)
        {
        }
      }
    }
  }

  /**
   * Returns all of record 1 in "hovruser" as text, or null when the store or the record is
   * missing.
   */
  public static String readPlayerName()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("hovruser", false);
      if (store == null)
        return null;
      byte[] data = store.getRecord(1);
      String text = new String(data);
      return text;
    }
    catch (RecordStoreException e)
    {
      return null;
    }
    finally
    {
      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (RecordStoreException closeError)
        {
        }
      }
    }
  }
}
