#version 150

// Evmetix packed terrain: reads FastVertexFormat's 16-byte vertex and undoes its quantisation.

const float POS_SCALE = 2048.0;
const float UV_SCALE = 4096.0;

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 FR_Position;
in vec2 FR_UV0;
in vec4 FR_Color;
in vec2 FR_Light;

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 lightCoord;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(FR_Position / POS_SCALE + ModelOffset, 1.0);
    vertexColor = FR_Color / 255.0;
    texCoord0 = FR_UV0 / UV_SCALE;
    // Block and sky light bytes as lightmap coordinates, kept inside the 16x16 lightmap's texel centres.
    lightCoord = clamp(FR_Light / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0));
}
