// Stand-in for the game's BlockEntityRenderState: only the type is needed.
package net.minecraft;

public class class_11954 {
}
