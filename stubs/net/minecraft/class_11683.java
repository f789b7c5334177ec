// Stand-in for the game's ModelFeatureRenderer, for its CrumblingOverlay type.
package net.minecraft;

public class class_11683 {
    /** CrumblingOverlay: only the type is needed. */
    public static class class_11792 {
    }
}
