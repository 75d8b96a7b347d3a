// Stand-in for the jujutsurebalanced mod's main class: only its mod id and the network channel its override sync uses.
package com.jujutsurebalanced;

import com.jujutsurebalanced.network.SyncSelfCTOverridePacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod("jujutsurebalanced")
public class JujutsuRebalanced {
    public static final String MODID = "jujutsurebalanced";
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, "main"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);

    public JujutsuRebalanced() {
        CHANNEL.registerMessage(0, SyncSelfCTOverridePacket.class, SyncSelfCTOverridePacket::encode,
                SyncSelfCTOverridePacket::decode, SyncSelfCTOverridePacket::handle);
    }
}
