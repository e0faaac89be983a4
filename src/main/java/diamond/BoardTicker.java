package diamond;

/**
 * Game loop thread that runs one tick every 100 ms.
 */
public class BoardTicker extends Thread {
   boolean paused;
   GameCanvas board;
   boolean stopped;
   int pauseTicks = 0;

   public BoardTicker(GameCanvas board) {
      this.board = board;
   }

   public void pauseGame() {
      this.paused = true;
      this.pauseTicks = 0;
   }

   public void unpause() {
      this.paused = false;
      this.pauseTicks = 0;
   }

   public void run() {
      try {
         while(true) {
            if(this.paused) {
               // While paused it repaints once and then idles. `pauseTicks` wraps to 1, not 0, so
               // that single repaint is not repeated.
               if(this.pauseTicks == 0) {
                  this.board.repaint();
                  this.board.serviceRepaints();
               }

               ++this.pauseTicks;
               if(this.pauseTicks == 10000) {
                  this.pauseTicks = 1;
               }
            } else if(!this.stopped) {
               // `board.paused` freezes state updates, but each frame is still rendered to the
               // back buffer and shown.
               if(!this.board.paused) {
                  ++this.board.phaseTicks;
                  if(this.board.phaseTicks == 1000) {
                     this.board.phaseTicks = 0;
                  }

                  this.board.updateState();
               }

               this.board.render(this.board.backGraphics);
               // A frame that handed the display to the menu has stopped the ticker through
               // hideNotify. Waiting on the hidden board then would share the display's single
               // wake-up with the menu's own serviceRepaints and could leave the menu waiting.
               if(!this.stopped) {
                  this.board.repaint();
                  this.board.serviceRepaints();
                  // hideNotify may have stopped the ticker during that wait and waits for a paint
                  // too. This wait took the paint's wake-up, so one more paint is asked for.
                  if(this.stopped) {
                     this.board.repaint();
                  }
               }
            }

            Thread.sleep(100L);
         }
      } catch (Exception exception) {
    	 exception.printStackTrace();
      }
   }
}
