/*
 * This MIDlet runs once through startApp, which shows a loading canvas and starts it on its own
 * thread. That thread loads every image into static fields of GameCanvas while it advances a
 * progress bar. It then creates the board, tries to load the high score, and shows the menu with a
 * repaint thread of its own. The menu canvas serves four screens from one `screen` value, and
 * selecting start stops its loop and hands the display to the board. `pauseApp` and `quit` reach
 * the board through the `board` field and the static `instance`.
 */
package diamond;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
   /**
    * Null until the loading thread creates it. `pauseApp` checks for null, while `quit` and the
    * menu use it directly.
    */
   GameCanvas board;
   /**
    * Set by the constructor so that static and nested code can reach the MIDlet for Display
    * lookups. `quit` clears it.
    */
   static Main instance;
   /**
    * Lets startApp, which the platform calls again after every resume, build and start the loader
    * only on its first call.
    */
   boolean started;
   LoadingCanvas loadingCanvas;
   MenuCanvas menuCanvas;

   public void destroyApp(boolean unconditional) {
   }

   /**
    * Marks the board paused and calls `controlMusic(3)` on pause, except at game over and after
    * the win, which are left as they are. Does nothing while the board has not been created yet.
    */
   public void pauseApp() {
      if(this.board != null) {
         if((this.board.phase != GameCanvas.STATE_GAME_OVER && this.board.phase != GameCanvas.STATE_WIN)) {
        	this.board.paused = true;
            this.board.controlMusic(3);
         }
      }
   }

   /**
    * Releases the board's sound, then runs destroyApp and notifyDestroyed, in that order. It
    * expects both `instance` and `board` to be set, and `instance` is null afterwards.
    */
   public static void quit() {
      instance.board.sound.release();
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public Main() {
      instance = this;
      this.started = false;
   }

   public void startApp() {
      if(!this.started) {
         this.started = true;
         this.loadingCanvas = new LoadingCanvas(this);
         // Loading runs on its own thread, so startApp returns while the images load and the
         // canvas repaints as progress grows.
         new Thread(this.loadingCanvas).start();
         Display.getDisplay(instance).setCurrent(this.loadingCanvas);
      }

   }

   /**
    * One canvas draws four screens chosen by `screen`: 0 menu, 1 settings, 2 help, 3 about.
    * keyPressed and paint both dispatch on that value, and run animates the border through `tick`
    * while `running` holds.
    */
   static class MenuCanvas extends Canvas implements Runnable {
      /**
       * Ranges over 0..4 with wrap-around: 0 start, 1 settings, 2 help, 3 about, 4 quit.
       */
      byte menuSelection;
      /**
       * 0 is the sound row and 1 the music row. It also sets the highlight bar's y in
       * paintSettings.
       */
      byte settingRow;
      /**
       * Clamped to 0..10, one value for each case in paintHelp.
       */
      byte helpPage;
      /**
       * Clamped to 0..2, one value for each case in paintAbout.
       */
      byte aboutPage;
      /**
       * Wraps from 1000 back to 0. Only `tick % 3` is used, to pick one of three border frames.
       */
      short tick;
      byte screen;
      /**
       * Keeps run looping and allows option 0 to start a game. Starting a game clears it, and only
       * prepare sets it again.
       */
      boolean running;
      private final Main main;

      public MenuCanvas(Main main) {
    	 this.main = main;
         this.setFullScreenMode(true);
         this.prepare();
      }

      /**
       * Keys -20 and `KEY_NUM5` fall through to the selection switch below. Other keys map to MIDP
       * game actions: `LEFT` and `RIGHT` move the selection, and `UP`, `DOWN` and the rest are
       * ignored.
       */
      void handleMenuKey(int keyCode) {
         switch(keyCode) {
         case -20:
         case KEY_NUM5:
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case UP:
            case DOWN:
            default:
               return;
            case LEFT:
               // Wraps both ways, e.g. 0 with LEFT gives -1, which becomes 4, and 4 with RIGHT
               // gives 5, which becomes 0.
               --this.menuSelection;
               if(this.menuSelection < 0) {
                  this.menuSelection = 4;
               }

               return;
            case RIGHT:
               ++this.menuSelection;
               if(this.menuSelection > 4) {
                  this.menuSelection = 0;
               }

               return;
            }
         }

         // Reached only for -20 or KEY_NUM5, which act on the highlighted option.
         switch(this.menuSelection) {
         case 0:
            // The flag is cleared before the board is shown, so the run loop ends and a second
            // select on option 0 does nothing until prepare runs again.
            if(this.running) {
               this.running = false;
               this.main.board.startGame();
               Display.getDisplay(Main.instance).setCurrent(this.main.board);
            }
            break;
         case 1:
            // Each screen opens on its first row or page.
            this.screen = 1;
            this.settingRow = 0;
            break;
         case 2:
            this.screen = 2;
            this.helpPage = 0;
            break;
         case 3:
            this.screen = 3;
            this.aboutPage = 0;
            break;
         case 4:
            Main.quit();
         }

      }

      void handleAboutKey(int keyCode) {
         // -21 returns to the menu, and clearing tick restarts the border animation from frame 0.
         if(keyCode == -21) {
            this.screen = 0;
            this.tick = 0;
         } else {
            switch(this.getGameAction(keyCode)) {
            case UP:
               // Pages clamp at both ends rather than wrapping, e.g. UP on page 0 stays on 0.
               --this.aboutPage;
               if(this.aboutPage < 0) {
                  this.aboutPage = 0;
               }
               break;
            case DOWN:
               ++this.aboutPage;
               if(this.aboutPage > 2) {
                  this.aboutPage = 2;
               }
            }
         }

      }

      void handleHelpKey(int keyCode) {
         if(keyCode == -21) {
            this.screen = 0;
            this.tick = 0;
         } else {
            switch(this.getGameAction(keyCode)) {
            case UP:
               --this.helpPage;
               if(this.helpPage < 0) {
                  this.helpPage = 0;
               }
               break;
            case DOWN:
               ++this.helpPage;
               // Stops at 10, the last page paintHelp draws.
               if(this.helpPage > 10) {
                  this.helpPage = 10;
               }
            }
         }

      }

      /**
       * -21 goes back to the menu. -22, -20 and `KEY_NUM5` toggle the highlighted setting, while
       * `UP`/`DOWN` only move the highlight and return without toggling.
       */
      void handleSettingsKey(int keyCode) {
         if(keyCode == -21) {
            this.screen = 0;
            this.tick = 0;
         } else {
            switch(keyCode) {
            case -22:
            case -20:
            case KEY_NUM5:
               break;
            default:
               switch(this.getGameAction(keyCode)) {
               case UP:
                  // With only two rows, UP and DOWN both swap the row: 0 becomes 1 and 1 becomes
                  // 0.
                  this.settingRow = (byte) (this.settingRow == 0 ? 1 : this.settingRow - 1);
                  break;
               case DOWN:
                  this.settingRow = (byte) (this.settingRow == 1 ? 0 : this.settingRow + 1);
               }

               // Any other key ends here, so only the three select keys reach the toggle below.
               return;
            }

            if(this.settingRow == 0) {
               // Flips between 0 and 1. The same value picks the on/off frame in paintSettings at
               // value × 12.
               this.main.board.soundEnabled = (byte) (this.main.board.soundEnabled == 0 ? 1 : 0);
            } else if(this.settingRow == 1) {
               this.main.board.musicEnabled = (byte) (this.main.board.musicEnabled == 0 ? 1 : 0);
            }

            try {
               // saveHighScore is the call that stores the changed setting here.
               this.main.board.saveHighScore();
            } catch (Exception e) {
               // 保存失败时恢复原设置
               if(this.settingRow == 0) {
                  // Running the same toggle again undoes the first, e.g. 1 → 0 → 1.
                  this.main.board.soundEnabled = (byte) (this.main.board.soundEnabled == 0 ? 1 : 0);
               } else if(this.settingRow == 1) {
                  this.main.board.musicEnabled = (byte) (this.main.board.musicEnabled == 0 ? 1 : 0);
               }
            }
         }

      }

      /**
       * The title uses the same 55-px strip at x 331 as menu option 3. Page 0 shows only the arrow
       * frame at x 0, the last page only the frame at x 10, and the pages between show both frames
       * at x 52 and 66.
       */
      void paintAbout(Graphics g) {
         Font font = Font.getDefaultFont();
         this.drawSprite(g, 39, 10, GameCanvas.menuWordsImage, 331, 0, 55, 13);
         g.setColor(255, 255, 255);
         // Anchor 0 is top-left, so y = 119 - font height ends the text at y 119.
         g.drawString("返回", 2, 119 - font.getHeight(), 0);
         if(this.aboutPage == 0) {
            this.drawSprite(g, 59, 106, GameCanvas.pageArrowsImage, 0, 0, 10, 7);
         } else if(this.aboutPage == 2) {
            this.drawSprite(g, 59, 106, GameCanvas.pageArrowsImage, 10, 0, 10, 7);
         } else {
            this.drawSprite(g, 52, 106, GameCanvas.pageArrowsImage, 0, 0, 10, 7);
            this.drawSprite(g, 66, 106, GameCanvas.pageArrowsImage, 10, 0, 10, 7);
         }

         g.setColor(255, 255, 255);
         switch(this.aboutPage) {
         case 0:
            g.drawString("名称 :   梦幻水晶", 12, 26, 0);
            g.drawString("版本 :   1.0.1", 12, 43, 0);
            g.drawString("厂商 :   示例软件", 12, 60, 0);
            g.drawString("EXAMPLESOFT", 12, 77, 0);
            break;
         case 1:
            g.drawString("版权 :   示例软件", 12, 26, 0);
            g.drawString("有限公司", 12, 43, 0);
            g.drawString("EXAMPLESOFT CO.,LTD.", 12, 60, 0);
            g.drawString("网址 :", 12, 77, 0);
            break;
         case 2:
            g.drawString("www.examplesoft.example", 12, 26, 0);
         }

      }

      void paintMenu(Graphics g) {
         // x = 64 centres each image on the 128-px screen.
         g.drawImage(GameCanvas.coverImage, 64, 10, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(GameCanvas.coverBottomImage, 64, 102, Graphics.TOP | Graphics.HCENTER);
         // Draws six digits from right to left, each 3 px wide and 4 px apart, with the ones digit
         // at x 92. For 1234 this puts 4 at 92, 3 at 88, 2 at 84 and 1 at 80, with zeros at 76 and
         // 72. Leading zeros are drawn, and only the last six digits of a larger score appear.
         int score = this.main.board.highScore;
         g.drawImage(GameCanvas.highScoreImage, 37, 59, 0);

         for(int i = 0; i < 6; ++i) {
            this.drawSprite(g, 92 - 4 * i, 62, GameCanvas.digitsImage, score % 10 * 3, 0, 3, 7);
            score /= 10;
         }

         // Each option shows its own 55 × 13 label from menuWordsImage, chosen by source x. Arrow
         // frames at x 0 and x 7 flank it, their positions adjusted per option.
         switch(this.menuSelection) {
         case 0:
            this.drawSprite(g, 39, 77, GameCanvas.menuWordsImage, 0, 0, 55, 13);
            this.drawSprite(g, 32, 78, GameCanvas.arrowsImage, 0, 0, 7, 10);
            this.drawSprite(g, 94, 78, GameCanvas.arrowsImage, 7, 0, 7, 10);
            break;
         case 1:
            this.drawSprite(g, 39, 77, GameCanvas.menuWordsImage, 111, 0, 55, 13);
            this.drawSprite(g, 31, 78, GameCanvas.arrowsImage, 0, 0, 7, 10);
            this.drawSprite(g, 93, 78, GameCanvas.arrowsImage, 7, 0, 7, 10);
            break;
         case 2:
            this.drawSprite(g, 39, 77, GameCanvas.menuWordsImage, 166, 0, 55, 13);
            this.drawSprite(g, 31, 78, GameCanvas.arrowsImage, 0, 0, 7, 10);
            this.drawSprite(g, 93, 78, GameCanvas.arrowsImage, 7, 0, 7, 10);
            break;
         case 3:
            this.drawSprite(g, 39, 77, GameCanvas.menuWordsImage, 331, 0, 55, 13);
            this.drawSprite(g, 43, 78, GameCanvas.arrowsImage, 0, 0, 7, 10);
            this.drawSprite(g, 79, 78, GameCanvas.arrowsImage, 7, 0, 7, 10);
            break;
         case 4:
            this.drawSprite(g, 39, 77, GameCanvas.menuWordsImage, 55, 0, 55, 13);
            this.drawSprite(g, 31, 78, GameCanvas.arrowsImage, 0, 0, 7, 10);
            this.drawSprite(g, 94, 78, GameCanvas.arrowsImage, 7, 0, 7, 10);
         }

      }

      /**
       * Uses the same layout and arrow rules as paintAbout, over eleven pages instead of three.
       */
      void paintHelp(Graphics g) {
         Font font = Font.getDefaultFont();
         this.drawSprite(g, 39, 10, GameCanvas.menuWordsImage, 166, 0, 55, 13);
         g.setColor(255, 255, 255);
         g.drawString("返回", 2, 119 - font.getHeight(), 0);
         if(this.helpPage == 0) {
            this.drawSprite(g, 59, 106, GameCanvas.pageArrowsImage, 0, 0, 10, 7);
         } else if(this.helpPage == 10) {
            this.drawSprite(g, 59, 106, GameCanvas.pageArrowsImage, 10, 0, 10, 7);
         } else {
            this.drawSprite(g, 52, 106, GameCanvas.pageArrowsImage, 0, 0, 10, 7);
            this.drawSprite(g, 66, 106, GameCanvas.pageArrowsImage, 10, 0, 10, 7);
         }

         g.setColor(255, 255, 255);
         switch(this.helpPage) {
         case 0:
            g.drawString("每一行或列中如", 12, 26, 0);
            g.drawString("果有三个或三个", 12, 43, 0);
            g.drawString("以上颜色相同且", 12, 60, 0);
            g.drawString("连续的水晶 ,   这", 12, 77, 0);
            break;
         case 1:
            g.drawString("些水晶就会消失", 12, 26, 0);
            g.drawString("掉 .", 12, 43, 0);
            g.drawString("每隔一段时间会", 12, 60, 0);
            g.drawString("下落一行水晶 ,", 12, 77, 0);
            break;
         case 2:
            g.drawString("级别越高该时间", 12, 26, 0);
            g.drawString("间隔越短 .", 12, 43, 0);
            g.drawString("每隔一定时间会", 12, 60, 0);
            g.drawString("消掉最底层一行", 12, 77, 0);
            break;
         case 3:
            g.drawString("的水晶 .", 12, 26, 0);
            g.drawString("如果没有水晶可", 12, 43, 0);
            g.drawString("消掉时 ,   会自动", 12, 60, 0);
            g.drawString("下落一行水晶 .", 12, 77, 0);
            break;
         case 4:
            g.drawString("当最高一层充满", 12, 26, 0);
            g.drawString("水晶并有水晶下", 12, 43, 0);
            g.drawString("落时游戏结束 .", 12, 60, 0);
            g.drawString("当级别超过99级", 12, 77, 0);
            break;
         case 5:
            g.drawString("时游戏通关 .", 12, 26, 0);
            g.drawString("按上 ,   下 ,   左 ,", 12, 43, 0);
            g.drawString("右方向键或\"2\" ,", 12, 60, 0);
            g.drawString("\"8\" ,   \"4\" ,   \"6\"数", 12, 77, 0);
            break;
         case 6:
            g.drawString("字键移动选择框,", 12, 26, 0);
            g.drawString("按数字键 \"5\" 或", 12, 43, 0);
            g.drawString("\"ok\" 键选定水晶", 12, 60, 0);
            g.drawString(" ,   再次按数字键", 12, 77, 0);
            break;
         case 7:
            g.drawString("\"5\" 或 \"ok\" 键后", 12, 26, 0);
            g.drawString(" ,   如果黄色和红", 12, 43, 0);
            g.drawString("色选择框中的水", 12, 60, 0);
            g.drawString("晶在列或行上相", 12, 77, 0);
            break;
         case 8:
            g.drawString("临 ,   两个水晶相", 12, 26, 0);
            g.drawString("互交换并比较是", 12, 43, 0);
            g.drawString("否可以消掉 ,   如", 12, 60, 0);
            g.drawString("不可消掉则两个", 12, 77, 0);
            break;
         case 9:
            g.drawString("水晶相交换回到", 12, 26, 0);
            g.drawString("原位继续选择水", 12, 43, 0);
            g.drawString("晶 .", 12, 60, 0);
            g.drawString("右功能键 :   暂停", 12, 77, 0);
            break;
         case 10:
            g.drawString("游戏 .", 12, 26, 0);
         }

      }

      /**
       * The yellow bar is filled before the labels so that they draw over it. Row 0 puts it at y
       * 35 and row 1 at y 55, level with the two labels.
       */
      void paintSettings(Graphics g) {
         Font font = Font.getDefaultFont();
         this.drawSprite(g, 39, 10, GameCanvas.menuWordsImage, 111, 0, 55, 13);
         g.setColor(255, 255, 255);
         g.drawString("返回", 2, 119 - font.getHeight(), 0);
         // Right-aligned so that the text ends at x 126.
         g.drawString("更改", 126 - font.stringWidth("更改"), 119 - font.getHeight(), 0);
         g.setColor(255, 255, 0);
         g.fillRect(10, 35 + this.settingRow * 20, 108, 14);
         this.drawSprite(g, 12, 35, GameCanvas.menuWordsImage, 221, 0, 55, 13);
         this.drawSprite(g, 12, 55, GameCanvas.menuWordsImage, 276, 0, 55, 13);
         // onOffImage frames are 12 px wide, so value 0 reads source x 0 and value 1 reads source
         // x 12.
         this.drawSprite(g, 104, 36, GameCanvas.onOffImage, this.main.board.soundEnabled * 12, 0, 12, 12);
         this.drawSprite(g, 104, 56, GameCanvas.onOffImage, this.main.board.musicEnabled * 12, 0, 12, 12);
      }

      /**
       * Resets every menu field and sets `running` again. It starts no thread, so the repaint loop
       * must be started separately.
       */
      void prepare() {
         this.menuSelection = 0;
         this.settingRow = 0;
         this.helpPage = 0;
         this.aboutPage = 0;
         this.tick = 0;
         this.screen = 0;
         this.running = true;
      }

      public void keyPressed(int keyCode) {
         switch(this.screen) {
         case 0:
            this.handleMenuKey(keyCode);
            break;
         case 1:
            this.handleSettingsKey(keyCode);
            break;
         case 2:
            this.handleHelpKey(keyCode);
            break;
         case 3:
            this.handleAboutKey(keyCode);
         }

      }

      /**
       * Every screen shares the cleared 128 × 128 background and the four animated border strips.
       * The source offset `tick % 3 * 5` cycles through 0, 5 and 10 px, e.g. tick 7 gives 1 × 5 =
       * 5.
       */
      protected void paint(Graphics g) {
         g.setColor(26316);
         g.fillRect(0, 0, 128, 128);
         this.drawSprite(g, 2, 2, GameCanvas.sparkleImage, this.tick % 3 * 5, 0, 125, 4);
         this.drawSprite(g, 2, 97, GameCanvas.sparkleImage, this.tick % 3 * 5, 0, 125, 4);
         this.drawSprite(g, 2, 3, GameCanvas.sparkleColumnImage, 0, this.tick % 3 * 5, 4, 97);
         this.drawSprite(g, 123, 3, GameCanvas.sparkleColumnImage, 0, this.tick % 3 * 5, 4, 97);
         switch(this.screen) {
         case 0:
            this.paintMenu(g);
            break;
         case 1:
            this.paintSettings(g);
            break;
         case 2:
            this.paintHelp(g);
            break;
         case 3:
            this.paintAbout(g);
         }

      }

      public void run() {
         try {
            while(this.running) {
               // tick是循环计数器
               this.tick = (short) (this.tick == 1000 ? 0 : this.tick + 1);
               this.repaint();
               // Waiting for the paint before sleeping gives one painted frame per tick, about ten
               // each second with the 100 ms sleep.
               this.serviceRepaints();
               Thread.sleep(100L);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      /**
       * Clips to the destination rectangle and draws the whole image shifted so that (srcX, srcY)
       * lands on (destX, destY). For example, srcX 331 with destX 39 places the image at x -292,
       * and only the 55 × 13 window shows. The clip is then reset to the full 128 × 128 screen for
       * later drawing.
       */
      public void drawSprite(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height) {
         g.setClip(destX, destY, width, height);
         g.drawImage(image, destX - srcX, destY - srcY, 0);
         g.setClip(0, 0, 128, 128);
      }

      /**
       * Repaints and waits as soon as the menu becomes visible, without waiting for the next tick.
       */
      public void showNotify() {
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Loads the game images on its own thread in run, raising `progress` after each batch so that
    * paint can draw a filling bar. It then builds the board and the menu and switches the display
    * to the menu.
    */
   static class LoadingCanvas extends Canvas implements Runnable {
      /**
       * Grows in the steps 1+14, then 15 five times, then 10 and 4, ending at 104. Since the fill
       * is progress + 1 wide, 104 fills all 105 px of the bar.
       */
      int progress;
      private final Main main;

      LoadingCanvas(Main main) {
    	 this.main = main;
         this.progress = 0;
      }

      protected void paint(Graphics g) {
         this.setFullScreenMode(true);
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         // Shifts all drawing 24 px left and 60 px up. For example, the bar at x 35..140 and y 138
         // lands at x 11..116 and y 78.
         g.translate(-24, -60);
         g.setColor(0);
         g.drawString("加载中...", 63, 119, 0);
         g.setColor(0);
         g.drawRoundRect(35, 138, 105, 9, 3, 3);
         g.setColor(16763904);
         g.drawLine(36, 139, 140, 139);
         g.setColor(16750848);
         g.fillRect(36, 140, 105, 7);
         g.setColor(13395456);
         g.drawLine(36, 147, 140, 147);
         g.setColor(10079487);
         // The filled part repeats the base bar's highlight line, body and shadow line in other
         // colours from x 36. At progress 15, for example, the body is 16 px wide.
         g.drawLine(36, 139, 36 + this.progress, 139);
         g.setColor(39423);
         g.fillRect(36, 140, this.progress + 1, 7);
         g.setColor(26316);
         g.drawLine(36, 147, 36 + this.progress, 147);
         g.translate(0, 0);
      }

      public void run() {
         try {
            // First step: 0 + 1 + 14 gives 15 before any image loads.
            ++this.progress;
            this.progress += 14;
            this.repaint();
            Thread.sleep(50L);
            // 创建闪动图片
            GameCanvas.flashGemImage = Image.createImage("/boom.png");
            // 水晶图片
            GameCanvas.gemImage = Image.createImage("/diamond.png");
            GameCanvas.altGemImage = Image.createImage("/diamond1.png");
            this.progress += 15;
            this.repaint();
            Thread.sleep(50L);
            GameCanvas.coverImage = Image.createImage("/cover.png");
            GameCanvas.coverBottomImage = Image.createImage("/cover1.png");
            // 背景
            GameCanvas.backgroundImage = Image.createImage("/back.png");
            this.progress += 15;
            this.repaint();
            Thread.sleep(50L);
            // 数字标识
            GameCanvas.digitsImage = Image.createImage("/num.png");
            // 计时标识
            GameCanvas.timerImage = Image.createImage("/time.png");
            // 被选中时水晶后面的选择
            GameCanvas.gemSparkImage = Image.createImage("/select.png");
            this.progress += 15;
            this.repaint();
            Thread.sleep(50L);
            // 点
            GameCanvas.sparkleImage = Image.createImage("/point.png");
            // 点
            GameCanvas.sparkleColumnImage = Image.createImage("/point1.png");
            GameCanvas.menuWordsImage = Image.createImage("/word1.png");
            this.progress += 15;
            this.repaint();
            Thread.sleep(50L);
            GameCanvas.pauseWordsImage = Image.createImage("/word2.png");
            // 箭头
            GameCanvas.arrowsImage = Image.createImage("/jiantou.png");
            // 翻页箭头
            GameCanvas.pageArrowsImage = Image.createImage("/jiantou1.png");
            this.progress += 15;
            this.repaint();
            Thread.sleep(50L);
            GameCanvas.onOffImage = Image.createImage("/xx.png");
            // 游戏结束图标
            GameCanvas.gameOverImage = Image.createImage("/over.png");
            // 显示最高分处
            GameCanvas.highScoreImage = Image.createImage("/highfen.png");
            this.progress += 10;
            this.repaint();
            Thread.sleep(50L);
            GameCanvas.winImage = Image.createImage("/win.png");
            this.progress += 4;
            this.repaint();
            Thread.sleep(50L);
            System.gc();
            // The board is created only after every image above has been assigned.
            this.main.board = new GameCanvas(Main.instance);

            try {
               // A failure here is ignored and loading still goes on to the menu.
               this.main.board.loadHighScore();
            } catch (Exception e) {
               ;
            }

            System.gc();
            // showNotify may already have built the menu once progress reached 104 and the board
            // existed, so it is built here only if still null.
            if(this.main.menuCanvas == null) {
               this.main.menuCanvas = new MenuCanvas(main);
            }

            Display.getDisplay(Main.instance).setCurrent(this.main.menuCanvas);
            (new Thread(this.main.menuCanvas)).start();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      public void showNotify() {
         // 104 is the final progress total, reached before the board is created. If this screen
         // becomes visible again once both are done, the menu is shown instead.
         if(this.progress == 104 && this.main.board != null) {
            if(this.main.menuCanvas == null) {
               this.main.menuCanvas = new MenuCanvas(main);
            }

            Display.getDisplay(Main.instance).setCurrent(this.main.menuCanvas);
         }

         // Repaints at once whenever the loader becomes visible, so the bar shows the current
         // progress.
         this.repaint();
         this.serviceRepaints();
      }
   }
}
