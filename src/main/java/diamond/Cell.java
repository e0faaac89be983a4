/*
 * Plain per-slot record; the board holds an 8-by-8 grid of them, which tests also build directly.
 */
package diamond;

/**
 * One board cell: its gem, the run marks that resolveBoard sets, the selection and cursor marks
 * (0 or 1), its slot position and its animated position.
 */
public class Cell {
   boolean chainDown;
   boolean chainRight;
   byte gemType;
   byte selected;
   byte cursor;
   short baseX;
   short baseY;
   short animX;
   short animY;
}
