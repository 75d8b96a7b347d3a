// Stand-in for the game interface net.minecraft.network.syncher.EntityDataSerializer: the kind of one synced data value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
