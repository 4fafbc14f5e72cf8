import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save is one record: chapter, gold, then the 15 unit levels, as ints. It is read into and
 * written from the screen that made this SaveFile, GameCanvas or GameScreen.
 */
public final class SaveFile {

    public static final String STORE_NAME = "GameSave";
    public GameCanvas canvas;
    public GameScreen screen;
    public RecordStore recordStore;

    public SaveFile(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public SaveFile(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * The store is opened without being created. No store, or an empty one, answers false.
     */
    public final boolean open() {
        try {
            recordStore = RecordStore.openRecordStore(STORE_NAME, false);
            return recordStore.getNumRecords() > 0;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * This needs open() to have answered true. It closes the store.
     */
    public final void load() {
        GameData gameData = canvas != null ? canvas.gameData : screen.progress;
        int levels[] = canvas != null ? canvas.unitLevels : screen.unitLevels;
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            gameData.chapter = input.readInt();
            gameData.gold = input.readInt();
            for (int i = 0; i < 15; i++) {
                levels[i] = input.readInt();
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * The store is created when needed, and record 1 is written or replaced. It closes the store.
     */
    public final void save() {
        GameData gameData = canvas != null ? canvas.gameData : screen.progress;
        int levels[] = canvas != null ? canvas.unitLevels : screen.unitLevels;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(gameData.chapter);
            output.writeInt(gameData.gold);
            for (int i = 0; i < 15; i++) {
                output.writeInt(levels[i]);
            }
            byte data[] = bytes.toByteArray();
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }
}
