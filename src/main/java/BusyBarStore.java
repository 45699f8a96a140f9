/*
 * Persists one player's game state as a single record in a device record store named by the given
 * prefix followed by "Busy Bar". The constructor loads that record into the public fields, or
 * writes a new one from the current values when none can be read, and save replaces the fields and
 * rewrites it. Both must keep one byte layout: five ints, a short of flags, then createdAt,
 * playerName, phoneNumber and password as UTF strings. The static readers take record 1 of two
 * other stores as text, apart from any instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BusyBarStore
{
  public int score = 0;
  public int bestScore = 0;
  public int lastScore = 0;
  /**
   * These defaults, lives 3 and day 1, are what a newly created record stores.
   */
  public int lives = 0x3;

  public int day = 0x1;

  /**
   * Different prefixes give separate store names and so separate saves.
   */
  private String storePrefix = "";
  public String playerName = "";
  public String phoneNumber = "";
  public String password = "";
  public String createdAt = "";
  public short flags;

  public BusyBarStore(String storePrefix, String playerName)
  {
    this.storePrefix = storePrefix;
    // An empty name keeps the default, and a name read from an existing record replaces whichever
    // is set here.
    if (!playerName.equals(""))
      this.playerName = playerName;
    RecordStore store = null;
    try
    {
      try
      {
        store = RecordStore.openRecordStore(this.storePrefix + "Busy Bar", true);
        // Takes the first record id the enumeration yields; an empty store makes nextRecordId
        // throw, which leads to the create branch below.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, true).nextRecordId())));
        this.score = input.readInt();
        this.bestScore = input.readInt();
        this.lastScore = input.readInt();
        this.lives = input.readInt();
        this.day = input.readInt();
        this.flags = input.readShort();
        this.createdAt = input.readUTF();
        this.playerName = input.readUTF();
        this.phoneNumber = input.readUTF();
        this.password = input.readUTF();
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        // no readable record yet: store one with the current values
        try
        {
          // Any read failure lands here, including a record shorter than the layout; fields
          // already read keep their read values and are written back with the rest.
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(bytes);
          output.writeInt(this.score);
          output.writeInt(this.bestScore);
          output.writeInt(this.lastScore);
          output.writeInt(this.lives);
          output.writeInt(this.day);
          // A new record always stores flags 0, whatever the field holds.
          output.writeShort(0);
          // Milliseconds since the epoch as a decimal string; createdAt is set only here and by a
          // successful read, never by save.
          this.createdAt = ((new Date()).getTime() + "");
          output.writeUTF(this.createdAt);
          output.writeUTF(this.playerName);
          output.writeUTF(this.phoneNumber);
          output.writeUTF(this.password);
          output.flush();
          output.close();
          byte[] data = bytes.toByteArray();
          // In a fresh store this becomes record 1, the id that save overwrites.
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
   * Replaces all fields except createdAt and password, then overwrites record 1 with the layout the
   * constructor reads.
   */
  public final void save(int score, int bestScore, int lastScore, int lives, int day, int flags, String playerName, String phoneNumber)
  {
    RecordStore store = null;
    this.score = score;
    this.bestScore = bestScore;
    this.lastScore = lastScore;
    this.lives = lives;
    this.day = day;
    // Narrows to short through text: 5 becomes "5" and then 5, while a value outside -32768 to
    // 32767 throws here, after the fields above have changed but before anything is written.
    this.flags = Short.parseShort(flags + "");
    this.playerName = playerName;
    this.phoneNumber = phoneNumber;
    try
    {
      store = RecordStore.openRecordStore(this.storePrefix + "Busy Bar", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeInt(this.score);
      output.writeInt(this.bestScore);
      output.writeInt(this.lastScore);
      output.writeInt(this.lives);
      output.writeInt(this.day);
      output.writeShort(this.flags);
      // createdAt is written as held, so it is kept across saves.
      output.writeUTF(this.createdAt);
      output.writeUTF(this.playerName);
      output.writeUTF(this.phoneNumber);
      output.writeUTF(this.password);
      output.flush();
      output.close();
      byte[] data = bytes.toByteArray();
      // Record 1 must already exist, which the constructor ensures; on failure only the message is
      // printed and the in-memory fields stay updated.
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

  public static String readAuthName()
  {
    RecordStore store = null;
    try
    {
      // Without create, a missing store throws a RecordStoreException and the method returns null.
      store = RecordStore.openRecordStore("hovrauth", false);
      if (store == null)
        return null;
      byte[] data = store.getRecord(1);
      String text = new String(data);
      int comma = text.indexOf(',');
      if (comma < 0)
        return null;
      // Everything before the first comma: "abc,xyz" gives "abc".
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
      // The whole record, decoded with the platform default charset, is returned with no separator
      // handling.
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
