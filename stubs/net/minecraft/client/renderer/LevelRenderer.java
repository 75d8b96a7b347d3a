// Stand-in for the game/Forge class net.minecraft.client.renderer.LevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class LevelRenderer {
    public static void m_109608_(PoseStack pose, VertexConsumer buffer, double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, float r, float g, float b, float a) { // renderLineBox: nothing renders
    }
}
