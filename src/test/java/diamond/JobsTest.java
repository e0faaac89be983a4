/*
 * Drives the whole MIDlet end to end, one test per player-facing task, by sending the handset's
 * key codes through Phone's press and reading the board and menu fields back. Each test starts
 * from Phone's fresh launch at the menu. Most tests call play to enter a game and halt the board's
 * ticker, then lay a board and step the game themselves with resolveBoard and updateState. Tests
 * that need the ticker running call run, wait for a phase with await, then halt again. Saved state
 * is checked in record 1, whose six bytes hold the high score most significant byte first, then
 * the sound and music switches.
 */
package diamond;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job, driven through the MIDlet with the handset's key codes. */
public class JobsTest extends Phone {

   @Test
   public void startLoadsToTheMenuWithTheStoredSettings() throws Exception {
      assertSame(main.menuCanvas, current());
      assertEquals(104, main.loadingCanvas.progress);
      assertEquals(0, board.highScore);
      assertEquals(1, board.soundEnabled);
      assertEquals(1, board.musicEnabled);
      // The store was empty at launch, so this record was written during start with a zero score
      // and both switches on.
      assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 1}, record());
   }

   @Test
   public void menuWrapsAndOpensEachItem() {
      Main.MenuCanvas menu = main.menuCanvas;
      // The five items wrap both ways: left from item 0 lands on item 4, and right from 4 returns
      // to 0.
      press(LEFT);
      assertEquals(4, menu.menuSelection);
      press(RIGHT);
      assertEquals(0, menu.menuSelection);
      // Item 1 opens screen 1; LEFT_SOFT returns to the list with the selection kept, so each
      // following RIGHT reaches the next item.
      press(RIGHT, SELECT);
      assertEquals(1, menu.screen);
      // KEY_5 opens the selected item just as SELECT does.
      press(LEFT_SOFT, RIGHT, KEY_5);
      assertEquals(2, menu.screen);
      press(LEFT_SOFT, RIGHT, SELECT);
      assertEquals(3, menu.screen);
      // From item 3, two RIGHTs wrap past item 4 to item 0, which starts a game.
      press(LEFT_SOFT, RIGHT, RIGHT, SELECT);
      assertSame(board, current());
   }

   @Test
   public void newGameFillsThreeRowsAndResolves() {
      // Set beforehand to show that starting a game resets the score.
      board.score = 42;
      press(SELECT);
      assertSame(board, current());
      // The menu's loop is stopped once the board takes the display.
      assertFalse(main.menuCanvas.running);
      for (int row = 0; row < 8; row++) {
         for (int col = 0; col < 8; col++) {
            // Flag 0 marks an occupied slot; only rows 5 to 7 are filled, each with a gem type
            // from 0 to 5.
            assertEquals(row >= 5 ? 1 : 0, board.cellFlags[row][col][0]);
            if (row >= 5) {
               assertTrue(board.cells[row][col].gemType >= 0 && board.cells[row][col].gemType < 6);
            }
         }
      }
      assertEquals(1, board.level);
      assertEquals(0, board.score);
      assertEquals(-1, board.timeLeft);
      assertNotNull(board.musicPlayer);
      // Left running, the ticker moves the phase beyond STATE_RESOLVE within await's limit.
      await(() -> board.phase > GameCanvas.STATE_RESOLVE);
   }

   @Test
   public void cursorSkipsEmptySlotsAndWraps() {
      play();
      // Row 6 holds gems only in columns 0 and 3, so moves along it must skip the empty slots.
      lay("1..2....", "01201201");
      board.phase = GameCanvas.STATE_HINT;
      board.cursorRow = 7;
      board.cursorCol = 0;
      board.cells[7][0].cursor = 1;
      // A move shifts the cursor mark from the old cell to the new one.
      press(UP);
      assertEquals(6, board.cursorRow);
      assertEquals(1, board.cells[6][0].cursor);
      assertEquals(0, board.cells[7][0].cursor);
      // RIGHT from column 0 skips the empty columns 1 and 2.
      press(RIGHT);
      assertEquals(3, board.cursorCol);
      // KEY_NUM6 acts as RIGHT; past column 3 only empty slots remain, so it wraps to column 0.
      press(Canvas.KEY_NUM6);
      assertEquals(0, board.cursorCol);
      // Two KEY_NUM2 presses end on row 6, since rows 0 to 5 of column 0 hold no gem to stop on.
      press(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
      assertEquals(6, board.cursorRow);
      // LEFT from column 0 wraps to column 7 of the full bottom row.
      press(DOWN, LEFT);
      assertEquals(7, board.cursorRow);
      assertEquals(7, board.cursorCol);
      // Any cursor move sets playerActed.
      assertTrue(board.playerActed);
   }

   /** On a laid board, swaps the gem at (7, col) with its right neighbour and lets it play out. */
   private void swapRight(int col) {
      play();
      // Row 7 holds 0 0 1 0 in columns 0 to 3, so swapping columns 2 and 3 makes a run of three
      // 0s; swapping columns 5 and 6 (a 4 and a 5) makes none.
      lay("1234....", "00104454");
      board.phase = GameCanvas.STATE_HINT;
      board.cursorRow = 7;
      board.cursorCol = (byte) col;
      // KEY_5 selects the gem under the cursor, RIGHT moves the cursor one column, and SELECT asks
      // for the swap with the selected gem.
      press(KEY_5, RIGHT, SELECT);
      assertEquals(GameCanvas.STATE_SWAP_ANIM, board.phase);
      // The ticker must run for the swap animation and the resolve after it to reach STATE_HINT.
      run();
      await(() -> board.phase == GameCanvas.STATE_HINT);
      halt();
   }

   @Test
   public void swapThatMatchesClearsScoresAndDrops() {
      swapRight(2);
      // After the swap row 7 reads 00014454; the three 0s clear, the 1 2 3 above drop into columns
      // 0 to 2, and the 4 left alone in row 6 is packed to column 0.
      assertEquals("4......./12314454", rows(2, 0));
      // Three gems cleared at level 1 score 3.
      assertEquals(3, board.score);
   }

   @Test
   public void swapThatMatchesNothingSwapsBack() {
      swapRight(5);
      // The swapped 4 and 5 form no run, so both gems return to their columns and nothing scores.
      assertEquals("1234..../00104454", rows(2, 0));
      assertEquals(0, board.score);
      assertFalse(board.hasSelection);
      // The cursor stays on column 6, where RIGHT moved it, and the selection is dropped, so the
      // next SELECT starts a new one.
      assertEquals(6, board.cursorCol);
      assertEquals(1, board.cells[7][6].cursor);
      press(SELECT);
      assertTrue(board.hasSelection);
   }

   @Test
   public void hintIsFoundThenDroppedAtTick130OrOnAKey() {
      play();
      // Swapping column 3's 0 with column 2's 1 gives 000 in columns 0 to 2, the hint expected
      // below.
      lay("00103452");
      board.resolveBoard();
      assertEquals(GameCanvas.STATE_READY, board.phase);
      assertArrayEquals(new int[] {7, 3, 7, 2},
            new int[] {board.hintRowA, board.hintColA, board.hintRowB, board.hintColB});
      // From STATE_READY one update enters STATE_HINT.
      board.updateState();
      assertEquals(GameCanvas.STATE_HINT, board.phase);
      // The hint still shows at 129 phase ticks and is cleared to -1 at 130.
      board.phaseTicks = 129;
      board.updateState();
      assertEquals(7, board.hintRowA);
      board.phaseTicks = 130;
      board.updateState();
      assertEquals(-1, board.hintRowA);
      assertEquals(-1, board.hintColB);
      // A fresh resolve finds the hint again; a key press then clears it at once.
      board.resolveBoard();
      board.updateState();
      press(KEY_5);
      assertEquals(-1, board.hintRowA);
   }

   @Test
   public void timerRunningOutDropsOneGemPerColumn() {
      play();
      lay("1.......", "01201201");
      board.phase = GameCanvas.STATE_HINT;
      // One tick short of the limit, the next update runs out the timer.
      board.timeLeft = (short) (board.timeLimit - 1);
      board.updateState();
      assertEquals(GameCanvas.STATE_SPAWN, board.phase);
      // Every column gains one gem on top of its stack: column 0 grows from two gems to three, the
      // others from one to two. Digits are masked because the new gem types vary.
      assertEquals("......../#......./########/########", rows(4, 0).replaceAll("\\d", "#"));
      // Running out of time scores 50 and sets timeLeft back to -1.
      assertEquals(50, board.score);
      assertEquals(-1, board.timeLeft);
   }

   @Test
   public void noMoveLeftSpawnsAndEveryFifthRaisesTheLevel() {
      play();
      // No single swap makes a run in 01234501, so resolve spawns gems instead of giving a hint.
      lay("01234501");
      board.resolveBoard();
      assertEquals(GameCanvas.STATE_SPAWN, board.phase);
      assertEquals("......../########/########", rows(3, 0).replaceAll("\\d", "#"));
      // Each spawn scores 100 and counts one step.
      assertEquals(100, board.score);
      assertEquals(1, board.stepCount);
      assertEquals(1, board.level);

      lay("01234501");
      board.score = 0;
      // The fifth step raises the level and resets the count; the score of 600 is the spawn's 100
      // plus level 2's bonus of 500, and timeLimit becomes 590.
      board.stepCount = 4;
      board.resolveBoard();
      assertEquals(2, board.level);
      assertEquals(0, board.stepCount);
      assertEquals(600, board.score);
      assertEquals(590, board.timeLimit);
   }

   @Test
   public void bottomRowIsClearedAfterTheDelayOnceAKeyIsPressed() {
      play();
      lay("1.......", "01201201");
      board.phase = GameCanvas.STATE_HINT;
      // Two updates leave tickCounter at 50 plus timeLimit and stay in STATE_HINT: the count stops
      // at that mark until a key is pressed.
      board.timeLeft = 0;
      board.level = 2;
      board.score = 100;
      board.cursorRow = 7;
      board.cursorCol = 0;
      board.tickCounter = (short) (50 + board.timeLimit - 1);
      board.updateState();
      board.updateState();
      assertEquals(GameCanvas.STATE_HINT, board.phase);
      assertEquals(50 + board.timeLimit, board.tickCounter);
      // After a key, the next update marks the whole bottom row, enters STATE_FLASH, resets
      // tickCounter and takes 16 off the score at level 2.
      press(LEFT);
      board.updateState();
      assertEquals(GameCanvas.STATE_FLASH, board.phase);
      assertEquals("......../xxxxxxxx", rows(2, 1));
      assertEquals(84, board.score);
      assertEquals(0, board.tickCounter);

      // The deduction stops at 0: from 5 the score ends at 0.
      board.phase = GameCanvas.STATE_HINT;
      board.score = 5;
      board.tickCounter = (short) (50 + board.timeLimit);
      press(LEFT);
      board.updateState();
      assertEquals(0, board.score);
   }

   @Test
   public void fullBoardEndsTheGameAndSavesTheHighScore() throws Exception {
      play();
      String[] column = new String[8];
      for (int row = 0; row < 8; row++) {
         // Column 7 is filled top to bottom with alternating 0s and 1s, so it holds no run and has
         // no free slot for the timeout's drop.
         column[row] = "......." + row % 2;
      }
      lay(column);
      board.phase = GameCanvas.STATE_HINT;
      board.timeLeft = (short) (board.timeLimit - 1);
      board.score = 1234;
      board.updateState();
      assertEquals(GameCanvas.STATE_GAME_OVER, board.phase);
      // The ticker plays out the game-over screen and returns to the menu.
      run();
      awaitMenu();
      // The timeout's 50 points are added first: 1234 + 50 = 1284, stored as 0x0504.
      assertEquals(1284, board.highScore);
      assertArrayEquals(new byte[] {0, 0, 5, 4, 1, 1}, record());
      // A new game from the menu starts over at STATE_INIT.
      press(SELECT);
      assertSame(board, current());
      assertEquals(GameCanvas.STATE_INIT, board.phase);
   }

   @Test
   public void passingLevel99ShowsTheWinPictureThenTheMenu() throws Exception {
      play();
      lay("01234501");
      // At level 99 the fifth step wins instead of reaching level 100, and the score stays at
      // 5000.
      board.level = 99;
      board.stepCount = 4;
      board.score = 5000;
      board.resolveBoard();
      assertEquals(GameCanvas.STATE_WIN, board.phase);
      assertEquals(5000, board.score);
      run();
      awaitMenu();
      assertEquals(5000, board.highScore);
      // 5000 is 0x1388.
      assertArrayEquals(new byte[] {0, 0, 0x13, (byte) 0x88, 1, 1}, record());
   }

   @Test
   public void pauseMenuContinuesOrReturnsToTheMenu() throws Exception {
      press(SELECT);
      // RIGHT_SOFT in a game pauses it and stops the music.
      press(RIGHT_SOFT);
      assertTrue(board.paused);
      assertNull(board.musicPlayer);
      // The pause menu has two items: UP from item 0 wraps to item 1, and RIGHT_SOFT on item 0
      // continues the game.
      press(UP);
      assertEquals(1, board.menuSelection);
      press(DOWN, RIGHT_SOFT);
      assertFalse(board.paused);
      assertNotNull(board.musicPlayer);

      // The ticker waits in serviceRepaints as the board is hidden, and the display wakes one
      // waiter a paint.
      press(RIGHT_SOFT, DOWN);
      board.score = 777;
      painting.acquire();
      await(() -> board.gameThread.getState() == Thread.State.WAITING);
      // The press runs on its own thread because it blocks until a paint is allowed.
      Thread key = new Thread(() -> press(SELECT));
      key.start();
      await(() -> key.getState() == Thread.State.WAITING);
      painting.release();
      awaitMenu();
      assertEquals(777, board.highScore);
      // 777 is 0x0309.
      assertArrayEquals(new byte[] {0, 0, 3, 9, 1, 1}, record());

      // A failed save shows the warning, which then hands the display to the menu.
      press(SELECT);
      // Deleting the store makes the save on leaving fail.
      RecordStore.deleteRecordStore("Diamond");
      press(RIGHT_SOFT, DOWN);
      board.score = 778;
      press(SELECT);
      // The warning shows first, then gives way to the menu without a key.
      await(() -> current() instanceof GameCanvas.WarningScreen);
      await(() -> !(current() instanceof GameCanvas.WarningScreen));
      assertSame(main.menuCanvas, current());
   }

   @Test
   public void settingsAreSavedAtOnceOrRevertWithAWarning() throws Exception {
      Main.MenuCanvas menu = main.menuCanvas;
      // Item 1 opens the settings; SELECT there switches sound off, and the record is rewritten at
      // once.
      press(RIGHT, SELECT, SELECT);
      assertEquals(0, board.soundEnabled);
      assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1}, record());
      // DOWN moves to the music line, where RIGHT_SOFT also toggles.
      press(DOWN, RIGHT_SOFT);
      assertEquals(0, board.musicEnabled);
      assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0}, record());

      // With the store gone, KEY_5 switches music on, the save fails, and the setting reverts to 0
      // behind the warning.
      RecordStore.deleteRecordStore("Diamond");
      press(KEY_5);
      assertEquals(0, board.musicEnabled);
      assertTrue(current() instanceof GameCanvas.WarningScreen);
      // The hidden menu's loop waits in serviceRepaints too; here it is always waiting when the
      // warning is painted, and the display wakes one waiter a paint.
      Thread menuLoop = new Thread(() -> {
         while (current() != menu) {
            menu.serviceRepaints();
         }
      });
      menuLoop.setDaemon(true);
      menuLoop.start();
      await(() -> current() == menu);
      // The warning hands back to the settings screen it came from.
      assertEquals(1, menu.screen);
   }

   @Test
   public void helpAndAboutPagesClampAndGoBack() {
      Main.MenuCanvas menu = main.menuCanvas;
      // UP on page 0 stays at 0.
      press(RIGHT, RIGHT, SELECT, UP);
      assertEquals(0, menu.helpPage);
      for (int i = 0; i < 12; i++) {
         press(DOWN);
      }
      // Twelve DOWNs stop at page 10.
      assertEquals(10, menu.helpPage);
      // Three DOWNs and then one UP leave page 1, so the about pages stop at 2.
      press(LEFT_SOFT, RIGHT, SELECT, DOWN, DOWN, DOWN, UP);
      assertEquals(3, menu.screen);
      assertEquals(1, menu.aboutPage);
      press(UP, UP);
      assertEquals(0, menu.aboutPage);
      // LEFT_SOFT leaves a page for the list at screen 0.
      press(LEFT_SOFT);
      assertEquals(0, menu.screen);
   }

   @Test
   public void exitReleasesTheSoundsAndDestroysTheMidlet() {
      assertNotNull(board.sound.players[0]);
      // Item 4, reached by wrapping left, exits: the MIDlet clears its instance and all four sound
      // players are released.
      press(LEFT, SELECT);
      assertNull(Main.instance);
      for (int i = 0; i < 4; i++) {
         assertNull(board.sound.players[i]);
      }
   }

   @Test
   public void hostPauseFreezesTheGameAndResumeDoesNotReload() {
      Main.LoadingCanvas loading = main.loadingCanvas;
      press(SELECT);
      // A host pause during play pauses the board and drops the music player.
      main.pauseApp();
      assertTrue(board.paused);
      assertNull(board.musicPlayer);
      // Resuming keeps the loading canvas and the running game instead of loading again.
      main.startApp();
      assertSame(loading, main.loadingCanvas);
      assertSame(board, current());

      board.paused = false;
      // In STATE_GAME_OVER, a host pause leaves paused unset.
      board.phase = GameCanvas.STATE_GAME_OVER;
      main.pauseApp();
      assertFalse(board.paused);
   }
}
