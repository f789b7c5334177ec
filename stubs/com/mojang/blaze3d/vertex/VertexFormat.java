// Stand-in for the game's com.mojang.blaze3d.vertex.VertexFormat: named elements laid out one after another.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names, int[] offsets, int vertexSize) {
        this.elements = elements;
        this.names = names;
        this.offsets = offsets;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    /** Byte offset of the element in a vertex, -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int i = elements.indexOf(element);
        return i < 0 ? -1 : offsets[i];
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int size;

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            offsets.add(size);
            size += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            size += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(elements), List.copyOf(names),
                    offsets.stream().mapToInt(Integer::intValue).toArray(), size);
        }
    }

    /** The primitive mode (VertexFormat.Mode). */
    public enum class_5596 {
        /**
         * This stub has a single primitive mode, unlike the game's enum, which also has lines,
         * triangles and other modes.
         */
        field_27382
    }
}
