/*
 * Launches the MIDlet in MicroEmulator before each test and gives the tests their tools: key
 * presses routed through the display, board layout and readout in a digit-and-dot notation, and
 * polling waits. start builds a headless emulator context whose repaint path passes through the
 * painting semaphore, sets up the store and device, and waits until the menu is current. Tests
 * enter a game with play, which halts the board's ticker so they can step the game by hand, and
 * resume it with run. stop raises both loops' stop flags after every test.
 */
package diamond;

import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet for each test in MicroEmulator, in this JVM and without a window, the way the
 * emulator's own start does: the handset's device descriptor from stubs/ and a new, empty record
 * store in memory. Key codes are the handset's.
 */
abstract class Phone {
   /**
    * Negative codes are the soft, select and arrow keys; KEY_5 is the character code of '5'.
    */
   static final int SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22, KEY_5 = 53;
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   /** Paints wait while a test holds this. */
   final Semaphore painting = new Semaphore(1);
   /**
    * Set by start: the launched MIDlet and its game canvas.
    */
   Main main;
   GameCanvas board;

   @Before
   public void start() {
      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
            // Each repaint takes the permit and returns it at once, so it passes freely unless a
            // test holds the only permit, and then it waits until release.
            public void repaintRequest(int x, int y, int width, int height) {
               painting.acquireUninterruptibly();
               painting.release();
               super.repaintRequest(x, y, width, height);
            }
         };
         private final InputMethod inputMethod = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return displayComponent;
         }

         public InputMethod getDeviceInputMethod() {
            return inputMethod;
         }

         public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
         }

         public FontManager getDeviceFontManager() {
            return fontManager;
         }
      };
      Common common = new Common(context);
      common.initDevice(new ArrayList<String>(Arrays.asList("--rms", "memory",
            "--device", "org/microemu/device/default/diamond.xml")), null);
      // Main.instance is read after startMidlet, which must have created the MIDlet by then.
      common.startMidlet(Main.class, null);
      main = Main.instance;
      // Tests expect to begin at the menu, so start waits for it, up to await's 8 s.
      await(() -> main.menuCanvas != null && current() == main.menuCanvas);
      board = main.board;
   }

   /** Quiets this test's threads, so that they do not run on into the next test. */
   @After
   public void stop() {
      board.gameThread.stopped = true;
      main.menuCanvas.running = false;
   }

   /** Waits for the menu to be shown again and its repaint thread to tick. */
   void awaitMenu() {
      await(() -> current() == main.menuCanvas);
      // Three ticks past the saved value show that the menu loop is running again, not just that
      // the menu is current.
      short tick = main.menuCanvas.tick;
      await(() -> main.menuCanvas.tick > tick + 2);
   }

   Displayable current() {
      return Display.getDisplay(main).getCurrent();
   }

   /** Presses keys on the current screen, through the display as the emulator does. */
   void press(int... keys) {
      for (int key : keys) {
         // Each press goes to whatever screen is current at that moment, so a press that switches
         // screens changes where the next one lands.
         MIDletBridge.getMIDletAccess(main).getDisplayAccess().keyPressed(key);
      }
   }

   /** Starts a game from the menu's first item, then halts the board's ticker. */
   void play() {
      press(SELECT);
      // Relies on the menu being on item 0, as it is at launch.
      assertSame(board, current());
      halt();
   }

   /** Stops the 100 ms ticker as hideNotify does and lets its current frame end. */
   void halt() {
      board.gameThread.stopped = true;
      // 150 ms is longer than one 100 ms frame, so the frame in progress ends before the test
      // touches the board.
      pause(150);
   }

   void run() {
      // Clears the flag that halt set so the ticker advances the board again.
      board.gameThread.stopped = false;
   }

   /**
    * Lays the bottom rows of the board, top row first: a digit is a gem of that type, '.' an empty
    * slot. The rows above are emptied.
    */
   void lay(String... rows) {
      for (int row = 0; row < 8; row++) {
         // Fewer than 8 strings fill the bottom: with two, rows 0 to 5 are empty, row 6 takes
         // rows[0] and row 7 takes rows[1].
         String line = row < 8 - rows.length ? "........" : rows[row - 8 + rows.length];
         for (int col = 0; col < 8; col++) {
            // Every slot's flags are reset to zero, which clears run marks left by an earlier
            // resolve.
            board.cellFlags[row][col] = new byte[3];
            board.cells[row][col] = null;
            if (line.charAt(col) != '.') {
               Cell cell = new Cell();
               cell.gemType = (byte) (line.charAt(col) - '0');
               // Slots are 12 apart from (1, 9), so column 1 is at x 13 and row 7 at y 93; the
               // animated position starts at rest on the slot.
               cell.baseX = cell.animX = (short) (1 + col * 12);
               cell.baseY = cell.animY = (short) (9 + row * 12);
               board.cells[row][col] = cell;
               // Flag 0 set to 1 marks the slot occupied; rows and the board read it.
               board.cellFlags[row][col][0] = 1;
            }
         }
      }
   }

   /** The bottom rows as lay takes them; with flag 1, the marked cells as 'x'. */
   String rows(int count, int flag) {
      StringBuffer text = new StringBuffer();
      for (int row = 8 - count; row < 8; row++) {
         for (int col = 0; col < 8; col++) {
            // Flag 0 decides emptiness, so a cell left in an unflagged slot still prints as '.'.
            if (board.cellFlags[row][col][0] == 0) {
               text.append('.');
            } else if (flag == 1) {
               // Flag 1 is the run mark that resolveBoard sets.
               text.append(board.cellFlags[row][col][1] == 1 ? 'x' : '.');
            } else {
               text.append(board.cells[row][col].gemType);
            }
         }
         text.append(row < 7 ? "/" : "");
      }
      return text.toString();
   }

   /** Record 1 of the store "Diamond". */
   static byte[] record() throws Exception {
      // With false the store is not created, so a deleted store makes this throw.
      RecordStore store = RecordStore.openRecordStore("Diamond", false);
      try {
         return store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         // An interrupted sleep fails the test.
         throw new AssertionError(e);
      }
   }

   static void await(BooleanSupplier condition) {
      // Polls every 10 ms and fails after 8 s, so a stuck thread fails the test instead of hanging
      // it.
      long end = System.currentTimeMillis() + 8000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         pause(10);
      }
   }
}
