// Stand-in for the game's GraphicsResourceAllocator: only the type is needed.
package net.minecraft;

public interface class_9922 {
}
