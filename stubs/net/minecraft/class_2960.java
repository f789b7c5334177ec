// Stand-in for the game's ResourceLocation: a namespace and a path.
package net.minecraft;

public class class_2960 {
    /** The namespace; the game reads it through getNamespace. */
    public final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    public String method_12832() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
