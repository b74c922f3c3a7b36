package engine.core.item.data;

import java.util.Vector;

/**
 * The bag: stacks of items, each an item id of the item table (RecipeUtil) and how many are held.
 * Adding an item already held adds to its stack; a new item opens a stack after the others. A
 * stack that is emptied disappears and the stacks after it move up.
 *
 * new RecipeBook(capacity, n): capacity is the most stacks the bag holds (a new item past it is
 * not taken); n is how many stacks the store makes room for at a time (its first size and its
 * growth step, as in Vector(n, n)).
 *
 * The bag is shown as a grid of cols x rows cells over the stacks, filled row by row: the cell
 * (col, row) shows stack (top + row) * cols + col, where top is the first visible row. A cursor
 * selects one stack; moving it scrolls the grid a row at a time so the cursor stays visible.
 * setup(cols, rows, wrap): the grid shape, and whether the cursor wraps: with wrap true, moving
 * before the first stack goes to the last and past the last goes to the first; with wrap false it
 * stops at the ends.
 */
public class RecipeBook {

    /** Cells of the grid across. */
    public int cols;
    /** Cells of the grid down. */
    public int rows;
    private final int capacity;
    private boolean wrap;
    /** The stacks, each an int[] {item, count}. */
    private final Vector stacks;
    /** Index of the selected stack. */
    private int selected;
    /** The first visible row of the grid. */
    private int top;

    public RecipeBook(int capacity, int n) {
        this.capacity = capacity;
        stacks = new Vector(n, n);
    }

    /** Sets the grid shape and cursor wrapping (see above) and puts the cursor on the first stack. */
    public void setup(int cols, int rows, boolean wrap) {
        this.cols = cols;
        this.rows = rows;
        this.wrap = wrap;
        selected = 0;
        top = 0;
    }

    /** Number of stacks. */
    public int getCount() {
        return stacks.size();
    }

    /** Item id of the selected stack, -1 if the bag is empty. */
    public int getSelected() {
        if (stacks.isEmpty()) {
            return -1;
        }
        return itemAt(selected);
    }

    /** Item id shown in the visible cell (col, row), -1 if that cell is empty. */
    public int getItem(int col, int row) {
        int i = (top + row) * cols + col;
        if (i >= stacks.size()) {
            return -1;
        }
        return itemAt(i);
    }

    /** Column of the cursor in the grid. */
    public int cursorCol() {
        return selected % cols;
    }

    /** Row of the cursor within the visible rows. */
    public int cursorRow() {
        return selected / cols - top;
    }

    /** Moves the cursor back by step stacks (cols is one row up). */
    public void moveUp(int step) {
        if (selected - step >= 0) {
            selected -= step;
        } else if (wrap && !stacks.isEmpty()) {
            selected = stacks.size() - 1;
        }
        scroll();
    }

    /** Moves the cursor on by step stacks (cols is one row down). */
    public void moveDown(int step) {
        if (selected + step < stacks.size()) {
            selected += step;
        } else if (wrap) {
            selected = 0;
        }
        scroll();
    }

    /** Adds count of item to its stack, or opens a stack for it while there is room. */
    public void add(int item, int count) {
        if (count <= 0) {
            return;
        }
        int i = indexOf(item);
        if (i >= 0) {
            ((int[]) stacks.elementAt(i))[1] += count;
        } else if (stacks.size() < capacity) {
            stacks.addElement(new int[] {item, count});
        }
    }

    /** Same as add. */
    public void addItem(int item, int count) {
        add(item, count);
    }

    /** Takes count from the selected stack. */
    public void removeSelected(int count) {
        if (!stacks.isEmpty()) {
            removeAt(selected, count);
        }
    }

    /** Empties the bag. */
    public void release() {
        stacks.removeAllElements();
        selected = 0;
        top = 0;
    }

    /** Item id of stack i (0 to getCount() - 1). */
    public int itemAt(int i) {
        return ((int[]) stacks.elementAt(i))[0];
    }

    /** How many stack i holds. */
    public int countAt(int i) {
        return ((int[]) stacks.elementAt(i))[1];
    }

    /** How many of item the bag holds. */
    int countOf(int item) {
        int i = indexOf(item);
        return i < 0 ? 0 : countAt(i);
    }

    /** True when item would be taken: its stack is there or a new one fits. */
    boolean hasRoomFor(int item) {
        return indexOf(item) >= 0 || stacks.size() < capacity;
    }

    /** Takes count of item from its stack, whichever stack is selected. */
    void removeItem(int item, int count) {
        int i = indexOf(item);
        if (i >= 0) {
            removeAt(i, count);
        }
    }

    private int indexOf(int item) {
        for (int i = 0; i < stacks.size(); i++) {
            if (itemAt(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Takes count from stack i; an emptied stack goes and the cursor keeps its stack if it can. */
    private void removeAt(int i, int count) {
        int[] stack = (int[]) stacks.elementAt(i);
        stack[1] -= count;
        if (stack[1] > 0) {
            return;
        }
        stacks.removeElementAt(i);
        if ((i < selected || selected >= stacks.size()) && selected > 0) {
            selected--;
        }
        scroll();
    }

    /** Keeps the cursor's row visible and the grid from showing empty rows past the last stack. */
    private void scroll() {
        int lastTop = (stacks.size() - 1) / cols - rows + 1;
        if (top > lastTop) {
            top = lastTop > 0 ? lastTop : 0;
        }
        int row = selected / cols;
        if (row < top) {
            top = row;
        } else if (row >= top + rows) {
            top = row - rows + 1;
        }
    }
}
