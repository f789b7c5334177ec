// Stand-in for the game's Camera: the entity it follows and its position.
package net.minecraft;

public class class_4184 {
    private class_1297 entity;
    private class_243 position = new class_243(0, 0, 0);

    /** Moves the camera, as the game does each frame. */
    public void setup(class_1297 entity, class_243 position) {
        this.entity = entity;
        this.position = position;
    }

    public class_1297 method_19331() {
        return entity;
    }

    public class_243 method_71156() {
        return position;
    }
}
