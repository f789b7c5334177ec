// Stand-in for the game's GameRenderer: owns the main camera.
package net.minecraft;

public class class_757 {
    private final class_4184 mainCamera = new class_4184();

    public class_4184 method_19418() {
        return mainCamera;
    }
}
