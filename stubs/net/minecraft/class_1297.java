// Stand-in for the game's Entity: a position, and whether it was removed from the level.
package net.minecraft;

public class class_1297 {
    private final double x;
    private final double y;
    private final double z;
    private final boolean removed;

    public class_1297(double x, double y, double z, boolean removed) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.removed = removed;
    }

    public boolean method_31481() {
        return removed;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }
}
