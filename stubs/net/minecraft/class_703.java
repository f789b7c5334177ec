// Stand-in for the game's Particle: only the type is needed.
package net.minecraft;

public class class_703 {
}
