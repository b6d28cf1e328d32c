#version 150

in vec2 v_UV;

uniform sampler2D u_Texture;
uniform float u_Opacity;

out vec4 fragColor;

void main() {
    fragColor = texture(u_Texture, v_UV) * vec4(1.0, 1.0, 1.0, u_Opacity);
}
