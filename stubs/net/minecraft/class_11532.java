// Stand-in for the game's ChunkSectionsToRender: the draw list of visible sections.
package net.minecraft;

public class class_11532 {
    /** renderGroup: draws the sections' meshes of each layer in the group with the layer's pipeline. */
    public void method_72170(class_11531 group, class_12137 state) {
        for (class_11515 layer : group.layers()) {
            layer.method_72020();
        }
    }
}
