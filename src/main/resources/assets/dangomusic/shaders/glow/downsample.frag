#version 150

// Halves the glow buffer: the centre tap weighs 4 and the four diagonal taps 1 each.
// u_TexelSize is one texel of the source (u_Texture, unit 0).
in vec2 v_UV;

uniform sampler2D u_Texture;
uniform vec2 u_TexelSize;

out vec4 fragColor;

void main() {
    vec4 c = texture(u_Texture, v_UV) * 4.0;
    c += texture(u_Texture, v_UV - u_TexelSize);
    c += texture(u_Texture, v_UV + u_TexelSize);
    c += texture(u_Texture, v_UV + vec2(u_TexelSize.x, -u_TexelSize.y));
    c += texture(u_Texture, v_UV + vec2(-u_TexelSize.x, u_TexelSize.y));
    fragColor = c / 8.0;
}
