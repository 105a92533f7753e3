/*
 * Saves and restores game progress in three MIDP record stores: a seq store holding one byte, and
 * two slot stores each holding one record. saveGame writes currentSlot to the seq store. It then
 * serializes hero stats, equipment, bags, map, story state, hotkeys and task tables into one slot
 * record. loadGame reads the same fields in the same order back into GameScreen, TileMap and Task.
 * readSlotInfo reads only the record header. A store with records is deleted and recreated before
 * each write, so the data lands as record 1, which the readers fetch. setStorePrefix affects only
 * later calls, and errors are printed rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
   /**
    * saveGame writes this to the seq store and readLastSlot returns it. The slot argument of
    * saveGame does not change it.
    */
   public static byte currentSlot = 0;
   /**
    * setStorePrefix replaces all three names; prefix "abc" gives abcseq, abcr1 and abcr2.
    */
   private static String seqStore = "xianjian5seq";
   private static String slot0Store = "xianjian5r1";
   private static String slot1Store = "xianjian5r2";

   public static void setStorePrefix(String prefix) {
      seqStore = new StringBuffer(String.valueOf(prefix)).append("seq").toString();
      slot0Store = new StringBuffer(String.valueOf(prefix)).append("r1").toString();
      slot1Store = new StringBuffer(String.valueOf(prefix)).append("r2").toString();
   }

   /**
    * Opening with create set and closing at once only makes sure the store exists. A failure is
    * printed and that store is skipped.
    */
   private static void openStore(String name) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         e.printStackTrace();
         return;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }

   }

   public static void ensureStores() {
      openStore(seqStore);
      openStore(slot0Store);
      openStore(slot1Store);
   }

   /**
    * Only a store holding records is deleted. A missing store is created by the open and then left
    * empty.
    */
   public static void deleteSlot(byte slot) {
      String name = null;
      switch(slot) {
      case 0:
         name = slot0Store;
         break;
      case 1:
         name = slot1Store;
      }

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         if(store.getNumRecords() <= 0) {
            store.closeRecordStore();
            return;
         }

         // The store must be closed before deleteRecordStore, which refuses a store that is still
         // open.
         store.closeRecordStore();
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns the byte in record 1 of the seq store, or -1 when the store is empty or an error
    * occurs.
    */
   public static byte readLastSlot() {
      byte seq = -1;
      RecordStore store = null;
      ByteArrayInputStream byteIn = null;
      DataInputStream dataIn = null;

      try {
         store = RecordStore.openRecordStore(seqStore, true);
         if(store.getNumRecords() <= 0) {
            store.closeRecordStore();
            // Nulling after the close keeps the finally block from closing the store twice.
            store = null;
            return -1;
         } else {
            byte[] record = store.getRecord(1);
            byteIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(byteIn);
            // The finally block still runs after this return and closes the store and streams.
            return dataIn.readByte();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }

            if(byteIn != null) {
               byteIn.close();
            }

            if(dataIn != null) {
               dataIn.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      // Reached only after an exception, with seq still -1.
      return seq;
   }

   /**
    * Writes `currentSlot` to the seq store first, then the slot record. For a slot other than 0 or 1,
    * only the seq byte is written. Returns whether the slot record was written.
    */
   public static boolean saveGame(byte slot) {
      boolean saved = false;
      RecordStore store = null;
      ByteArrayOutputStream byteOut = null;
      DataOutputStream dataOut = null;

      try {
         store = RecordStore.openRecordStore(seqStore, true);
         // Deleting and recreating the store makes the new byte record 1, the one readLastSlot
         // reads. A plain addRecord would append record 2 and leave the old byte in record 1.
         if(store.getNumRecords() > 0) {
            store.closeRecordStore();
            // Set to null so that, if the delete throws, the finally block skips the store that is
            // already closed.
            store = null;
            RecordStore.deleteRecordStore(seqStore);
            store = RecordStore.openRecordStore(seqStore, true);
         }

         byteOut = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(byteOut);
         dataOut.writeByte(currentSlot);
         byte[] record = byteOut.toByteArray();
         store.addRecord(record, 0, record.length);
      } catch (Exception e) {
         // A failed seq write is only printed; the slot record below is still written.
         e.printStackTrace();
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }

            if(byteOut != null) {
               byteOut.close();
            }

            if(dataOut != null) {
               dataOut.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      RecordStore slotStore = null;
      ByteArrayOutputStream slotBytes = null;
      DataOutputStream out = null;
      String slotName = "";
      switch(slot) {
      case 0:
         slotName = slot0Store;
         break;
      case 1:
         slotName = slot1Store;
      }

      if(slotName != null && !slotName.equals("")) {
         try {
            slotBytes = new ByteArrayOutputStream();
            out = new DataOutputStream(slotBytes);
            Calendar calendar = Calendar.getInstance();
            // MONTH starts at 0, so March is stored as 3.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // readSlotInfo reads only these first five ints, so the date fields and charLevel must
            // stay first and in this order.
            out.writeInt(month);
            out.writeInt(day);
            out.writeInt(hour);
            out.writeInt(minute);
            out.writeInt(GameScreen.hero.charLevel);
            out.writeInt(GameScreen.hero.gold);
            out.writeByte(GameScreen.hero.speed);
            out.writeByte(GameScreen.hero.headDir);
            out.writeInt(GameScreen.hero.hp);
            out.writeInt(GameScreen.hero.energy);
            out.writeInt(GameScreen.hero.power);
            out.writeInt(GameScreen.hero.experience);
            out.writeShort(GameScreen.hero.x);
            out.writeShort(GameScreen.hero.y);
            out.writeBoolean(GameScreen.hero.noDamage);
            // The count is stored as a signed byte. An equipment array longer than 127 would not
            // load back at the same size.
            out.writeByte(GameScreen.hero.equipIds.length);

            for(int i = 0; i < GameScreen.hero.equipIds.length; ++i) {
               out.writeInt(GameScreen.hero.equipIds[i]);
            }

            // Bags are stored as their count, then, for each bag, an item count and id-stock
            // pairs. Two bags, the first holding item 5 with stock 3 and the second empty, give 2,
            // 1, 5, 3, 0.
            out.writeInt(GameScreen.hero.bags.length);

            for(int i = 0; i < GameScreen.hero.bags.length; ++i) {
               out.writeInt(GameScreen.hero.bags[i].size());

               for(int j = 0; j < GameScreen.hero.bags[i].size(); ++j) {
                  Item item = (Item)GameScreen.hero.bags[i].elementAt(j);
                  out.writeInt(item.id);
                  out.writeInt(item.stock);
               }
            }

            out.writeInt(TileMap.mapId);
            // writeUTF throws on a null string or one over 65535 encoded bytes. The catch then
            // leaves saved false and the old slot record untouched, since the slot store is not
            // opened yet.
            out.writeUTF(GameScreen.storyFlags);
            int count = GameScreen.phaseDramaIds.size();
            out.writeInt(count);

            for(int i = 0; i < count; ++i) {
               out.writeUTF((String)GameScreen.phaseDramaIds.elementAt(i));
            }

            // As with equipment, the count is one signed byte. The loop runs over the cast value,
            // so at most 127 hotkeys are written.
            byte hotkeyCount = (byte)GameScreen.hotkeys.length;
            out.writeByte(hotkeyCount);

            for(int i = 0; i < hotkeyCount; ++i) {
               out.writeByte(GameScreen.hotkeys[i]);
            }

            // Each task list is written as its count, then an id and isDone flag per task;
            // loadGame rebuilds the tasks from those ids.
            count = Task.lowIdTasks.size();
            out.writeInt(count);

            for(int i = 0; i < Task.lowIdTasks.size(); ++i) {
               Task task = (Task)Task.lowIdTasks.elementAt(i);
               out.writeInt(task.id);
               out.writeBoolean(task.isDone);
            }

            count = Task.highIdTasks.size();
            out.writeInt(count);

            for(int i = 0; i < Task.highIdTasks.size(); ++i) {
               Task task = (Task)Task.highIdTasks.elementAt(i);
               out.writeInt(task.id);
               out.writeBoolean(task.isDone);
            }

            // Only id and isObtained are kept for Task.tasks entries. The isDone flag is saved only
            // in the two id lists above.
            out.writeInt(Task.tasks.length);

            for(int i = 0; i < Task.tasks.length; ++i) {
               out.writeInt(Task.tasks[i].id);
               out.writeBoolean(Task.tasks[i].isObtained);
            }

            // Each counts array is written length first, so loadGame can size the new array.
            out.writeInt(Task.removedBugCounts.length);

            for(int i = 0; i < Task.removedBugCounts.length; ++i) {
               out.writeInt(Task.removedBugCounts[i]);
            }

            out.writeInt(Task.removedFishCounts.length);

            for(int i = 0; i < Task.removedFishCounts.length; ++i) {
               out.writeInt(Task.removedFishCounts[i]);
            }

            // The whole record is built in memory first, so a failure earlier adds no partial
            // record and leaves the old save in place. Only then is the old store replaced.
            byte[] record = slotBytes.toByteArray();
            slotStore = RecordStore.openRecordStore(slotName, true);
            if(slotStore.getNumRecords() > 0) {
               slotStore.closeRecordStore();
               slotStore = null;
               // As above, the store is closed before the delete. The recreated store then takes
               // this record as record 1.
               RecordStore.deleteRecordStore(slotName);
               slotStore = RecordStore.openRecordStore(slotName, true);
            }

            slotStore.addRecord(record, 0, record.length);
            // Set only after addRecord returns, so any earlier exception leaves it false.
            saved = true;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               if(slotBytes != null) {
                  slotBytes.close();
               }

               if(out != null) {
                  out.close();
               }

               if(slotStore != null) {
                  slotStore.closeRecordStore();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

      }
      return saved;
   }

   /**
    * Overwrites the hero, TileMap.mapId, story state, hotkeys and task tables from record 1. It
    * reads in the exact order saveGame wrote, so a change to one method's order must be made in
    * the other. An unknown slot or empty store changes nothing. An exception midway, such as an
    * EOFException on a short record, leaves the fields read before it already replaced.
    */
   public static void loadGame(byte slot) {
      RecordStore store = null;
      ByteArrayInputStream byteIn = null;
      DataInputStream in = null;
      String slotName = "";
      switch(slot) {
      case 0:
         slotName = slot0Store;
         break;
      case 1:
         slotName = slot1Store;
      }

      if(slotName != null && !slotName.equals("")) {
         try {
            store = RecordStore.openRecordStore(slotName, true);
            if(store.getNumRecords() <= 0) {
               store.closeRecordStore();
               store = null;
            } else {
               byte[] record = store.getRecord(1);
               byteIn = new ByteArrayInputStream(record);
               in = new DataInputStream(byteIn);
               // saved month, day, hour and minute
               in.readInt();
               in.readInt();
               in.readInt();
               in.readInt();
               GameScreen.hero.charLevel = in.readInt();
               GameScreen.hero.gold = in.readInt();
               GameScreen.hero.speed = in.readByte();
               GameScreen.hero.headDir = in.readByte();
               GameScreen.hero.hp = in.readInt();
               GameScreen.hero.energy = in.readInt();
               GameScreen.hero.power = in.readInt();
               GameScreen.hero.experience = in.readInt();
               GameScreen.hero.x = in.readShort();
               GameScreen.hero.y = in.readShort();
               GameScreen.hero.noDamage = in.readBoolean();
               byte equipCount = in.readByte();
               // The array is sized from the saved count, so its length follows the save, not the
               // current equipment.
               GameScreen.hero.equipIds = new int[equipCount];

               for(int i = 0; i < equipCount; ++i) {
                  GameScreen.hero.equipIds[i] = in.readInt();
               }

               int count = in.readInt();
               GameScreen.hero.bags = new Vector[count];

               for(int i = 0; i < count; ++i) {
                  GameScreen.hero.bags[i] = new Vector();
                  int itemCount = in.readInt();

                  for(int j = 0; j < itemCount; ++j) {
                     // Each item is built from its id, and then its stock is set to the saved
                     // value.
                     Item item = new Item(in.readInt());
                     item.stock = in.readInt();
                     GameScreen.hero.bags[i].addElement(item);
                  }
               }

               TileMap.mapId = in.readInt();
               GameScreen.storyFlags = in.readUTF();
               // The list is replaced, not cleared, so ids from before the load do not carry over.
               GameScreen.phaseDramaIds = new Vector();
               count = in.readInt();

               for(int i = 0; i < count; ++i) {
                  GameScreen.phaseDramaIds.addElement(in.readUTF());
               }

               byte hotkeyCount = in.readByte();
               GameScreen.hotkeys = new byte[hotkeyCount];

               for(int i = 0; i < hotkeyCount; ++i) {
                  GameScreen.hotkeys[i] = in.readByte();
               }

               Task.lowIdTasks = new Vector();
               count = in.readInt();

               Task task;
               for(int i = 0; i < count; ++i) {
                  // Tasks are rebuilt from their ids. Only isDone is restored here, and only
                  // isObtained for Task.tasks, so every other field is whatever the Task
                  // constructor sets.
                  task = new Task(in.readInt());
                  task.isDone = in.readBoolean();
                  Task.lowIdTasks.addElement(task);
               }

               Task.highIdTasks = new Vector();
               count = in.readInt();

               for(int i = 0; i < count; ++i) {
                  task = new Task(in.readInt());
                  task.isDone = in.readBoolean();
                  Task.highIdTasks.addElement(task);
               }

               count = in.readInt();
               Task.tasks = new Task[count];

               for(int i = 0; i < count; ++i) {
                  Task.tasks[i] = new Task(in.readInt());
                  Task.tasks[i].isObtained = in.readBoolean();
               }

               count = in.readInt();
               Task.removedBugCounts = new int[count];

               for(int i = 0; i < count; ++i) {
                  Task.removedBugCounts[i] = in.readInt();
               }

               count = in.readInt();
               Task.removedFishCounts = new int[count];

               for(int i = 0; i < count; ++i) {
                  Task.removedFishCounts[i] = in.readInt();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               if(store != null) {
                  store.closeRecordStore();
               }

               if(byteIn != null) {
                  byteIn.close();
               }

               if(in != null) {
                  in.close();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

      }
   }

   /**
    * Returns {1, charLevel, month, day, hour, minute}. It returns all zeros for an empty or unknown
    * slot, or on error. A save on 2 March at 14:05 with charLevel 300 gives {1, 300, 3, 2, 14, 5}.
    */
   public static int[] readSlotInfo(byte slot) {
      String slotName = "";
      switch(slot) {
      case 0:
         slotName = slot0Store;
         break;
      case 1:
         slotName = slot1Store;
      }

      int[] info = new int[6];

      for(int i = 0; i < info.length; ++i) {
         info[i] = 0;
      }

      if(slotName != null && !slotName.equals("")) {
         RecordStore store = null;
         ByteArrayInputStream byteIn = null;
         DataInputStream in = null;

         try {
            store = RecordStore.openRecordStore(slotName, true);
            if(store.getNumRecords() <= 0) {
               // The finally block still closes the store on this early return.
               return info;
            } else {
               byte[] record = store.getRecord(1);
               byteIn = new ByteArrayInputStream(record);
               in = new DataInputStream(byteIn);
               int month = in.readInt();
               int day = in.readInt();
               int hour = in.readInt();
               int minute = in.readInt();
               int charLevel = in.readInt();
               // A 1 in the first entry tells a caller the slot holds a save, since an empty slot
               // leaves it 0.
               info[0] = 1;
               info[1] = charLevel;
               info[2] = month;
               info[3] = day;
               info[4] = hour;
               info[5] = minute;
               store.closeRecordStore();
               // Each resource is nulled after closing so the finally block does not close it
               // again.
               store = null;
               byteIn.close();
               byteIn = null;
               in.close();
               in = null;
               return info;
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               if(store != null) {
                  store.closeRecordStore();
               }

               if(in != null) {
                  in.close();
               }

               if(byteIn != null) {
                  byteIn.close();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

         // Reached after an exception. info is filled only after all five reads succeed, so a
         // failed read returns it all zero.
         return info;
      } else {
         return info;
      }
   }
}
