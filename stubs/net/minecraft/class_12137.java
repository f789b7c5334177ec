// Stand-in for the game type that renderGroup takes beside the layer group: only the type is needed.
package net.minecraft;

public class class_12137 {
}
