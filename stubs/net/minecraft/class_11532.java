// Stand-in for the game's ChunkSectionsToRender: the draw list of visible sections.
package net.minecraft;

import java.util.List;

public class class_11532 {
    private final List<class_846.class_851> sections;

    public class_11532(List<class_846.class_851> sections) {
        this.sections = sections;
    }
}
