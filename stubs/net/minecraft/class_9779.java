// Stand-in for the game's DeltaTracker: only the type is needed.
package net.minecraft;

public interface class_9779 {
}
