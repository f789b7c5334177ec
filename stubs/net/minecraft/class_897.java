// Stand-in for the game's EntityRenderer.
package net.minecraft;

public class class_897 {
    /** shouldRender: whether the entity's culling box is in the frustum. */
    public boolean method_3933(class_1297 entity, class_4604 frustum, double camX, double camY, double camZ) {
        double x = entity.method_23317();
        double y = entity.method_23318();
        double z = entity.method_23321();
        return frustum.method_23093(new class_238(x - 0.5, y - 0.5, z - 0.5, x + 0.5, y + 2.3, z + 0.5));
    }
}
