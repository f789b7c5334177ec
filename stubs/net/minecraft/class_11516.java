// Stand-in for the game's CompiledSectionMesh: only the type is needed.
package net.minecraft;

public class class_11516 {
}
