// Stand-in for the game's ParticleEngine: makes particles, with no simulation or drawing.
package net.minecraft;

public class class_702 {
    /** createParticle: the new particle, or null. */
    public class_703 method_3056(class_2394 options, double x, double y, double z, double vx, double vy, double vz) {
        return new class_703();
    }

    /** extract: hands the particles to the render state. */
    public void method_74283(class_11943 state, class_4604 frustum, class_4184 camera, float partialTick) {
    }

    /** tick. */
    public void method_3057() {
    }
}
