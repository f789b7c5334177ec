// Stand-in for the game's ChunkSectionLayerGroup: the chunk layers drawn together.
package net.minecraft;

import java.util.List;

public class class_11531 {
    private final List<class_11515> layers;

    public class_11531(class_11515... layers) {
        this.layers = List.of(layers);
    }

    public List<class_11515> layers() {
        return layers;
    }
}
