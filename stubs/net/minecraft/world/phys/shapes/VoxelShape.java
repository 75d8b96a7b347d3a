// Stand-in for the game/Forge class net.minecraft.world.phys.shapes.VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    /**
     * Keeps the boxes as given, so toAabbs returns them unmerged, while the game rebuilds boxes
     * from a voxel grid.
     */
    public VoxelShape(List<AABB> boxes) { // host: the boxes, in block-local coordinates
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> m_83299_() { return boxes; } // toAabbs
    public List<AABB> toAabbs() { return m_83299_(); }
    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty

    public AABB m_83215_() { // bounds
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB box : boxes) out = out.m_82367_(box);
        return out;
    }

    public double m_83297_(Direction.Axis axis) { // max
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = m_83215_();
        return axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_;
    }

    public VoxelShape move(double dx, double dy, double dz) { // host
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(dx, dy, dz)).toList());
    }
}
