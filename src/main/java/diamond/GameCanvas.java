/*
 * Runs a falling-gem puzzle on a 128×128 full-screen canvas: an 8×8 grid of Cell objects plus
 * three flag bytes per cell, driven by the phase byte. updateState advances the phases that need
 * no drawing and render draws a frame and advances the animated ones, and both read and write the
 * same grid, flag, score and timer fields. keyPressed moves a cursor and selects or swaps gems
 * only while phase is STATE_HINT, and it also runs the pause menu. startGame resets every field a
 * round uses and fills the bottom three rows. The best score and the sound switches live in one
 * RecordStore record; loadHighScore creates that record, and saveHighScore writes it or shows
 * WarningScreen when writing fails.
 */
package diamond;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Board geometry: cell (row, col) is drawn at x = 1 + 12·col, y = 9 + 12·row as a 10×10 sprite, so
 * the grid covers x 1–95 and y 9–103, and the score, level, timer bar and sparkles sit at x 99 and
 * beyond.
 */
public class GameCanvas extends Canvas implements CommandListener {

	/**
	 * Used only to reach menuCanvas and the Display when the round ends or the player quits to the
	 * menu.
	 */
	Main midlet;

    /**
     * Both are set to 128 in the constructor; drawRegion restores the clip to this full area after
     * every sprite it draws.
     */
    short height;
    short width;
    /**
     * Pixel position of column 0 and row 0; together with cellSize it gives each Cell its baseX
     * and baseY, and applyGravity inverts that as row = (baseY − 9) / 12.
     */
    byte gridOriginX;
    byte gridOriginY;

    /**
     * 12-px pitch: a 10-px gem plus a 2-px gap.
     */
    byte cellSize;
    /**
     * Board bounds for every loop and neighbour check; updateState also names row 7 directly as
     * the bottom row, so that code matches MAX_ROWS only while it is 8.
     */
    static final byte MAX_ROWS=8;
    static final byte MAX_COLS=8;
    /**
     * Gem objects by [row][col]; an entry counts only where cellFlags[row][col][0] is 1, and
     * removed gems are set to null.
     */
    Cell cells[][];
    /**
     * Three flag bytes per cell: [0] is 1 when the cell holds a gem, [1] is 1 when the gem is
     * marked for removal by a match or by the bottom-row clear, and [2] is 1 while the gem still
     * has to fall to a new baseY. resetBoardState clears [1] and [2] but never touches [0].
     */
    byte cellFlags[][][];

    /**
     * Sprite sheets shared by every instance; nothing in this class loads them, so they have to be
     * set before render or paint runs. Frames sit side by side along x: gem sheets step 10 px per
     * type, flashGemImage 11 px per frame, digitsImage 3 px per digit and sparkleImage 5 px per
     * frame.
     */
    static Image timerImage;
    static Image coverImage;
    static Image arrowsImage;
    static Image coverBottomImage;
    static Image highScoreImage;
    static Image pageArrowsImage;
    static Image sparkleColumnImage;
    static Image onOffImage;
    static Image menuWordsImage;
    static Image gemImage;
    static Image altGemImage;
    static Image flashGemImage;
    static Image gameOverImage;
    static Image winImage;
    /**
     * Cursor and selection overlays: x 0 holds the 12×12 frame drawn on a selected gem, and x 12,
     * 26 and 38 hold the 14, 12 and 10 px cursor frames.
     */
    static Image gemSparkImage;
    static Image pauseWordsImage;
    static Image sparkleImage;
    static Image backgroundImage;
    static Image digitsImage;

    /**
     * Number of gem kinds; randomBelow(6) yields gemType 0–5, which drawGem turns into x offsets
     * 0–50 on gemImage.
     */
    byte MAX_GEM_TYPE=6;

    /**
     * Main cycle: RESOLVE leads to FLASH on a match, then DROP, FILL_ANIM or SETTLE, FILL, and
     * back to RESOLVE. With a move available it goes READY, then HINT for input, SWAP_ANIM,
     * RESOLVE. With none it goes SPAWN, then SETTLE.
     */
    final static byte STATE_INIT=1;
    /**
     * resolveBoard sets a new phase on every path, so this phase never lasts more than one
     * updateState call.
     */
    final static byte STATE_RESOLVE=2;
    /**
     * Lasts until phaseTicks passes 11; render blinks and flashes the marked gems meanwhile.
     */
    final static byte STATE_FLASH=3;
    /**
     * applyGravity runs once and moves on to FILL_ANIM or SETTLE.
     */
    final static byte STATE_DROP=4;
    /**
     * Has no case in updateState; render moves the falling gems and switches to SETTLE once none
     * moved.
     */
    final static byte STATE_FILL_ANIM=5;
    /**
     * updateState clears the per-move flags here and goes straight on to FILL.
     */
    final static byte STATE_SETTLE=6;
    /**
     * A move exists; updateState resets the per-move flags and hands control to the player.
     */
    final static byte STATE_READY=7;
    /**
     * The only phase that accepts board keys and runs the move timer and the timed bottom-row
     * clear.
     */
    final static byte STATE_HINT=8;
    /**
     * Driven by render through handleSwap.
     */
    final static byte STATE_SWAP_ANIM=9;
    /**
     * Driven by render, which drops the newly spawned gems into place.
     */
    final static byte STATE_SPAWN=10;
    /**
     * Packs rows left at tick 1 and goes back to resolve at tick 3.
     */
    final static byte STATE_FILL=11;
    /**
     * Set by spawnCells when column 7 has no empty cell; render fades the board out and leaves for
     * the menu.
     */
    final static byte STATE_GAME_OVER=12;
    /**
     * Set when level passes 99; render shows the win image and leaves for the menu.
     */
    final static byte STATE_WIN=13;

    /**
     * HINT ticks since the last timed bottom-row clear; at 50 + timeLimit the clear fires, or
     * waits at that value until the player has acted.
     */
    short tickCounter;
    
    /**
     * Elapsed move time, not time remaining: it rises by one each HINT tick, the timer bar shrinks
     * as it grows, reaching timeLimit forces a spawn, and -1 hides the bar.
     */
    short timeLeft;
    boolean paused;
    /**
     * Created with its stopped flag set; showNotify and hideNotify flip that flag as the canvas is
     * shown or hidden.
     */
    BoardTicker gameThread;
    /**
     * True from the first FIRE until the swap resolves; handleSwap also reads it to tell the
     * player's swap, which is then resolved, from the swap back after no match, which returns to
     * HINT.
     */
    boolean hasSelection;
    /**
     * Set by any board key in STATE_HINT; the timed bottom-row clear waits for it and then clears
     * it.
     */
    boolean playerActed;
    byte phase;
    /**
     * Ticks spent in the current phase; resolveBoard, applyGravity, resetBoardState and several
     * phase changes reset it, FLASH, FILL, HINT and WIN time themselves by it, and render uses it
     * to pick blink and sparkle frames.
     */
    short phaseTicks;
    /**
     * render redraws the board only while this is true; the score, level, timer bar and sparkles
     * below the board switch are drawn on every call regardless.
     */
    boolean needsRepaint;
    /**
     * Starts at 1 and rises every fifth no-move spawn; it multiplies match points and the
     * bottom-row penalty, and passing 99 ends the round with STATE_WIN.
     */
    byte level;
    /**
     * Kept within 0–999999 after each change, matching the six digits render draws.
     */
    int score;
    /**
     * Counts spawns caused by a board with no move left; the fifth raises level and restarts the
     * count. The timeout spawn in updateState does not advance it.
     */
    byte stepCount;
    /**
     * Gems removed by the current applyGravity pass; scored as matchedCount × level and then
     * zeroed.
     */
    byte matchedCount;
    /**
     * Game-over frame counter running down from 7: values 7 to 0 redraw board rows, -1 to -5 show
     * the game-over image and below -20 the round ends.
     */
    byte fadeCounter;
    /**
     * Pause menu item: 0 resumes and 1 returns to the menu; UP and DOWN toggle it.
     */
    byte menuSelection;
    /**
     * Stored as byte 4 of the saved record, with musicEnabled as byte 5; controlMusic does nothing
     * while musicEnabled is 0.
     */
    byte soundEnabled;
    byte musicEnabled;
    /**
     * Created afresh by controlMusic(0) and closed and set to null by controlMusic(3), so each
     * resume starts the track from its beginning.
     */
    Player musicPlayer;
    SoundManager sound;
    int highScore;
    /**
     * 128×128 off-screen image that paint copies to the screen; startGame draws the background
     * into it through backGraphics.
     */
    Image backBuffer;
    Graphics backGraphics;
    Random random = new Random();


    /**
     * Gem chosen by the first FIRE, or -1 when there is none; handleSwap exchanges these indices
     * with the cursor's after each swap animation.
     */
    byte selectedRow;
    byte selectedCol;
    /**
     * Cursor cell; the arrow keys move it only onto occupied cells.
     */
    byte cursorRow;
    byte cursorCol;

    /**
     * Ticks allowed per move in STATE_HINT: 595 at the start, minus 5 for each level up to 99,
     * ending at 595 − 98·5 = 105, so it stays positive for the division in the timer bar.
     */
    int timeLimit;
    /**
     * Two cells that, swapped, would complete a line of three, as found by resolveBoard; -1 in all
     * four hides the hint, since no row or column index matches -1.
     */
    int hintRowA;
    int hintColA;
    int hintRowB;
    int hintColB;

    /**
     * Allocates the grid and a 128×128 back buffer and starts the ticker thread; an exception is
     * printed and the setup steps after it are skipped.
     */
    public GameCanvas(Main midlet){
        cells=new Cell[MAX_ROWS][MAX_COLS];
        cellFlags=new byte[MAX_ROWS][MAX_COLS][3];
        
        try{
        this.midlet=midlet;
        this.sound = new SoundManager(this);

        this.setFullScreenMode(true);

        // width and height below must match this buffer, since drawRegion resets the clip to them
        // after each sprite.
        backBuffer=Image.createImage(128, 128);
        backGraphics=backBuffer.getGraphics();

        width=128;
        height=128;

        gridOriginX=1;
        gridOriginY=9;

        cellSize=12;

        gameThread=new BoardTicker(this);
        // The flag is set before start(), so it is already true when the thread begins running;
        // showNotify is what clears it.
        gameThread.stopped=true;
        gameThread.start();}catch(Exception e){e.printStackTrace();}
    }

    /**
     * Adds 500 for levels 2–4 and 500 more for each later five-level band: 1000 for 5–9, 1500 for
     * 10–14, and so on up to 10000 for 95–99. Level 1 and levels of 100 or more add nothing.
     * resolveBoard calls it only right after raising level, with level below 100, and caps the
     * score afterwards. Example: level 37 falls in the 35–39 band and adds 4000.
     */
    void addLevelBonus(){
        if(level>=2 && level<5){
            score+=500;
        }
        else if(level>=5 && level<10){
            score+=1000;
        }
        else if(level>=10 && level<15){
            score+=1500;
        }
        else if(level>=15 && level<20){
            score+=2000;
        }
        else if(level>=20 && level<25){
            score+=2500;
        }
        else if(level>=25 && level<30){
            score+=3000;
        }
        else if(level>=30 && level<35){
            score+=3500;
        }
        else if(level>=35 && level<40){
            score+=4000;
        }
        else if(level>=40 && level<45){
            score+=4500;
        }
        else if(level>=45 && level<50){
            score+=5000;
        }
        else if(level>=50 && level<55){
            score+=5500;
        }
        else if(level>=55 && level<60){
            score+=6000;
        }
        else if(level>=60 && level<65){
            score+=6500;
        }
        else if(level>=65 && level<70){
            score+=7000;
        }
        else if(level>=70 && level<75){
            score+=7500;
        }
        else if(level>=75 && level<80){
            score+=8000;
        }
        else if(level>=80 && level<85){
            score+=8500;
        }
        else if(level>=85 && level<90){
            score+=9000;
        }
        else if(level>=90 && level<95){
            score+=9500;
        }
        else if(level>=95 && level<100){
            score+=10000;
        }
    }
    
    
    /**
     * Scans occupied cells row by row, top to bottom and left to right, doing three jobs in one
     * pass: marking lines of three or more equal gems in flag [1], finding one possible move to
     * keep as the hint, and choosing the next phase. Matching works through two flags on each
     * Cell: chainDown means the gem equals the one above it, chainRight that it equals the one to
     * its left. A cell sets these on its lower and right neighbours when visited, always before
     * those neighbours are visited, so an equal gem found next to an already chained one completes
     * three.
     */
    void resolveBoard(){
        int row;int col;
        // foundMatch ends the hint search as soon as any line is seen, and hintFound keeps only
        // the first hint in scan order. The chain flags have to be false on entry; resetBoardState
        // and the no-match branch below clear them.
        boolean foundMatch=false;
        boolean hintFound=false;
        for(row=0;row<MAX_ROWS;row++){
            for(col=0;col<MAX_COLS;col++){
                if(cellFlags[row][col][0]==1){
                	//垂直
                    if(cells[row][col].chainDown){
                        if(row+1<MAX_ROWS){
                            if(cellFlags[row+1][col][0]==1 && cells[row+1][col].gemType==cells[row][col].gemType){
                                cellFlags[row-1][col][1]=1;
                                cellFlags[row][col][1]=1;
                                cellFlags[row+1][col][1]=1;
                                cells[row+1][col].chainDown=true;
                                foundMatch=true;
                            }
                        }
                        else{
                            // On the bottom row there is no neighbour below; this gem is marked
                            // when the one above is already marked and the one two above is equal.
                            if(cellFlags[row-1][col][1]==1 && cellFlags[row-2][col][0]==1 && cells[row-2][col].gemType==cells[row][col].gemType){
                                cellFlags[row][col][1]=1;
                                foundMatch=true;
                            }
                        }
                        // No line yet: look for a swap that extends the vertical pair at row-1 and
                        // row to three, first by bringing an equal gem into the cell above the
                        // pair (row-2) from its left, from above it or from its right, then into
                        // the cell below the pair (row+1) the same way.
                        if(!foundMatch && !hintFound){
                            if(row-2>=0 && (cellFlags[row-2][col][0]==1) && !hintFound){
                                if(row-2>=0 && col-1>=0 && cellFlags[row-2][col-1][0]==1 && cells[row-2][col-1].gemType==cells[row][col].gemType){
                                    hintRowA=row-2;
                                    hintColA=col-1;
                                    hintRowB=row-2;
                                    hintColB=col;
                                    hintFound=true;
                                }else if(row-3>=0 && cellFlags[row-3][col][0]==1 && cells[row-3][col].gemType==cells[row][col].gemType){
                                    hintRowA=row-3;
                                    hintColA=col;
                                    hintRowB=row-2;
                                    hintColB=col;
                                    hintFound=true;
                                }
                                else if(row-2>=0 && col+1<MAX_COLS && cellFlags[row-2][col+1][0]==1 && cells[row-2][col+1].gemType==cells[row][col].gemType){
                                    hintRowA=row-2;
                                    hintColA=col+1;
                                    hintRowB=row-2;
                                    hintColB=col;
                                    hintFound=true;
                                }
                            }
                            // Example: column 3 holds type 2 at rows 4 and 5, type 0 at row 6 and
                            // type 2 at (6, 2); visiting (5, 3) stores A = (6, 2) and B = (6, 3).
                            if(row+1<MAX_ROWS && cellFlags[row+1][col][0]==1 && !hintFound){
                                if(row+1<MAX_ROWS && col-1>=0 && cellFlags[row+1][col-1][0]==1 && cells[row+1][col-1].gemType==cells[row][col].gemType){
                                    hintRowA=row+1;
                                    hintColA=col-1;
                                    hintRowB=row+1;
                                    hintColB=col;
                                    hintFound=true;
                                }else if(row+2<MAX_ROWS && cellFlags[row+2][col][0]==1 && cells[row+2][col].gemType==cells[row][col].gemType){
                                    hintRowA=row+2;
                                    hintColA=col;
                                    hintRowB=row+1;
                                    hintColB=col;
                                    hintFound=true;
                                }
                                else if(row+1<MAX_ROWS && col+1<MAX_COLS && cellFlags[row+1][col+1][0]==1 && cells[row+1][col+1].gemType==cells[row][col].gemType){
                                    hintRowA=row+1;
                                    hintColA=col+1;
                                    hintRowB=row+1;
                                    hintColB=col;
                                    hintFound=true;
                                }
                            }
                        }
                    }
                    //水平
                    if(cells[row][col].chainRight){
                        if(col+1<MAX_COLS){
                            if(cellFlags[row][col+1][0]==1 && cells[row][col+1].gemType==cells[row][col].gemType){
                                cellFlags[row][col-1][1]=1;
                                cellFlags[row][col][1]=1;
                                cellFlags[row][col+1][1]=1;
                                cells[row][col+1].chainRight=true;
                                foundMatch=true;
                            }
                        }
                        else{
                            // On the right edge the gem is marked when the one to its left is
                            // already marked and the one two to the left is equal.
                            if(cellFlags[row][col-1][1]==1 && cellFlags[row][col-2][0]==1 && cells[row][col-2].gemType==cells[row][col].gemType){
                                cellFlags[row][col][1]=1;
                                foundMatch=true;
                            }
                        }
                        // Hint search for the horizontal pair at col-1 and col: the cell at col-2
                        // can take an equal gem from above, from col-3 or from below, and the cell
                        // at col+1 from above, from col+2 or from below.
                        if(!foundMatch && !hintFound){
                            if(col-2>=0 && cellFlags[row][col-2][0]==1 && !hintFound){
                                if(row-1>=0 && col-2>=0 && cellFlags[row-1][col-2][0]==1 && cells[row-1][col-2].gemType==cells[row][col].gemType){
                                    hintRowA=row-1;
                                    hintColA=col-2;
                                    hintRowB=row;
                                    hintColB=col-2;
                                    hintFound=true;
                                }else if(col-3>=0 && cellFlags[row][col-3][0]==1 && cells[row][col-3].gemType==cells[row][col].gemType){
                                    hintRowA=row;
                                    hintColA=col-3;
                                    hintRowB=row;
                                    hintColB=col-2;
                                    hintFound=true;
                                }
                                else if(row+1<MAX_ROWS && col-2>=0 && cellFlags[row+1][col-2][0]==1 && cells[row+1][col-2].gemType==cells[row][col].gemType){
                                    hintRowA=row+1;
                                    hintColA=col-2;
                                    hintRowB=row;
                                    hintColB=col-2;
                                    hintFound=true;
                                }
                            }
                            if(col+1<MAX_COLS && cellFlags[row][col+1][0]==1 && !hintFound){
                                if(row-1>=0 && col+1<MAX_COLS && cellFlags[row-1][col+1][0]==1 && cells[row-1][col+1].gemType==cells[row][col].gemType){
                                    hintRowA=row-1;
                                    hintColA=col+1;
                                    hintRowB=row;
                                    hintColB=col+1;
                                    hintFound=true;
                                }else if(col+2<MAX_COLS && cellFlags[row][col+2][0]==1 && cells[row][col+2].gemType==cells[row][col].gemType){
                                    hintRowA=row;
                                    hintColA=col+2;
                                    hintRowB=row;
                                    hintColB=col+1;
                                    hintFound=true;
                                }
                                else if(row+1<MAX_ROWS && col+1<MAX_COLS && cellFlags[row+1][col+1][0]==1 && cells[row+1][col+1].gemType==cells[row][col].gemType){
                                    hintRowA=row+1;
                                    hintColA=col+1;
                                    hintRowB=row;
                                    hintColB=col+1;
                                    hintFound=true;
                                }
                            }
                        }
                    }

                    // Passes the chains on: an equal gem below gets chainDown and an equal gem to
                    // the right gets chainRight. When this gem already carries a chain in one
                    // direction, the match branch above has already passed it on in that direction
                    // whenever the neighbour was equal, so only the other direction is handled
                    // here; with both chains set nothing more is needed.
                    if(!(cells[row][col].chainDown) && cells[row][col].chainRight){
                        if(row+1<MAX_ROWS){
                            if(cellFlags[row+1][col][0]==1 && cells[row+1][col].gemType==cells[row][col].gemType){
                                cells[row+1][col].chainDown=true;
                            }
                        }
                    }
                    else if(cells[row][col].chainDown && !(cells[row][col].chainRight)){
                        if(col+1<MAX_COLS){
                            if(cellFlags[row][col+1][0]==1 && cells[row][col+1].gemType==cells[row][col].gemType){
                                cells[row][col+1].chainRight=true;
                            }
                        }
                    }
                    else if(!(cells[row][col].chainDown) && !(cells[row][col].chainRight)){
                        if(row+1<MAX_ROWS){
                            if(cellFlags[row+1][col][0]==1 && cells[row+1][col].gemType==cells[row][col].gemType){
                                cells[row+1][col].chainDown=true;
                            }
                        }
                        if(col+1<MAX_COLS){
                            if(cellFlags[row][col+1][0]==1 && cells[row][col+1].gemType==cells[row][col].gemType){
                                cells[row][col+1].chainRight=true;
                            }
                        }
                    }
                    // Hints for a gem that would complete a line of a neighbouring cell: if the
                    // cells above and below its left neighbour both equal it, swapping it left
                    // makes a vertical three; the same test runs for its lower neighbour with that
                    // cell's left and right, its right neighbour with that cell's above and below,
                    // and its upper neighbour with that cell's left and right.
                    if(!foundMatch && !hintFound){
                        if(!hintFound && col-1>=0 && cellFlags[row][col-1][0]==1){
                            if((row-1>=0 && col-1>=0 && cellFlags[row-1][col-1][0]==1 && cells[row-1][col-1].gemType==cells[row][col].gemType)&&
                                    (row+1<MAX_ROWS && col-1>=0 && cellFlags[row+1][col-1][0]==1 && cells[row+1][col-1].gemType==cells[row][col].gemType)){
                                hintRowA=row;
                                hintColA=col-1;
                                hintRowB=row;
                                hintColB=col;
                                hintFound=true;
                            }
                        }
                        if (!hintFound && row+1<MAX_ROWS && cellFlags[row+1][col][0]==1){
                            if((row+1<MAX_ROWS && col-1>=0 && cellFlags[row+1][col-1][0]==1 && cells[row+1][col-1].gemType==cells[row][col].gemType)&&
                                    (row+1<MAX_ROWS && col+1<MAX_COLS && cellFlags[row+1][col+1][0]==1 && cells[row+1][col+1].gemType==cells[row][col].gemType)){
                                hintRowA=row+1;
                                hintColA=col;
                                hintRowB=row;
                                hintColB=col;
                                hintFound=true;
                            }
                        }
                        if (!hintFound && col+1<MAX_COLS && cellFlags[row][col+1][0]==1){
                            if((row-1>=0 && col+1<MAX_COLS && cellFlags[row-1][col+1][0]==1 && cells[row-1][col+1].gemType==cells[row][col].gemType)&&
                                    (row+1<MAX_ROWS && col+1<MAX_COLS && cellFlags[row+1][col+1][0]==1 && cells[row+1][col+1].gemType==cells[row][col].gemType)){
                                hintRowA=row;
                                hintColA=col+1;
                                hintRowB=row;
                                hintColB=col;
                                hintFound=true;
                            }
                        }
                        if (!hintFound && row-1>=0 && cellFlags[row-1][col][0]==1){
                            if((row-1>=0 && col-1>=0 && cellFlags[row-1][col-1][0]==1 && cells[row-1][col-1].gemType==cells[row][col].gemType)&&
                                    (row-1>=0 && col+1<MAX_COLS && cellFlags[row-1][col+1][0]==1 && cells[row-1][col+1].gemType==cells[row][col].gemType)){
                                hintRowA=row-1;
                                hintColA=col;
                                hintRowB=row;
                                hintColB=col;
                                hintFound=true;
                            }
                        }
                    }

                }
            }
        }

        // The order of outcomes matters. A match always wins. A player swap that matched nothing
        // is animated back. Otherwise a hint proves a move exists and input begins, since
        // STATE_READY moves on to STATE_HINT. With no possible move, new gems are spawned.
        if(foundMatch){
            phase=STATE_FLASH;
            needsRepaint=true;
        }
        else if(hasSelection){
            // All per-move flags and the cursor are cleared, and hasSelection goes false so that
            // handleSwap, after moving the gems back, returns to STATE_HINT instead of resolving
            // again.
            for(col=0;col<MAX_COLS;col++){
                for(row=0;row<MAX_ROWS;row++){
                    if(cellFlags[row][col][0]==1){
                        cellFlags[row][col][1]=0;
                        cellFlags[row][col][2]=0;
                        cells[row][col].chainRight=false;
                        cells[row][col].chainDown=false;
                        cells[row][col].selected=0;
                        cells[row][col].cursor=0;
                    }
                }
            }
            hasSelection=false;
            phase=STATE_SWAP_ANIM;
            needsRepaint=true;
            sound.playSound(SoundManager.SOUND_EXCHANGE);
        }
        else if(hintFound){
            phase=STATE_READY;
        }
        else{ 
            // Example: at level 3 the fifth no-move spawn makes level 4, adds 500 through
            // addLevelBonus and cuts timeLimit by 5.
            resetBoardState();
            phase=STATE_SPAWN;
            spawnCells();
            ++stepCount;
            if(stepCount==5){
                stepCount=0;
                ++level;
                // phase can be STATE_GAME_OVER here only if spawnCells just found column 7 full,
                // and then losing takes precedence over winning.
                if(level>99 && phase!=STATE_GAME_OVER){
                    phase=STATE_WIN;
                }
                if(level<100){
                    addLevelBonus();
                    if(score>999999){
                        score=999999;
                    }
                    timeLimit-=5;
                }
            }
            needsRepaint=true;
            // Checked again because spawnCells or the level check may have changed the phase; the
            // 100 points and the sound come only with an ordinary spawn.
            if(phase==STATE_SPAWN){
                sound.playSound(SoundManager.SOUND_MOVE_DOWN);
                score+=100;
                if(score>999999){
                    score=999999;
                }
            }
        }
        // Every outcome restarts the phase clock.
        phaseTicks=0;
    }

    /**
     * Advances the phases that need no drawing by one step per call. FILL_ANIM, SPAWN, SWAP_ANIM,
     * GAME_OVER and WIN have no case here and move on only through render.
     */
    void updateState(){
        int i;
        switch(phase){
            case STATE_INIT:
                // Holds the freshly built board for three ticks before the first resolve;
                // startGame set phaseTicks to 0.
                if(phaseTicks>=3){
                    phase=STATE_RESOLVE;
                }
                break;
            case STATE_RESOLVE:
                resolveBoard();
                break;
            case STATE_FLASH:
                // The sound plays at tick 7, the tick where render switches the marked gems to the
                // first flash sprite; after tick 11 they are removed by applyGravity.
                if(phaseTicks==7){
                    sound.playSound(SoundManager.SOUND_DISAPPEAR);
                }
                if(phaseTicks>11)
                    phase=STATE_DROP;
                break;
            case STATE_DROP:
                applyGravity();
                break;
            // Clears marks, chains and the selection and puts the cursor on the first occupied
            // cell before the row packing of STATE_FILL.
            case STATE_SETTLE:
                resetBoardState();
                phase=STATE_FILL;
                phaseTicks=0;
                needsRepaint=true;
                break;
            case STATE_READY:
                resetBoardState();
                phase=STATE_HINT;
                phaseTicks=0;
                needsRepaint=true;
                break;
            case STATE_HINT:
                // render blinks the hint pair from tick 100 to 130; after that it is dropped until
                // the next resolve finds one, since cursor moves do not reset phaseTicks.
                if(phaseTicks>=130) {
					hintColB = -1;
					hintRowB = -1;
					hintColA = -1;
					hintRowA = -1;
                }
                timeLeft++;
                // Out of time: a gem drops into each column without a move from the player, worth
                // 50 points; timeLeft goes to -1, which hides the bar, and the next HINT tick
                // starts the count again at 0.
                if(timeLeft>=timeLimit){
                    resetBoardState();
                    phase=STATE_SPAWN;
                    score+=50;
                    if(score>999999){
                        score=999999;
                    }
                    timeLeft=-1;
                    spawnCells();
                    needsRepaint=true;
                    phaseTicks=0;
                    sound.playSound(SoundManager.SOUND_MOVE_DOWN);
                    break;
                }
                tickCounter++;
                // Every 50 + timeLimit HINT ticks (645 at level 1), and only after the player has
                // pressed a board key, each gem in row 7 is marked and the score loses (gems
                // marked) × level before the FLASH and DROP phases remove them. Example: 8 gems at
                // level 4 cost 32 points.
                if(tickCounter>=(50+timeLimit)){
                    if(playerActed){
                        playerActed=false;
                        resetBoardState();
                        tickCounter=0;
                        byte penalty=0;
                        for(i=0;i<MAX_COLS;i++) {
	                    	if(cellFlags[7][i][0]==1) {
	                    		cellFlags[7][i][1]=1;
	                    		++penalty;
	                    	}
	                    }
                        score-=(penalty*level);
                        if(score<0)score=0;
                        phase=STATE_FLASH;
                        needsRepaint=true;
                        phaseTicks=0;
                    }
                    else{
                        // Held at the threshold, so the clear fires on the first tick after the
                        // player next acts.
                        tickCounter=(short)(50+timeLimit);
                    }
                }
                break;
            case STATE_FILL:
                // shiftColumns runs once at tick 1; at tick 3 the flags are cleared again and the
                // board goes back to resolve.
                if(phaseTicks==1){
                    shiftColumns();
                }else if(phaseTicks==3){
                    resetBoardState();
                    phase=STATE_RESOLVE;
                    phaseTicks=0;
                    needsRepaint=true;
                }
                break;
        }
    }

    /**
     * Draws one frame into g for the current phase and advances the animations that live here:
     * falling gems in SPAWN and FILL_ANIM, the swap in SWAP_ANIM, and the game-over and win
     * sequences, each of which changes phase when it finishes. The board part is drawn only while
     * needsRepaint is true; the HUD after the switch is drawn on every call.
     */
    void render(Graphics g){
    	// While paused nothing at all is drawn, not even the HUD.
    	if(paused)return;
        int row,col;
        if(needsRepaint){
            switch(phase){
                case STATE_INIT:
                	needsRepaint=false;
                	g.drawImage(backgroundImage,0,0,0);
	                // Columns are drawn bottom-up and stop at the first empty cell, so a gem above
	                // a gap in its column is not drawn.
	                for(col=0;col<MAX_COLS;col++){
	                    for(row=MAX_ROWS-1;row>=0;row--){
	                        if(cellFlags[row][col][0]==1){
	                            drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
	                        }
	                        else
	                            break;
	                    }
	                }
	                break;
                case STATE_FLASH: 
                    // Marked gems are drawn only on even ticks 0–6 so they blink, then as flash
                    // frame 0 at ticks 7–8 and flash frame 1 at 9–10, and not at all at tick 11,
                    // the last frame drawn in this phase.
                    if(phaseTicks==11)
                        needsRepaint=false;
                    g.drawImage(backgroundImage,0,0,0);
                    for(row=0;row<MAX_ROWS;row++){
                        for(col=0;col<MAX_COLS;col++){
                            if(cellFlags[row][col][0]==1){
                                if(cellFlags[row][col][1]==0){
                                    drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                                }
                                else{
                                    if(phaseTicks<=6){
                                        if (phaseTicks%2==0){
                                            drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                                        }
                                    }
                                    else if(phaseTicks<9){
                                        drawFlashGem(g,cells[row][col].baseX,cells[row][col].baseY,0);
                                    }
                                    else if(phaseTicks<11){
                                        drawFlashGem(g,cells[row][col].baseX,cells[row][col].baseY,1);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case STATE_HINT:
                    g.drawImage(backgroundImage,0,0,0);
                    for(row=0;row<MAX_ROWS;row++){
                        for(col=0;col<MAX_COLS;col++){
                            if(cellFlags[row][col][0]==1){
                                drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                                // Between ticks 100 and 130 the two hint cells are painted over
                                // with background on even ticks, so they blink.
                                if( ((row==hintRowA && col==hintColA)|| (row==hintRowB&&col==hintColB)) &&(phaseTicks>=100 && phaseTicks<=130)){
                                    if(phaseTicks%2==0)
                                        drawRegion(g,cells[row][col].baseX,cells[row][col].baseY,backgroundImage, cells[row][col].baseX, cells[row][col].baseY,10, 10);
                                }
                                // The cursor sparkle cycles through four frames, 14, 12, 10 and
                                // then 12 px wide, each shifted so it stays centred on the 10-px
                                // gem.
                                if(cells[row][col].cursor==1 && cells[row][col].selected!=1){
                                    if(phaseTicks%4==0)
                                        drawRegion(g,cells[row][col].baseX-2,cells[row][col].baseY-2,gemSparkImage, 12,0, 14, 14);
                                    else if(phaseTicks%4==1)
                                        drawRegion(g,cells[row][col].baseX-1,cells[row][col].baseY-1,gemSparkImage, 26,0,12,12);
                                    else if(phaseTicks%4==2)
                                        drawRegion(g,cells[row][col].baseX,cells[row][col].baseY,gemSparkImage,38,0,10,10);
                                    else if(phaseTicks%4==3)
                                        drawRegion(g,cells[row][col].baseX-1,cells[row][col].baseY-1,gemSparkImage,26,0,12,12);
                                }
                                // A selected gem gets the fixed 12-px frame instead of the
                                // sparkle.
                                if(cells[row][col].selected==1){
                                    drawRegion(g,cells[row][col].baseX-1,cells[row][col].baseY-1,gemSparkImage, 0, 0, 12,12);
                                }
                            }
                        }
                    }
                    break;
                case STATE_SPAWN:
                	g.drawImage(backgroundImage,0,0,0);
                    // Worked numbers: a gem bound for row 7 (baseY 93) is drawn at -30, -15, 0 and
                    // so on up to 90, then snaps to 93 on the tenth frame; a gem for row 0 (baseY
                    // 9) snaps on the fourth. A frame in which no gem moved ends the phase.
                    boolean moved=false;
                    for(col=0;col<MAX_COLS;col++){
                        for(row=MAX_ROWS-1;row>=0;row--){
                            if(cellFlags[row][col][0]==1){
                                if(cells[row][col].animY<cells[row][col].baseY){
                                    drawGem(g,cells[row][col].baseX,cells[row][col].animY,cells[row][col].gemType);
                                    cells[row][col].animY+=15;
                                    moved=true;
                                }
                                else{
                                    cells[row][col].animY=cells[row][col].baseY;
                                    drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                                }
                            }else{
                                break;
                            }
                        }
                    }
                    if(!moved ){
                        phase=STATE_SETTLE;
                        needsRepaint=false;
                    }
                    break;
                case STATE_FILL_ANIM: 
                    g.drawImage(backgroundImage,0,0,0);
                    // Moves the gems whose [2] flag applyGravity set from their old animY down to
                    // their new baseY at 15 px per frame, clearing [2] as each one arrives; gems
                    // whose [1] flag is still set are not drawn.
                    moved=false;
                    for(col=0;col<MAX_COLS;col++){
                        for(row=MAX_ROWS-1;row>=0;row--){
                            if(cellFlags[row][col][0]==1){
                                if(cellFlags[row][col][1]==0){
                                    if(cellFlags[row][col][2]==0){
                                        drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                                    }
                                    else if(cellFlags[row][col][2]==1){
                                        if(cells[row][col].animY<cells[row][col].baseY){
                                            drawGem(g,cells[row][col].baseX,cells[row][col].animY,cells[row][col].gemType);
                                            cells[row][col].animY+=15;
                                            moved=true;
                                        }
                                        else{
                                            cellFlags[row][col][2]=0;
                                            cells[row][col].animY=cells[row][col].baseY;
                                            drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                                        }
                                    }
                                }
                            }else{
                                break;
                            }
                        }
                    }
                    if(!moved){
                        phase=STATE_SETTLE;
                        needsRepaint=false;
                    }
                    break;
                case STATE_SWAP_ANIM:
                    handleSwap(g);
                    break;
                case STATE_GAME_OVER:
                    // fadeCounter drops by one per drawn frame: rows 7 down to 0 are drawn with
                    // altGemImage over frames 1–8 without clearing the background, frames 9–13
                    // show the game-over image, frames 14–28 draw nothing, and frame 29 (counter
                    // -21) saves a new best score, closes the music and hands the display to the
                    // menu.
                    if(fadeCounter<-20){
                        if(score>highScore){
                            highScore=score;
                            try{
                                saveHighScore();
                            }catch(Exception e){}
                        }
                        controlMusic(3);
                        midlet.menuCanvas.prepare();
                        Display.getDisplay(midlet).setCurrent(midlet.menuCanvas);
                        new Thread(midlet.menuCanvas).start();
                    }
                    else if(fadeCounter>=-5&&fadeCounter<0){
                        g.drawImage(gameOverImage ,20, 40,0);
                    }
                    else if(fadeCounter>=0){
                    	for(col=0;col<MAX_COLS;col++){
                            // fadeCounter is a row index in this branch, going from 7 up to 0.
                            if(cellFlags[fadeCounter][col][0]==1){
                                drawAltGem(g,cells[fadeCounter][col].baseX,cells[fadeCounter][col].animY,cells[fadeCounter][col].gemType);
                            }
                        }
                    }
                    fadeCounter--;
                    break;
                case STATE_WIN:
                    // The win image stays up to tick 20, then the game exits like game over.
                    if(phaseTicks>20){
                        if(score>highScore){
                            highScore=score;
                            try{
                                saveHighScore();
                            }catch(Exception e){}
                        }
                        controlMusic(3);
                        midlet.menuCanvas.prepare();
                        Display.getDisplay(midlet).setCurrent(midlet.menuCanvas) ;
                        new Thread(midlet.menuCanvas).start();
                    }else{
                        g.drawImage(winImage ,20, 40,0); 
                    }
                    break;
                case STATE_FILL:
                    g.drawImage(backgroundImage,0,0,0);
                    for(col=0;col<MAX_COLS;col++){
                        for(row=MAX_ROWS-1;row>=0;row--){
                            if(cellFlags[row][col][0]==1){
                                drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                            }else{
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        // Six digits with leading zeros, right-aligned at x 121; a score of 1234 shows as 001234.
        drawDigits(g, 121, 20, score, 6);

		// Two digits hold levels up to 99; level 100 needs a third digit one place to the left.
		if (level <100) {
			drawDigits(g, 113, 55, level, 2);
		} else {
			g.setColor(0xcc);
			g.fillRect(106, 55, 13, 8);// 消除第3位
			drawDigits(g, 114, 55, 100, 3);
		}
        
        // The timer bar is 22 px wide at x 101, and its right r = 22·timeLeft/timeLimit pixels are
        // painted over with background. Example: timeLeft 297 of 595 gives r = 6534/595 = 10, so
        // 12 px of the bar remain.
        if(timeLeft>=0 && phase!=STATE_GAME_OVER){
        	g.drawImage(timerImage,101, 99,0);
        	int r=22*timeLeft/timeLimit;
        	this.drawRegion(g,123-r,99,backgroundImage, 123-r,99,r,3);
        }else if(phase==STATE_GAME_OVER){
        	this.drawRegion(g,101,99,backgroundImage, 101,99,22,3);
        }
        
        // Each of six sparkles shows frame (phaseTicks + k) % 3 of the 5-px strip with a different
        // k, so neighbouring sparkles are out of step.
        this.drawRegion(g,107,48,sparkleImage, ((phaseTicks+1)%3)*5,0,4,4);
        this.drawRegion(g,115,48,sparkleImage, ((phaseTicks+2)%3)*5,0,4,4);
        this.drawRegion(g,99,57,sparkleImage, ((phaseTicks+3)%3)*5,0,4,4);
        this.drawRegion(g,122,57,sparkleImage, ((phaseTicks+4)%3)*5,0,4,4);
        this.drawRegion(g,108,66,sparkleImage, ((phaseTicks+5)%3)*5,0,4,4);
        this.drawRegion(g,113,66,sparkleImage, (phaseTicks%3)*5,0,4,4);

        // The top and bottom borders reuse the same sheet as 94- and 124-px strips starting at the
        // current frame's offset.
        this.drawRegion(g,2,2,sparkleImage, (phaseTicks%3)*5,0,94,4);
        this.drawRegion(g,2,108,sparkleImage, (phaseTicks%3)*5,0,124,4);
    }

    /**
     * At most one gem is added per column, in the lowest empty row found scanning up from row 7.
     * It starts at animY -30, so the STATE_SPAWN render drops it in from above the grid at 15 px a
     * frame.
     */
    void spawnCells(){
        int col;int row;
        for(col=0;col<MAX_COLS;col++){
            for(row=MAX_ROWS-1;row>=0;row--){
                if(cellFlags[row][col][0]==0){
                    cellFlags[row][col][0]=1;
                    cellFlags[row][col][1]=0;
                    cellFlags[row][col][2]=0;
                    cells[row][col]=new Cell();
                    cells[row][col].baseX=(short)(gridOriginX +col * cellSize);
                    cells[row][col].baseY=(short)(gridOriginY +row * cellSize);
                    cells[row][col].animY=-30; 
                    cells[row][col].animX=cells[row][col].baseX;
                    cells[row][col].gemType=(byte)randomBelow(MAX_GEM_TYPE);
                    break;
                }
                // Reached only after row 0 of column 7 was found occupied, that is when the last
                // column is full; the round ends there, and gems already added to earlier columns
                // in this call stay. A full column before column 7 just gets no gem.
                if (row==0 && col==MAX_COLS-1) {
                    phase=STATE_GAME_OVER;
                    fadeCounter=7;
                    return;
                }
            }
        }
    }

    /**
     * Removes every marked gem and gives each gem above a removed one its landing row, in one
     * bottom-up pass per column that stops at the first empty cell. A marked gem hands its baseY
     * to the gem above it and a falling gem hands its baseY minus cellSize, so landing places pile
     * up from the lowest gap. Each falling gem is then stored at row (baseY − 9) / 12 while its
     * animY still holds the old position, which STATE_FILL_ANIM animates down.
     */
    void applyGravity(){
        int col;int row;
        boolean moved=false;
        for(col=0;col<MAX_COLS;col++){
            for(row=MAX_ROWS-1;row>=0;row--){
                // Example, one column with rows 5–7 occupied and row 7 marked: row 7 gives row 6
                // baseY 93 and is removed; row 6 gives row 5 baseY 81 and moves to row (93 − 9)/12
                // = 7; row 5 moves to row 6; empty row 4 ends the column.
                if(cellFlags[row][col][0]==1){
                    if(cellFlags[row][col][1]==1){
                        // When the gem above is also marked it carries the same baseY upward, so
                        // the next unmarked gem inherits the lowest free place; moved is set only
                        // for an unmarked gem, since only those are drawn falling.
                        if(row>0 && cellFlags[row-1][col][0]==1){
                            if(cellFlags[row-1][col][1]==0) {
                            	moved=true;
                            }
                            cells[row-1][col].baseY=cells[row][col].baseY;
                            cellFlags[row-1][col][2]=1;
                        }
                        cells[row][col]=null;
                        cellFlags[row][col][0]=0;
                        matchedCount++;
                    }
                    else if(cellFlags[row][col][2]==1){
                        if(row>0&& cellFlags[row-1][col][0]==1){
                            cells[row-1][col].baseY=(short)((cells[row][col].baseY)-cellSize) ;
                            cellFlags[row-1][col][2]=1;
                        }
                        int newRow=(cells[row][col].baseY-gridOriginY)/cellSize;
                        cells[newRow][col]=cells[row][col];
                        cellFlags[newRow][col][0]=cellFlags[row][col][0];
                        cellFlags[newRow][col][1]=cellFlags[row][col][1];
                        cellFlags[newRow][col][2]=cellFlags[row][col][2];
                        cells[row][col]=null;
                        cellFlags[row][col][0]=0;
                    }
                }else{
                    break;
                }
            }
        }
        // With no gem to animate, FILL_ANIM is skipped and SETTLE follows directly.
        if(moved) {
	        needsRepaint=true;
	        phase=STATE_FILL_ANIM;
	        sound.playSound(SoundManager.SOUND_MOVE_DOWN);
        }else {
        	phase=STATE_SETTLE;
        }
        phaseTicks=0;
        // Each removed gem earns level points, and the move timer gives back 10 ticks; a timer at
        // -1 also becomes 0 here, which makes the bar show again. Example: 12 gems at level 3 add
        // 36 points.
        if(matchedCount>0){
            score+=matchedCount*level;
            if(score>999999){
                score=999999;
            }
            matchedCount=0;
            if(timeLeft>=0){
                timeLeft-=10;
            }
            if(timeLeft<0){
                timeLeft=0;
            }
        }
    }

    /**
     * Packs the occupied cells of each board row toward column 0; nextCol is the next free column.
     * A row holding gems in columns 0 and 2 ends with them in columns 0 and 1.
     */
    void shiftColumns (){
        int col;int row;
        byte nextCol;
        boolean shifted=false;
        for(row=0;row<MAX_ROWS;row++){
            nextCol=0;
            bi:
            for(col=0;col<MAX_COLS-1;col++){
                // At the top of each iteration nextCol is at most col, so the source col+1 always
                // lies right of the target; a gem already sitting at nextCol just advances it.
                if(cellFlags[row][nextCol][0]==1){
                    nextCol++;
                    continue bi;
                }
                if(cellFlags[row][col+1][0]==1){
                    cellFlags[row][nextCol][0]=cellFlags[row][col+1][0];
                    cellFlags[row][col+1][0]=0;
                    // The new Cell gets only gemType from the old one and is placed at its new
                    // base position with animX and animY equal to it, so the move is not animated.
                    cells[row][nextCol]=new Cell();
                    cells[row][nextCol].gemType=cells[row][col+1].gemType;
                    cells[row][col+1]=null;
                    cells[row][nextCol].baseX  =(short)(gridOriginX +nextCol * cellSize);
                    cells[row][nextCol].baseY  =(short)(gridOriginY +row * cellSize);
                    cells[row][nextCol].animX=cells[row][nextCol].baseX;
                    cells[row][nextCol].animY=cells[row][nextCol].baseY;
                    nextCol++;
                    shifted=true;
                }
            }
        }
        if(shifted){
            sound.playSound(SoundManager.SOUND_MOVE_LEFT);
        }
    }

    /**
     * Returns 0 to n − 1 for positive n: the remainder of nextInt keeps the sign of nextInt, lying
     * between −(n − 1) and n − 1, and Math.abs folds it into range without overflow because its
     * size is below n.
     */
    public int randomBelow(int n){
        return Math.abs(random.nextInt()%n);
    }

    /**
     * Reads the saved record from the Diamond store, creating the store and a default record when
     * there is none. The six-byte layout is a big-endian best score in bytes 0–3 followed by
     * soundEnabled and musicEnabled; the default is a score of 0 with both switches at 1. Any
     * exception is swallowed after an attempt to close the store, leaving fields not yet read
     * unchanged.
     */
    void loadHighScore(){
        RecordStore store=null;
        try{
            store=RecordStore.openRecordStore("Diamond", true);
            byte[] prefsData={
                0,0,0,0,1,1
            };
            if(store.getNumRecords()==0){
                store.addRecord(prefsData, 0, prefsData.length);
            }
            byte[] record=store.getRecord(1);
            // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
            // Example: bytes 0, 0, 0x30, 0x39 give 12345.
            highScore = (0xff & record[0]) << 24 | (0xff & record[1]) << 16 | (0xff & record[2]) << 8 | (0xff & record[3]);
            soundEnabled=record[4];
            musicEnabled=record[5];
            store.closeRecordStore();
        }catch(Exception e){
            try{
                store.closeRecordStore();
            }
            catch (Exception e2){}
        }
    }
    
    /**
     * The screen is built before it is made current, so it records the board, or whatever else is
     * showing, as the screen to return to.
     */
    void showWarningScreen() {
    	WarningScreen warningScreen =new WarningScreen(this);
		Display.getDisplay(Main.instance).setCurrent(warningScreen);
    }
    
    /**
     * No commands are handled; all input arrives through keyPressed.
     */
    public void commandAction(Command command , Displayable displayable)
    {
    }

    /**
     * Overwrites record 1 with the layout loadHighScore reads. The store is opened without
     * creating it, so the store and record 1 must already exist, which loadHighScore ensures. On
     * any failure it closes the store, shows WarningScreen and throws a new Exception, which every
     * caller in this class catches and ignores.
     */
    void saveHighScore() throws Exception {
        RecordStore store=null;
        try{
            store=RecordStore.openRecordStore("Diamond", false);
            byte[] prefsData=new byte[6];
            // Big-endian, the order loadHighScore reassembles: 12345 is stored as 0, 0, 0x30,
            // 0x39.
            prefsData[0]= (byte)(highScore >> 24 & 0xff);
            prefsData[1]= (byte)(highScore >> 16 & 0xff);
            prefsData[2]= (byte)(highScore >> 8 & 0xff);
            prefsData[3]= (byte)(highScore & 0xff);
            prefsData[4]=(byte)(soundEnabled&0xff);
            prefsData[5]=(byte)(musicEnabled&0xff);
            store.setRecord(1, prefsData ,0,prefsData.length);
            store.closeRecordStore();
        }catch(Exception e){
            try{
                store.closeRecordStore();
            }
            catch(Exception e2){}
            showWarningScreen();
            throw new Exception();
        }
    }

    /**
     * Each gem type is a 10×10 tile at x = type·10 on gemImage; drawAltGem uses the same layout on
     * altGemImage.
     */
    void drawGem(Graphics g,int x,int y,int type){
        drawRegion(g,x,y,gemImage,type*10,0,10,10);
    }

    void drawAltGem(Graphics g,int x,int y,int type){
        drawRegion(g,x,y,altGemImage,type*10,0,10,10);
    }

    /**
     * Flash frames sit 11 px apart on flashGemImage, unlike the 10-px gem tiles, while still
     * drawing a 10×10 window.
     */
    void drawFlashGem(Graphics g,int x,int y,int type){
        drawRegion(g,x,y,flashGemImage,type*11,0,10,10);
    }

    /**
     * Each frame moves the selected and cursor gems toward each other's slot. Both travel one
     * cellSize at 5 px a frame, so they arrive together and moving from the later call is enough: x
     * goes 1, 6, 11, then snaps to 13 on the fourth frame.
     */
    void handleSwap(Graphics g){
        g.drawImage(backgroundImage,0,0,0);
        int row;int col;
        byte moving=0;
        for(col=0;col<MAX_COLS;col++){
            for(row=MAX_ROWS-1;row>=0;row--){
                if(cellFlags[row][col][0]==1){
                    if(row==selectedRow && col==selectedCol){
                        moving=animateSwap(g,selectedRow,selectedCol,cursorRow,cursorCol);
                    }
                    else if( row==cursorRow && col ==cursorCol) {
                        moving=animateSwap(g,cursorRow,cursorCol,selectedRow,selectedCol);
                    }
                    else{
                        drawGem(g,cells[row][col].baseX,cells[row][col].baseY,cells[row][col].gemType);
                    }
                }else
                    break;
            }
        }
        // Both gems have reached each other's cell: the Cell objects stay where they are and only
        // gemType is exchanged, then the animated coordinate is put back to base. animX differing
        // from baseX means the swap was horizontal; otherwise it was vertical and animY is reset.
        if(moving==0){
            byte tempByte;
            tempByte=cells[cursorRow][cursorCol].gemType;
            cells[cursorRow][cursorCol].gemType=cells[selectedRow][selectedCol].gemType;
            cells[selectedRow][selectedCol].gemType=tempByte;
            if(cells[cursorRow][cursorCol].animX!=cells[cursorRow][cursorCol].baseX){
                cells[cursorRow][cursorCol].animX=cells[cursorRow][cursorCol].baseX;
                cells[selectedRow][selectedCol].animX=cells[selectedRow][selectedCol].baseX;
            }else{
                cells[cursorRow][cursorCol].animY=cells[cursorRow][cursorCol].baseY;
                cells[selectedRow][selectedCol].animY=cells[selectedRow][selectedCol].baseY;

            }
            // Exchanging the indices makes a swap back, if resolveBoard asks for one, animate the
            // same two cells in the opposite direction; after that second exchange the cursor
            // indices point again at the cell the cursor was on when FIRE was pressed.
            tempByte=cursorRow;
            cursorRow=selectedRow;
            selectedRow=tempByte;
            tempByte=cursorCol;
            cursorCol=selectedCol;
            selectedCol=tempByte;
            // True means this was the player's swap, which now gets checked for lines; false means
            // it was the swap back after no match, so the cursor is shown again and input resumes.
            if(hasSelection){
                 phase=STATE_RESOLVE;
                 needsRepaint=false;
            }else{
                cells[cursorRow][cursorCol].cursor=1;
                phase=STATE_HINT;
                needsRepaint=true;
            }
        }

    }
    
    /**
     * Moves gem A's animated coordinate 5 px toward B's base position along the one axis on which
     * they differ, drawing it first, and returns 1 while it was still short. On arrival it snaps
     * exactly onto B's base and returns 0. A pair on neither the same row nor the same column is
     * not drawn and returns 0; keyPressed starts a swap only for direct neighbours.
     */
    byte animateSwap(Graphics g,byte rA,byte cA,byte rB,byte cB){
        byte moving=0;
        if(rA==rB && cA<cB){
            if(cells[rA][cA].animX<cells[rB][cB].baseX){
                this.drawGem(g,cells[rA][cA].animX,cells[rA][cA].baseY,cells[rA][cA].gemType);
                cells[rA][cA].animX+=5;
                moving=1;
            }
            else{
                cells[rA][cA].animX=cells[rB][cB].baseX;
                this.drawGem(g,cells[rA][cA].animX,cells[rA][cA].baseY,cells[rA][cA].gemType);
            }
        }else if(rA==rB && cA>cB){
            if(cells[rA][cA].animX>cells[rB][cB].baseX){
                this.drawGem(g,cells[rA][cA].animX,cells[rA][cA].baseY,cells[rA][cA].gemType);
                cells[rA][cA].animX-=5;
                moving=1;
            }   
            else{
                cells[rA][cA].animX=cells[rB][cB].baseX;
                this.drawGem(g,cells[rA][cA].animX,cells[rA][cA].baseY,cells[rA][cA].gemType);
            }
        }else if(cA==cB  && rA<rB){
            if(cells[rA][cA].animY<cells[rB][cB].baseY){
                this.drawGem(g,cells[rA][cA].baseX,cells[rA][cA].animY,cells[rA][cA].gemType);
                cells[rA][cA].animY+=5;
                moving=1;
            }
            else{
                cells[rA][cA].animY=cells[rB][cB].baseY;
                this.drawGem(g,cells[rA][cA].baseX,cells[rA][cA].animY,cells[rA][cA].gemType);
            }
        }else if(cA==cB  && rA>rB){
            if(cells[rA][cA].animY>cells[rB][cB].baseY){
                this.drawGem(g,cells[rA][cA].baseX,cells[rA][cA].animY,cells[rA][cA].gemType);
                cells[rA][cA].animY-=5;
                moving=1;
            }
            else{
                cells[rA][cA].animY=cells[rB][cB].baseY;
                this.drawGem(g,cells[rA][cA].baseX,cells[rA][cA].animY,cells[rA][cA].gemType);
            }
        }
        return moving;
    }

    /**
     * Draws the number right to left ending just left of x, 4 px per digit, with no leading zeros;
     * the do-while still draws a single 0 for zero. Example: 305 at x 50 puts 5 at 46, 0 at 42 and
     * 3 at 38.
     */
    void drawScore(Graphics g, int x, int y, int score){
        do{
            x -= 4;
            this.drawRegion(g, x, y, digitsImage,(score % 10)*3,0,3,7);
        }while((score /= 10)!=0);
    }

    /**
     * Always draws digitsCount digits, padding with zeros: the units digit goes at x and each
     * higher digit 4 px further left. Example: level 7 with two digits at x 113 puts 7 at 113 and
     * 0 at 109.
     */
    void drawDigits(Graphics g, int x, int y, int a, int digitsCount){
        for(int i = 0; i <digitsCount; i++)
        {
            this.drawRegion(g, x - i*4, y, digitsImage, (a%10)*3, 0, 3, 7);
            a/=10;
        }
    }

    /**
     * Sets gameThread.stopped when the canvas is hidden, and showNotify clears it when shown, so
     * the flag follows visibility; both then force a repaint through serviceRepaints.
     */
    public void hideNotify(){
        gameThread.stopped=true;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Clears the per-move state of every occupied cell: removal and falling marks, chains,
     * selection and cursor. The cursor goes to the first occupied cell in column order, scanning
     * column 0 from top to bottom first, which is the topmost gem of the leftmost non-empty
     * column. On an empty board no cell gets the cursor and cursorRow and cursorCol keep their old
     * values.
     */
    void resetBoardState() {
        int row;int col;
        boolean newCursor=true;
        for(col=0;col<MAX_COLS;col++){
            for(row=0;row<MAX_ROWS;row++){
                if(cellFlags[row][col][0]==1){
                    cellFlags[row][col][1] = 0;
                    cellFlags[row][col][2] = 0;
                    cells[row][col].chainRight=false;
                    cells[row][col].chainDown=false;
                    cells[row][col].selected=0;
                    cells[row][col].cursor=0;
                    if(newCursor){
                        newCursor=false;
                        cursorRow = (byte)row;
                        cursorCol = (byte)col;
                        cells[row][col].cursor=1;
                    }
                }
            }
        }
        selectedRow=selectedCol=-1;
        hasSelection=false;
        phaseTicks=0;
    }

    /**
     * Resets every round field, fills rows 5–7 with random gems and starts the music; STATE_INIT
     * then holds for three ticks before the first resolve.
     */
    void startGame(){
    	backGraphics.drawImage(backgroundImage,0,0,0);
        phase=STATE_INIT;
        phaseTicks=0;
        tickCounter=0;
        timeLeft=-1;
        level=1;
        stepCount=0;
        matchedCount=0;
        score=0;
        needsRepaint=true;
        hasSelection=false;
        paused=false;
        // Selection and cursor start at -1; the path into STATE_HINT always passes through
        // resetBoardState, which places a real cursor first.
        selectedCol=cursorRow=-1;
        selectedRow=cursorCol=-1;
        menuSelection=0;
        timeLimit=595;
        playerActed=false;

        int row,col;
        for(col=0;col<MAX_COLS;col++){
            for(row=0;row<MAX_ROWS;row++){
                cellFlags[row][col][0]=0;
                cellFlags[row][col][1]=0;
                cellFlags[row][col][2]=0;
            }
        }
        // animY equals baseY, so these gems appear in place rather than falling.
        for (row=MAX_ROWS-1;row>=5;row--){
            for (col=0;col<MAX_COLS;col++){
                cells[row][col]=new Cell();
                cells[row][col].baseX=(short)(gridOriginX +col * cellSize);
                cells[row][col].baseY=(short)(gridOriginY +row * cellSize);
                cells[row][col].animY=cells[row][col].baseY;
                cells[row][col].animX=cells[row][col].baseX;
                cells[row][col].gemType=(byte)randomBelow(MAX_GEM_TYPE);
                cellFlags[row][col][0]=1;
            }
        }
        controlMusic(0);
    }

    /**
     * Only sets the flag; updateState clears it when the timed bottom-row clear fires.
     */
    void markPlayerAction() {
        if(!playerActed){
            playerActed=true;
        }
    }

    /**
     * Commands: 0 creates and starts a new looping MIDI player from the bundled resource, 1 starts
     * an existing player again, 2 stops it if it is playing, and 3 releases it and drops the
     * reference. Every command is ignored while musicEnabled is 0, and any exception is printed
     * and otherwise ignored.
     */
    void controlMusic(int command){
    	if(musicEnabled==0) return;
        try{
            switch(command){
                case 0//PLAY
                    :
                    musicPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/a.mid"),"audio/midi");
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    // A loop count of -1 makes the player repeat without end.
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                    break;
                case 2//PAUSE
                    :
                    if(musicPlayer!=null)
                        if (musicPlayer.getState()==Player.STARTED) {
                            musicPlayer.stop();
                        }
                    break;
                case 1//RESTART
                    :
                    if(musicPlayer!=null){
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.start();
                    }
                    break;
                case 3//CLOSE
                    :
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer=null;
                    System.gc();
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void keyPressed(int keyCode){
    	// Key -22 toggles the pause menu, or confirms its item when already paused; pausing closes
    	// the music player and resuming creates a new one, so the track starts over.
    	if(keyCode==-22){
    		if (paused) {
                if(menuSelection==0){
                    paused=false;
                    controlMusic(0);
                }
                else{//main menu
                	// Leaving for the menu saves a new best score first; if that save fails,
                	// WarningScreen is shown and the code still goes on to the menu.
                	if(score>highScore) {
                		highScore=score;
                		try{
                			this.saveHighScore();
                		}catch (Exception e) {}
                	}
                	controlMusic(3);
                	midlet.menuCanvas.prepare();
                	Display.getDisplay(midlet).setCurrent(midlet.menuCanvas);
                	new Thread(midlet.menuCanvas).start();
                }
        	}
		    else {//PAUSE
                paused=true;
                controlMusic(3);
            }
		    return;
    	}
        // While paused KEY_NUM5 confirms the menu item. Otherwise it falls through to mapKey and
        // acts as FIRE.
        if((keyCode==-20 || keyCode==KEY_NUM5)){//SELECT
            if(paused){
                if(menuSelection==0){
                    paused=false;
                    controlMusic(0);
                }else{//退出
                	if(score>highScore) {
                		highScore=score;
                		try{
                			this.saveHighScore();
                		}catch (Exception e) {}
                	}
                	controlMusic(3);
                	midlet.menuCanvas.prepare();
                	Display.getDisplay(midlet).setCurrent(midlet.menuCanvas);
                	new Thread(midlet.menuCanvas).start();
                }     
                return;
            }
        }
        int i = 0;
        switch(this.mapKey(keyCode)){
            case Canvas.UP:
                if(phase==STATE_HINT && !paused){
                    // Any arrow counts as an action for the timed bottom-row clear, even when the
                    // cursor cannot move.
                    markPlayerAction();
                    // The cursor skips empty cells and wraps round. Example: with rows 3–7 filled,
                    // UP from row 3 finds nothing above, so the second loop wraps it to row 7.
                    for(i=cursorRow-1;i>=0;i--){
                        if(cellFlags[i][cursorCol][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorRow=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                    for(i=MAX_ROWS-1;i>cursorRow;i--){
                        if(cellFlags[i][cursorCol][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorRow=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                }else if(paused){
                    // The pause menu has two items, so UP and DOWN both just toggle.
                    menuSelection=(byte)(menuSelection==0?1:0);
                }
                break;
            case Canvas.DOWN:
                if(phase==STATE_HINT && !paused){
                    markPlayerAction();
                    for(i=cursorRow+1;i<MAX_ROWS;i++){
                        if(cellFlags[i][cursorCol][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorRow=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                    for(i=0;i<cursorRow;i++){
                        if(cellFlags[i][cursorCol][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorRow=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                }else if(paused){
                    menuSelection=(byte)(menuSelection==0?1:0);
                }
                break;
            case Canvas.LEFT:
                if(phase==STATE_HINT && !paused){
                    markPlayerAction();
                    for(i=cursorCol-1;i>=0;i--){
                        if(cellFlags[cursorRow][i][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorCol=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                    for(i=MAX_COLS-1;i>cursorCol;i--){
                        if(cellFlags[cursorRow][i][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorCol=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                }
                break;
            case Canvas.RIGHT:
                if(phase==STATE_HINT && !paused){
                    markPlayerAction();
                    for(i=cursorCol+1;i<MAX_COLS;i++){
                        if(cellFlags[cursorRow][i][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorCol=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                    for(i=0;i<cursorCol;i++){
                        if(cellFlags[cursorRow][i][0]==1){
                            cells[cursorRow][cursorCol].cursor=0;
                            cursorCol=(byte)i;
                            cells[cursorRow][cursorCol].cursor=1;
                            needsRepaint=true;
                            return;
                        }
                    }
                }
                break;
            case Canvas.FIRE:
                if(phase==STATE_HINT && !paused){
                    markPlayerAction();
                    // Any FIRE dismisses the hint.
                    hintColB = -1;
                    hintRowB = -1;
                    hintColA = -1;
                    hintRowA = -1;
                    // The first FIRE marks the cursor cell as selected. The second clears the
                    // selection and, only if the cursor is one step up, down, left or right of it,
                    // starts the swap with hasSelection set again; any other second press,
                    // including one on the same cell, just cancels.
                    if(!hasSelection){
                        hasSelection=true;
                        selectedRow=cursorRow;
                        selectedCol=cursorCol;
                        cells[selectedRow][selectedCol].selected=1;
                    }else{
                        hasSelection=false;
                        cells[selectedRow][selectedCol].selected=0;

                        if((selectedRow==cursorRow && Math.abs(selectedCol-cursorCol)==1) || (selectedCol==cursorCol &&Math.abs(selectedRow-cursorRow)==1) ){
                            cells[cursorRow][cursorCol].cursor=0;
                            hasSelection=true;
                            phase=STATE_SWAP_ANIM;
                            phaseTicks=0;
                            sound.playSound(SoundManager.SOUND_EXCHANGE);
                        }
                    }
                    needsRepaint=true;
                }
                break;
        }
    }
    /**
     * Number keys 2, 8, 4, 6 and 5 map straight to the directions and FIRE; other codes go through
     * the device's game-action mapping.
     */
    public int mapKey(int keyCode) {
        if (keyCode == KEY_NUM2) {
            return UP;
        } else if (keyCode == KEY_NUM8) {
            return DOWN;
        } else if (keyCode == KEY_NUM4) {
            return LEFT;
        } else if (keyCode == KEY_NUM6) {
            return RIGHT;
        } else if (keyCode == KEY_NUM5) {
            return FIRE;
        } else {
            return getGameAction(keyCode);
        }
    }


    /**
     * Shows only the back buffer, with the pause menu on top while paused; the two menu layouts
     * differ in which label sprites are drawn and in where the pair of arrows sits, beside the
     * line at y 30 or the line at y 50.
     */
    protected void paint(Graphics g){
        g.drawImage(backBuffer, 0, 0, 0);
        if (paused) {
            if(menuSelection == 0){
            	this.drawRegion(g, 36,30,pauseWordsImage, 108,0,27,12);
            	this.drawRegion(g, 29,50,pauseWordsImage,0,0,41,12);
            	this.drawRegion(g, 27, 31,arrowsImage, 0, 0, 7, 10);
            	this.drawRegion(g, 65,31,arrowsImage, 7, 0, 7, 10);
            }
            else{
                this.drawRegion(g, 36,30,pauseWordsImage, 40,0,27,12);
                this.drawRegion(g, 29,50,pauseWordsImage,67,0,41,12);
                this.drawRegion(g, 20, 51,arrowsImage, 0, 0, 7, 10);
            	this.drawRegion(g, 71,51,arrowsImage, 7, 0, 7, 10);
            }
        }
    }

    /**
     * Draws a srcWidth×srcHeight window of a sprite sheet by clipping to the target rectangle and
     * drawing the whole image shifted by (−srcX, −srcY). Example: drawGem of type 3 at (13, 9)
     * clips to x 13–22, y 9–18 and draws gemImage at (−17, 9). The clip is then reset to the full
     * 128×128 canvas, so any clip a caller set is lost.
     */
    public void drawRegion(Graphics g, int rectX,int rectY, Image src, int srcX,int srcY, int srcWidth,int srcHeight){
    	g.setClip(rectX, rectY, srcWidth, srcHeight);
        g.drawImage(src,rectX-srcX, rectY-srcY,0);
        g.setClip(0, 0, width, height);
    }

    /**
     * Clears the stopped flag as the canvas becomes visible and repaints at once.
     */
    public void showNotify(){
        gameThread.stopped=false;
        this.repaint();
        this.serviceRepaints();
    }
    
    
    /**
     * Shows a warning for 30 painted frames about 100 ms apart, roughly three seconds, then
     * restores the screen shown before it, or the menu if that was the board.
     */
    static class WarningScreen extends Canvas implements Runnable{
		Displayable previousDisplayable;
		private final GameCanvas owner;
		/**
		 * Counts paints; run keeps the screen up until this reaches 30.
		 */
		int frameCount;

		public WarningScreen(GameCanvas canvas){
			owner=canvas;
			// Read before showWarningScreen switches the display, so it holds the screen that was
			// showing when saving failed.
			previousDisplayable=Display.getDisplay(Main.instance).getCurrent();
			new Thread(this).start();
		}

		/**
		 * Fills a white page with a coloured header bar and a divider at y 19, then draws fixed
		 * text; the second text line alternates between two forms on odd and even paints, so it
		 * blinks.
		 */
		protected void paint(Graphics graphics){
			graphics.setColor(0xffffff);
			graphics.fillRect(0,0,128,128);
			graphics.setColor(0x99ccccc);
			graphics.fillRect(0,0,128,19);
			graphics.setColor(0);
			graphics.drawLine(0, 19,128,19);
			graphics.drawString("\u8b66\u544a",64,1,Graphics.TOP|Graphics.HCENTER);

            if(frameCount%2==1)graphics.drawString("\u64cd\u4f5c\u5931\u8d25",33,25,0);
            else graphics.drawString("\u64cd\u4f5c\u5931\u8d25\uff01",33,25,0);
			graphics.drawString("\u8bf7\u6574\u7406\u90e8\u5206\u5e94\u7528\u7a0b",5,45,0);
			graphics.drawString("\u5e8f ,   \u4ee5\u91ca\u653e\u8db3\u591f\u7a7a",5,62,0);
			graphics.drawString("\u7a7a\u95f4 .",5,79,0);
			frameCount++;
		}

		public void run(){
			try{
				// Made current from this thread as well, in addition to showWarningScreen doing
				// so.
				Display.getDisplay(Main.instance).setCurrent(this);
				// frameCount rises only in paint, so the loop waits on real repaints. It does not
				// wait in serviceRepaints: the display wakes one waiter per paint, and the hidden
				// menu's loop could take that wake-up and leave this one waiting for good.
				while(frameCount<30){
					// A board leaving for the menu shows the menu right after showWarningScreen, so
					// this screen takes the display back, unless the board is current again.
					Displayable current=Display.getDisplay(Main.instance).getCurrent();
					if(current!=this&&current!=previousDisplayable)Display.getDisplay(Main.instance).setCurrent(this);
					this.repaint();
					Thread.sleep(100);
				}
				// The board saves only as it leaves for the menu, so the menu is shown in its place.
				Display.getDisplay(Main.instance).setCurrent(previousDisplayable==owner?owner.midlet.menuCanvas:previousDisplayable);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
