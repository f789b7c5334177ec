// Stand-in for the game's SectionOcclusionGraph.
package net.minecraft;

public class class_8679 {
    /** consumeFrustumUpdate: whether the graph is to be updated for a new frustum. */
    public boolean method_52836() {
        return true;
    }
}
