// Stand-in for the game's SectionRenderDispatcher and its RenderSection.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class class_846 {
    /** Runs the queued section compile tasks. */
    public void method_22763() {
    }

    /** A 16x16x16 section of terrain. */
    public static class class_851 {
        private final long node;

        public class_851(long node) {
            this.node = node;
        }

        public long method_62975() {
            return node;
        }

        /** upload: hands each layer's mesh to the GPU. */
        public CompletableFuture<Void> method_72050(Map<class_11515, class_9801> uploads, class_11516 mesh) {
            return CompletableFuture.completedFuture(null);
        }
    }
}
