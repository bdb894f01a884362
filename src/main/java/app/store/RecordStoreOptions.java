/*
 * Keeps settings, a score-style table and save slots in one RMS record store. Record 1 holds a
 * fixed-length header: a flag byte, one extra byte, the slot count, a descending table of
 * name/value pairs and the slot names. Records 2 onward each hold one fixed-size block of slot
 * data. The constructor either loads the header or, for an empty store, writes a default header
 * and blank slot records sized to the free space. Slot operations write their record and then
 * rewrite the header at once, while flag, extra-value and table changes only set dirty until
 * writeHeader runs.
 */
package app.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreOptions {
    public int slotCount;
    public int maxSorted;
    public int nameLength;
    
    /**
     * Fixed byte length of every slot record; shorter save data is zero-padded up to it in
     * saveSlot.
     */
    protected int dataSize;
    /**
     * Only bits 0 to 5 are reachable through setFlag and getFlag; written as the first header
     * byte.
     */
    protected int flags;
    /**
     * Reached only as index 6 of getExtraValue and setExtraValue; it is written with writeByte and
     * read back with readByte, so only values from -128 to 127 survive a reload.
     */
    protected int extraValue;
    protected String recordStoreName;    
    /**
     * Entry i names slot record i + 2; null marks a free slot and is stored as an empty string.
     */
    protected String[] slotNames;
    /**
     * Both table arrays hold maxSorted + 1 entries: the last is a spare that takes whatever
     * insertSorted pushes off the end, and it is never serialized.
     */
    protected String[] sortedNames;
    protected int[] sortedValues;    
    /**
     * Set by in-memory changes to flags, extra value or table, and cleared only by a successful
     * writeHeader.
     */
    protected boolean dirty;

    public RecordStoreOptions(String name, int dataSize, int nameLength, int slotCount, int maxScores) throws IOException {
        RecordStore store = null;
        this.nameLength = nameLength;
        this.slotCount= slotCount;
        this.maxSorted = maxScores;
        this.recordStoreName= name;
        
        
        this.slotNames = new String[this.slotCount];
        this.sortedNames =new String[this.maxSorted + 1];
        this.sortedValues = new int[this.maxSorted + 1];   
        this.dirty = false;
        this.dataSize= dataSize; 

        try {
            store = RecordStore.openRecordStore(this.recordStoreName, true);
            DataInputStream in = null;
            // A non-empty store is read as an existing header in record 1, and its stored slot
            // count replaces the requested one.
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                in = new DataInputStream(new ByteArrayInputStream(data));
                flags = in.readUnsignedByte();
                extraValue = in.readByte();
                this.slotCount = in.readUnsignedByte();

                for (int i = 0; i < maxScores; i++) {
                    String key = in.readUTF();
                    int val = in.readInt();
                    
                    // Empty names mark unused table positions and are skipped; the rest are
                    // re-inserted in order, which also sets dirty.
                    if (key.length() != 0) {
                        this.insertSorted(key, val);
                    }
                }                   
                for (int i = 0; i < this.slotCount; i++) {
                    String key= in.readUTF();
                    
                    if (key.length() == 0) {
                        key= null;
                    }
                    slotNames[i] = key;
                }
                in.close();
                in = null;
                store.closeRecordStore();
                store = null;
                System.gc();
            } else {
                // Defaults for a fresh store: flags 0, 1 and 2 on, extra value -1.
                this.setFlag(1, true);
                this.setFlag(0, true);
                this.setFlag(2, true);
                this.setExtraValue(6, -1);
                
                int fixedSize = this.computeRecordSize();
                // limit the slot count to what fits into the available space
                int maxSlots = (store.getSizeAvailable() - fixedSize - 16) / (this.dataSize + 5);
                
                // With 10000 bytes free, a 167-byte header and a dataSize of 100, maxSlots is
                // (10000 - 167 - 16) / 105 = 93, so a request for 3 slots is kept.
                if (maxSlots < this.slotCount) {
                    this.slotCount = maxSlots;
                }

                byte[] buffer = this.serialize();

                try {
                    store.addRecord(buffer, 0, buffer.length);
                } catch (Exception ex) {
                    // If the header cannot be added, no slot records are created either.
                    this.slotCount = 0;
                }

                buffer = null;
                System.gc();
                // A new array is all zeros, so every slot record starts blank at exactly dataSize
                // bytes.
                buffer = new byte[this.dataSize];

                for (int i = 0; i < this.slotCount; i++) {
                    store.addRecord(buffer, 0, buffer.length);
                    System.gc();
                }

                store.closeRecordStore();
                store = null;
                System.gc();

            }
        } catch (Exception ex) {
            // Any failure, store errors included, closes the store and is rethrown as
            // IOException carrying only the message.
            close(store);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Upper bound for the header: writeUTF costs 2 length bytes plus the encoded text, budgeted at
     * 2 bytes per character, and each table entry adds a 4-byte int. For nameLength 8, 3 slots and
     * 5 table entries: 3 + 18 * 3 + 22 * 5 = 167.
     */
    private int computeRecordSize() {
        return 1 + // byte (8 bits) = flags 
        1 + // byte = extra value
        1 + // byte = slot count
        (this.nameLength * 2 + 2) * this.slotCount +
        (this.nameLength * 2 + 6) * this.maxSorted;
    }
    
    /**
     * Writes the layout the constructor reads, in the same order, then zero-pads to
     * computeRecordSize so record 1 keeps one length across rewrites; output longer than that size
     * throws instead.
     */
    private byte[] serialize() throws IOException {
        int recordSize = this.computeRecordSize();
        ByteArrayOutputStream buffer= new ByteArrayOutputStream(recordSize);
        DataOutputStream out= new DataOutputStream(buffer);

        out.writeByte(flags);
        out.writeByte(extraValue);
        out.writeByte(slotCount);

        for (int i = 0; i < maxSorted; i++) {
            if (sortedNames[i] == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(sortedNames[i]);
            }
            out.writeInt(sortedValues[i]);
        }
        
        for (int i= 0; i < slotCount; i++) {
            if (slotNames[i] == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(slotNames[i]);
            }
        }

        out.flush();
        out = null;
        
        System.gc();

        if (buffer.size() > recordSize) {
            throw new IOException("Option data are too long");
        }
        
        recordSize-= buffer.size();

        for (int i=0; i < recordSize; i++) {
            buffer.write(0);
        }

        buffer.flush();
        buffer.close();

        return buffer.toByteArray();
    }

    /**
     * Copies the whole record into memory and closes the store before returning, so the stream
     * stays readable afterwards; an index with no matching record surfaces as IOException.
     */
    public DataInputStream openSlotStream(int index) throws IOException {
        RecordStore store = null;

        try {

            index += 2; // running record index for slots starts at 2
            store = RecordStore.openRecordStore(this.recordStoreName, false);
            byte[] buffer = store.getRecord(index);
            store.closeRecordStore();
            store = null;
            System.gc();
            return new DataInputStream(new ByteArrayInputStream(buffer));                
        } catch (RecordStoreException ex) {
            close(store);
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * Only the name is cleared and the header rewritten; the slot's data record is left as is
     * until findFreeSlot hands the slot out again. Unknown names are ignored.
     */
    public void removeSlot(String name) throws IOException {                
        int index= this.indexOfSlot(name);
        
        if (index < 0) return;
        
        this.slotNames[index]= null;
        this.writeHeader();
    }

    /**
     * Returns the live array, not a copy, so changes made through it alter the in-memory names
     * without setting dirty.
     */
    public String[] getSlotNames() {
        return this.slotNames;
    }
    
    public void clearSlots() throws IOException {
        for(int i= 0; i < this.slotCount; i++) {
            this.slotNames[i]= null;
        }
        this.writeHeader();        
    }
    
    /**
     * Unlike clearSlots this writes nothing; it sets dirty only if some entry was filled, so the
     * caller must call writeHeader to persist it.
     */
    public void clearSorted() {
        for(int i= 0; i < this.maxSorted; i++) {
            if (this.sortedNames[i] != null) {
                this.dirty= true;
            }
            this.sortedNames[i]= null;
            this.sortedValues[i]= 0;
        }
    }

    /**
     * A name already in use overwrites its own slot, otherwise the first free slot is taken; with
     * none free, the RecordStoreFullException is caught below and rethrown as IOException.
     */
    public void saveSlot(String name, byte[] data) throws IOException {
                
        RecordStore store = null;
        
        if (data.length > this.dataSize) {
            throw new IOException("Game data are too long");
        } 
        
        byte[] array = data;
        
        // Zero-padding keeps every slot record at the same length.
        if (data.length < this.dataSize) {
            array= new byte[this.dataSize];
            for(int i= 0; i < data.length; i++) {
                array[i]= data[i];
            }
        }
        
        data= null;
        
        int slot= this.indexOfSlot(name);
        
        if (slot < 0) {
            slot= this.findFreeSlot();
        }
        
        try {
            if (slot < 0) {            
                throw new RecordStoreFullException();
            }
            slot+= 2; // running record index for slots starts at 2
            store= RecordStore.openRecordStore(this.recordStoreName, false);               
            store.setRecord(slot, array, 0, array.length);
            store.closeRecordStore();
            // The name is recorded only after setRecord has succeeded, then persisted by
            // writeHeader.
            this.slotNames[slot-2]= name;
            array= null;
            store= null;            
            System.gc();
        } catch (RecordStoreException ex) {
            close(store);
            throw new IOException(ex.getMessage());
        }
        this.writeHeader();
    }

    public int countUsedSlots() {
        int count= 0;

        for (int i= 0; i < this.slotCount; i++) {
            if (this.slotNames[i] != null) {
                count++;
            }
        }
        
        return count;
    }

    /**
     * Lowest index whose name is null, or -1 when all slotCount slots are named.
     */
    private int findFreeSlot() {        
        
        for(int i= 0; i < this.slotCount; i++) {
            if (this.slotNames[i] == null) return i;
        } 
        
        return -1;
    }

    /**
     * Linear search with equals; a null name matches nothing and gives -1.
     */
    public int indexOfSlot(String name) {
        
        String current;
                
        for (int i= 0; i < this.slotCount; i++) {
            current= this.slotNames[i];
            if ((current != null) && (current.equals(name))) return i;
        }
        
        return -1;
    }

    /**
     * Returns null, not an exception, when no slot has this name.
     */
    public DataInputStream readSlot(String name) throws IOException {        
        
        int slot= this.indexOfSlot(name);
        
        if (slot < 0) {
            return null;            
        } 
        
        return this.openSlotStream(slot);
    }

    /**
     * Closes a store that a failed operation left open; null, or a store already closed, is left
     * as it is.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * The header is serialized before the store is opened, so an oversized header fails without
     * touching the store; dirty is cleared only after the record is written.
     */
    public void writeHeader() throws IOException {
        RecordStore store = null;
        byte[] buffer= this.serialize();
        try {
            store = RecordStore.openRecordStore(this.recordStoreName, false);
            store.setRecord(1, buffer, 0, buffer.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            close(store);
            throw new IOException(ex.getMessage());
        }

        buffer = null;
        this.dirty = false;
        System.gc();
    }
    
    /**
     * Indexes outside 0 to 5 are ignored, and dirty is set only when the bit actually changes.
     */
    public void setFlag(int index, boolean value) {
        int aux= this.flags;

        if ((index <= 5) && (index >= 0)) {
            if (value) {
                this.flags|= (1 << index);
            } else {
                this.flags&= ~(1<<index);
            }
        }

        if (aux != this.flags) {
            this.dirty = true;
        }
    }

    public boolean getFlag(int index) {
        if (index <= 5 && index >= 0) {
            if ((this.flags & (1 << index)) != 0) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Keeps the table in descending order, placing a new value ahead of equal ones, by shifting
     * every smaller-or-equal entry one place right, into the spare entry if needed. With 50, 30,
     * 10 and maxSorted 3, inserting 30 stops at i = 0 and gives 50, 30, 30, with 10 in the spare.
     * Unfilled entries hold 0, so a negative value added to an empty table lands only in the
     * spare.
     */
    public void insertSorted(String name, int value) {
        int i= 0;
        for (i= this.maxSorted - 1; i >= 0 && value >= this.sortedValues[i]; i--) {
            this.sortedValues[i + 1] = this.sortedValues[i];
            this.sortedNames[i + 1] = this.sortedNames[i];
        }
        
        this.sortedValues[i + 1] = value;
        this.sortedNames[i + 1] = name;
        
        // i ends between -1 and maxSorted - 1, so every call sets dirty.
        if (i < this.maxSorted) {
            this.dirty= true;
        } 
    }


    /**
     * Value at the last visible position; positions never filled hold 0.
     */
    public int lastSortedValue() {
        return this.sortedValues[this.maxSorted - 1];
    }

    /**
     * Only index 6 maps to a stored value; for other indexes the assignment is skipped.
     */
    public void setExtraValue(int index, int value) {
        if (this.getExtraValue(index) != value) {
            this.dirty = true;
        }

        switch (index) {
            case 6:
                this.extraValue = value;
                break;
        }
    }

    /**
     * Any index other than 6 gives -1.
     */
    public int getExtraValue(int index) {
        switch (index) {
            case 6:
                return this.extraValue;
        }

        return -1;
    }

    /**
     * Index 0 holds the highest value; null marks an empty position.
     */
    public String getSortedKey(int index) {
        return this.sortedNames[index];
    }

    public int getSortedValue(int index) {
        return this.sortedValues[index];
    }

}
