// Stand-in for the game's ParticlesRenderState: only the type is needed.
package net.minecraft;

public class class_11943 {
}
