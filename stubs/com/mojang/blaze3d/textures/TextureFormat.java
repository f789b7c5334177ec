// Stand-in for the game's com.mojang.blaze3d.textures.TextureFormat.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8
}
