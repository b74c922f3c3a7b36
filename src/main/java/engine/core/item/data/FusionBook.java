package engine.core.item.data;

import java.io.IOException;

import engine.map.DataReader;

/**
 * The fusion recipes.
 *
 * Format of /good/hecheng.bin (plain UTF-8 text, read with DataReader.readLines, so blank lines
 * and lines starting with '#' are skipped): one recipe a line, line n is recipe n. Item ids
 * (RecipeUtil) separated by spaces: the result first, then the ingredients, one id for each piece
 * needed (an id written twice is needed twice):
 *
 *   0 12 13      the fragments 12 and 13 fuse into the heart 0
 *
 * The argument n of the checks is how many fusions are made at once: n of each ingredient piece.
 * Fusing is canFuse and hasIngredients, then the caller adds the result to the bag, then consume.
 */
public class FusionBook {

    /** Each recipe: result, then ingredients. */
    private int[][] recipes;
    private int selected;

    /** Reads the recipes from path (see the format above). */
    public FusionBook(String path) throws IOException {
        String[] lines = DataReader.readLines(path);
        recipes = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            recipes[i] = DataReader.ints(lines[i]);
        }
    }

    /**
     * A cursor over the recipes, as RecipeBook.setup: a grid of cols x rows, wrap or not. The game
     * shows no recipe list and never moves it, so it stays on recipe 0.
     */
    public void setup(int cols, int rows, boolean wrap) {
        selected = 0;
    }

    /** The recipe under the cursor. */
    public int selectedRecipe() {
        return selected;
    }

    /** True when the bag holds every ingredient of the recipe n times. */
    public boolean hasIngredients(RecipeBook bag, int recipe, int n) {
        int[] r = recipes[recipe];
        for (int i = 1; i < r.length; i++) {
            int pieces = 0;
            for (int j = 1; j < r.length; j++) {
                if (r[j] == r[i]) {
                    pieces++;
                }
            }
            if (bag.countOf(r[i]) < pieces * n) {
                return false;
            }
        }
        return true;
    }

    /** True when the bag has room for the result (its stack is there or a new one fits). */
    public boolean canFuse(RecipeBook bag, int recipe, int n) {
        return bag.hasRoomFor(recipes[recipe][0]);
    }

    /** The item id the recipe makes (the same for any n). */
    public int resultOf(int recipe, int n) {
        return recipes[recipe][0];
    }

    /** Takes n of each ingredient piece from the bag, whichever stack is selected. */
    public void consume(RecipeBook bag, int recipe, int n) {
        int[] r = recipes[recipe];
        for (int i = 1; i < r.length; i++) {
            bag.removeItem(r[i], n);
        }
    }

    /** Drops the recipes. */
    public void release() {
        recipes = new int[0][];
        selected = 0;
    }
}
