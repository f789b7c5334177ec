// Stand-in for the game's WeatherEffectRenderer, with no drawing.
package net.minecraft;

public class class_9976 {
    /** render: submits rain and snow. */
    public void method_62320(class_4597 bufferSource, class_243 cameraPosition, class_12077 weather) {
    }
}
