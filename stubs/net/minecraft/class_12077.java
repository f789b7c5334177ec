// Stand-in for the game's WeatherRenderState: only the type is needed.
package net.minecraft;

public class class_12077 {
}
