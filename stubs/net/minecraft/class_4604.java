// Stand-in for the game's Frustum: the camera's view volume, tested with JOML against a box in world space.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection planes;
    private final double camX;
    private final double camY;
    private final double camZ;

    /** A frustum from the view-projection matrix, placed at the camera's position. */
    public class_4604(Matrix4f viewProjection, double camX, double camY, double camZ) {
        this.planes = new FrustumIntersection(viewProjection);
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean method_23093(class_238 box) {
        return planes.testAab((float) (box.field_1323 - camX), (float) (box.field_1322 - camY),
                (float) (box.field_1321 - camZ), (float) (box.field_1320 - camX),
                (float) (box.field_1325 - camY), (float) (box.field_1324 - camZ));
    }
}
