import engine.core.PlayerState;

/**
 * The hero's attack and skill effects: five layers, one for the plain attack (0) and one for each
 * ring skill (1 to 4). A layer is one reserved slot: addItem(layer, ...) puts the layer's effect in
 * that slot, replacing the one before. Layers are on from init; switchLayersOff switches them off.
 */
public class ItemLayer extends PlayerState {

    GameContext context;
    boolean[] layers = new boolean[5];

    public ItemLayer(boolean visible, GameContext context) {
        super(visible);
        this.context = context;
    }

    public void init(int n, byte reserved) {
        super.init(n, reserved);
        for (int i = 0; i < layers.length; i++) {
            layers[i] = true;
        }
    }

    public boolean isLayerOn(int layer) {
        return layers[layer];
    }

    public void setLayerOn(int layer, boolean on) {
        layers[layer] = on;
    }

    public int addItem(int layer, int x, int y, short type, byte variant, byte mode, boolean flip, String name,
            byte sub, byte dir, byte state, short id) {
        return spawn(layer, x, y, type, variant, mode, flip, name, sub, dir, state, id);
    }

    public void switchLayersOff() {
        for (int i = 0; i < layers.length; i++) {
            layers[i] = false;
        }
    }
}
