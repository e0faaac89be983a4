/*
 * Holds a plain record of counters and flags. The constructor and field initialisers set every
 * field to zero or false, and the class has no methods.
 */
package diamond;

public class GameState {
   boolean saved;
   boolean loaded;
   short level;
   short count;
   short best = 0;
   short lastScore = 0;
   byte stage;
   byte bonus;
   byte mode;

   public GameState() {
      this.level = 0;
      this.count = 0;
      this.mode = 0;
      this.bonus = 0;
      this.stage = 0;
      this.saved = false;
      this.loaded = false;
   }
}
