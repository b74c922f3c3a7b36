/*
 * Exercises the item bag, the fusion recipe book and the item table through their public calls.
 * bag() builds a RecipeBook of the given capacity with setup(1, 4, false) and one of each listed
 * item, and the bag and cursor tests check counts, selection and the visible window after each
 * change.
 */
package engine.core.item.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemDataTest {

    private static RecipeBook bag(int capacity, int[] items) {
        RecipeBook bag = new RecipeBook(capacity, 1);
        bag.setup(1, 4, false);
        for (int i = 0; i < items.length; i++) {
            bag.add(items[i], 1);
        }
        return bag;
    }

    @Test
    public void bagStacksAndRemovesTheSelectedStack() {
        RecipeBook bag = bag(100, new int[] {5, 7});
        // Adding 3 more of item 5 stacks onto its slot: still two stacks, the first holding 1 + 3
        // = 4.
        bag.addItem(5, 3);
        assertEquals(2, bag.getCount());
        assertEquals(4, bag.countAt(0));
        bag.removeSelected(1);
        assertEquals(3, bag.countAt(0));
        // Removing the last 3 of item 5 drops its stack, so item 7 becomes selected on row 0.
        bag.removeSelected(3);
        assertEquals(1, bag.getCount());
        assertEquals(7, bag.getSelected());
        assertEquals(0, bag.cursorRow());
        // With the bag empty, both the selection and slot (0, 0) read -1.
        bag.removeSelected(1);
        assertEquals(-1, bag.getSelected());
        assertEquals(-1, bag.getItem(0, 0));
    }

    @Test
    public void cursorScrollsTheWindow() {
        RecipeBook bag = bag(100, new int[] {0, 1, 2, 3, 4, 5});
        // Six items in a four-row window: six moves down stop on the last item, 5, and the window
        // scrolls so row 3 holds it and item 2 is on top.
        for (int i = 0; i < 6; i++) {
            bag.moveDown(bag.cols);
        }
        assertEquals(5, bag.getSelected());
        assertEquals(3, bag.cursorRow());
        assertEquals(2, bag.getItem(0, 0));
        // Removing item 5 selects item 4 and the window scrolls up one, keeping the cursor on row
        // 3 with item 1 on top.
        bag.removeSelected(1);
        assertEquals(4, bag.getSelected());
        assertEquals(1, bag.getItem(0, 0));
        assertEquals(3, bag.cursorRow());
        for (int i = 0; i < 4; i++) {
            bag.moveUp(bag.cols);
        }
        assertEquals(0, bag.getSelected());
        assertEquals(0, bag.getItem(0, 0));
        // After setup(1, 4, true), moving up from item 0 selects item 4, the last one left.
        bag.setup(1, 4, true);
        bag.moveUp(1);
        assertEquals(4, bag.getSelected());
    }

    @Test
    public void fragmentsFuseIntoTheHeart() throws Exception {
        FusionBook book = new FusionBook("/good/hecheng.bin");
        book.setup(1, 6, false);
        int recipe = book.selectedRecipe();
        RecipeBook bag = bag(3, new int[] {12, 3});
        // A bag holding 12 and 3 lacks the ingredients, and adding 13 is enough; still, canFuse is
        // false in that capacity-3 bag.
        assertFalse(book.hasIngredients(bag, recipe, 1));
        bag.add(13, 1);
        assertTrue(book.hasIngredients(bag, recipe, 1));
        assertFalse(book.canFuse(bag, recipe, 1));
        bag = bag(100, new int[] {12, 13, 3});
        bag.moveDown(2);
        assertTrue(book.canFuse(bag, recipe, 1));
        // The result is added before consume; afterwards only item 3 and the result remain, and
        // itemAt(1) being 0 shows the result of this recipe is item 0.
        bag.add(book.resultOf(recipe, 1), 1);
        book.consume(bag, recipe, 1);
        assertEquals(2, bag.getCount());
        assertEquals(3, bag.getSelected());
        assertEquals(0, bag.itemAt(1));
        assertFalse(book.hasIngredients(bag, recipe, 1));
    }

    @Test
    public void itemTableHasEveryReachableItem() throws Exception {
        RecipeUtil.load("/good/good.bin");
        assertEquals(0, RecipeUtil.numberField(0, 0));
        assertEquals(1, RecipeUtil.numberField(12, 0));
        assertEquals(2, RecipeUtil.numberField(13, 0));
        // Items 0 to 13 each need a positive field 3, a field 4 within 0..241, and non-empty text
        // fields 1 and 2.
        for (int i = 0; i <= 13; i++) {
            assertTrue(RecipeUtil.numberField(i, 3) > 0);
            assertTrue(RecipeUtil.numberField(i, 4) >= 0 && RecipeUtil.numberField(i, 4) <= 241);
            assertTrue(RecipeUtil.textField(i, 1).length() > 0 && RecipeUtil.textField(i, 2).length() > 0);
        }
    }
}
