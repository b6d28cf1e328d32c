#version 150

// Copies the source texture (unit 0) into the bound target; with linear filtering a smaller
// target gets a box-filtered downsample.
in vec2 v_UV;

uniform sampler2D u_Texture;

out vec4 fragColor;

void main() {
    fragColor = texture(u_Texture, v_UV);
}
