// Stand-in for the game's MeshData: a built mesh's vertex memory.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_9801 {
    private final ByteBuffer vertices;

    public class_9801(ByteBuffer vertices) {
        this.vertices = vertices;
    }

    /** vertexBuffer: a view on the mesh's memory, which the upload reads. */
    public ByteBuffer method_60818() {
        return vertices.duplicate();
    }
}
