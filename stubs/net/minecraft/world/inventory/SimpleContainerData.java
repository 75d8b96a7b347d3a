// Stand-in for the game/Forge class net.minecraft.world.inventory.SimpleContainerData: only the members this mod calls.
package net.minecraft.world.inventory;

public class SimpleContainerData implements net.minecraft.world.inventory.ContainerData {
    private final int[] ints;

    public SimpleContainerData(int size) {
        this.ints = new int[size];
    }

    public int m_6413_(int index) { return ints[index]; } // get

    public void m_8050_(int index, int value) { ints[index] = value; } // set

    public int m_6499_() { return ints.length; } // getCount
}
