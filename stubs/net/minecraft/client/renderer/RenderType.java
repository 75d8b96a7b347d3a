// Stand-in for the game/Forge class net.minecraft.client.renderer.RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

/** Nothing renders: a render type is only its name. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType QUADS = new RenderType("quads");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110504_() { // lines
        return LINES;
    }

    public static RenderType m_269166_() { // position-colour quads
        return QUADS;
    }

    @Override
    public String toString() {
        return name;
    }
}
