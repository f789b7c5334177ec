// Stand-in for the game's ParticleOptions: only the type is needed.
package net.minecraft;

public interface class_2394 {
}
