#version 150

// The atlas (unit 0) is single-channel: red holds the glyph coverage.
in vec2 v_UV;

uniform sampler2D u_Font;
uniform vec4 u_Color;
uniform float u_Opacity;

out vec4 fragColor;

void main() {
    float coverage = texture(u_Font, v_UV).r;
    fragColor = vec4(u_Color.rgb, u_Color.a * coverage * u_Opacity);
}
