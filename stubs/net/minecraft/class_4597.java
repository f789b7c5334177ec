// Stand-in for the game's MultiBufferSource: only the type is needed.
package net.minecraft;

public interface class_4597 {
}
