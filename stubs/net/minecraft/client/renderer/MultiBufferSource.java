// Stand-in for the game/Forge class net.minecraft.client.renderer.MultiBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type); // getBuffer

    /** Nothing renders: vertices are counted and dropped. */
    public static class BufferSource implements MultiBufferSource {
        private int vertices;

        @Override
        public VertexConsumer m_6299_(RenderType type) { // getBuffer
            return new VertexConsumer() {
                @Override
                public VertexConsumer m_5483_(double x, double y, double z) {
                    return this;
                }

                @Override
                public VertexConsumer m_6122_(int r, int g, int b, int a) {
                    return this;
                }

                @Override
                public void m_5752_() {
                    vertices++;
                }
            };
        }

        public void m_109911_() { // endBatch
            vertices = 0;
        }
    }
}
