/*
 * Checks the board rules one at a time: a test lays a board with Phone's lay, calls a single
 * GameCanvas step such as resolveBoard, applyGravity or shiftColumns, and reads the result back
 * with rows or the board's fields. Most tests enter a game first, so the ticker is halted and
 * cannot change the laid board. The record and sound tests work on the board and its sound manager
 * straight after launch.
 */
package diamond;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The rules and paths that the jobs rest on, on a board the test lays. */
public class RulesTest extends Phone {

   @Test
   public void resolveBoardMarksRunsOfThreeAndMoreToTheEdges() {
      play();
      // Column 0 holds four 2s in rows 4 to 7, and row 7 ends with 333; both runs reach the
      // board's edges, and every gem in them is marked.
      lay("2.......", "2.......", "2.......", "20145333");
      board.resolveBoard();
      assertEquals(GameCanvas.STATE_FLASH, board.phase);
      assertEquals("x......./x......./x......./x....xxx", rows(4, 1));

      // A run of five 0s and a vertical run in column 7 are marked together in one pass.
      lay(".......1", ".......1", "00000231");
      board.resolveBoard();
      assertEquals(".......x/.......x/xxxxx..x", rows(3, 1));
   }

   @Test
   public void resolveBoardRecordsTheFirstHint() {
      play();
      // Swapping (5,0) and (5,1) lines up three 0s in column 1.
      lay("01......", "20......", "30......");
      assertHint(5, 0, 5, 1);
      // Moving the 0 at (6,2) down completes 000 in row 7.
      lay("..0.....", "00123451");
      assertHint(6, 2, 7, 2);
      // Here the lower cell comes first: (7,1) swaps with the 0 above it.
      lay(".0......", "01023451");
      assertHint(7, 1, 6, 1);
   }

   private void assertHint(int rowA, int colA, int rowB, int colB) {
      board.resolveBoard();
      assertEquals(GameCanvas.STATE_READY, board.phase);
      assertArrayEquals(new int[] {rowA, colA, rowB, colB},
            new int[] {board.hintRowA, board.hintColA, board.hintRowB, board.hintColB});
   }

   @Test
   public void applyGravityCollapsesARunAndStacksTheGemsAbove() {
      play();
      // Column 0 stacks 4, 5, 2, 2, 2 from row 3 down; the three 2s clear and score 9 at level 3.
      lay("4.......", "5.......", "2.......", "2.......", "21304030");
      board.level = 3;
      board.resolveBoard();
      board.applyGravity();
      assertEquals(GameCanvas.STATE_FILL_ANIM, board.phase);
      assertEquals("......../......../......../4......./51304030", rows(5, 0));
      // The 5 lands on row 7 with baseY 93 but keeps animY 57, its old row 4 position, so
      // STATE_FILL_ANIM can slide it down.
      assertEquals(93, board.cells[7][0].baseY);
      assertEquals(57, board.cells[7][0].animY);
      assertEquals(81, board.cells[6][0].baseY);
      assertEquals(9, board.score);

      // With nothing above the cleared run, no gem falls and the phase goes to STATE_SETTLE
      // instead.
      lay("2.......", "2.......", "21304030");
      board.resolveBoard();
      board.applyGravity();
      assertEquals(GameCanvas.STATE_SETTLE, board.phase);
      assertEquals("......../......../.1304030", rows(3, 0));
   }

   @Test
   public void shiftColumnsPacksEachRowToTheLeft() {
      play();
      lay("1.2..3..", "01201201");
      // Row 6 packs to the left; the full row 7 is unchanged.
      board.shiftColumns();
      assertEquals("123...../01201201", rows(2, 0));
      // The moved 2 gets column 1's x of 13 for both baseX and animX, so it jumps without
      // animating, and animY stays at row 6's 81.
      assertEquals(13, board.cells[6][1].baseX);
      assertEquals(13, board.cells[6][1].animX);
      assertEquals(81, board.cells[6][1].animY);
   }

   @Test
   public void levelBonusFollowsItsTiersAndTheScoreIsCapped() {
      play();
      // Pairs of level and expected bonus: 0 at level 1, 500 at levels 2 and 4, 1000 at 5, 4000 at
      // 37, 10000 at 99, and 0 again at 100.
      int[][] bonuses = {{1, 0}, {2, 500}, {4, 500}, {5, 1000}, {37, 4000}, {99, 10000}, {100, 0}};
      for (int[] bonus : bonuses) {
         board.level = (byte) bonus[0];
         board.score = 0;
         board.addLevelBonus();
         assertEquals("level " + bonus[0], bonus[1], board.score);
      }

      lay("01234501");
      board.level = 10;
      board.stepCount = 4;
      // The step's 100 plus the level 11 bonus would pass 999999, so the score stops there.
      board.score = 999950;
      board.resolveBoard();
      assertEquals(11, board.level);
      assertEquals(999999, board.score);
   }

   @Test
   public void recordHoldsTheScoreMostSignificantByteFirst() throws Exception {
      board.highScore = 100000;
      board.soundEnabled = 0;
      board.saveHighScore();
      // 100000 is 0x000186A0, stored in bytes 0 to 3 most significant first, then the sound and
      // music switches.
      assertArrayEquals(new byte[] {0, 1, (byte) 0x86, (byte) 0xA0, 0, 1}, record());
      board.highScore = 0;
      board.soundEnabled = 1;
      // Loading restores both the score and the sound switch from the record.
      board.loadHighScore();
      assertEquals(100000, board.highScore);
      assertEquals(0, board.soundEnabled);
   }

   @Test
   public void soundPlaysOnlyWhileOnAndOneClipAtATime() {
      SoundManager sound = board.sound;
      final Vector events = new Vector();
      for (int i = 0; i < 4; i++) {
         final int index = i;
         sound.players[i].addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
               events.addElement(index + " " + event);
            }
         });
      }
      // With sound off, clip 0 is skipped.
      board.soundEnabled = 0;
      sound.playSound(0);
      board.soundEnabled = 1;
      // While any clip is marked playing, another request is dropped.
      sound.playing[3] = true;
      sound.playSound(1);
      sound.playing[3] = false;
      // Only clip 2 plays, so its END_OF_MEDIA is the sole event.
      sound.playSound(2);
      await(() -> !events.isEmpty());
      assertEquals("[2 " + PlayerListener.END_OF_MEDIA + "]", events.toString());

      // A clip interrupted before its end no longer holds the others back.
      events.removeAllElements();
      // A STARTED followed by DEVICE_UNAVAILABLE on player 1 must leave clip 3 free to play.
      sound.playerUpdate(sound.players[1], PlayerListener.STARTED, null);
      sound.playerUpdate(sound.players[1], PlayerListener.DEVICE_UNAVAILABLE, null);
      sound.playSound(3);
      await(() -> !events.isEmpty());
      assertEquals("[3 " + PlayerListener.END_OF_MEDIA + "]", events.toString());
   }
}
