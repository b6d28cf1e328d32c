#version 150

// Adds a tent-filtered upsample of the lower level (u_Low, unit 0), scaled by u_Weight, to the
// higher level (u_High, unit 1). u_TexelSize is one texel of u_Low.
in vec2 v_UV;

uniform sampler2D u_Low;
uniform sampler2D u_High;
uniform vec2 u_TexelSize;
uniform float u_Weight;

out vec4 fragColor;

void main() {
    vec2 t = u_TexelSize;
    vec4 s = texture(u_Low, v_UV + vec2(-2.0 * t.x, 0.0));
    s += texture(u_Low, v_UV + vec2(2.0 * t.x, 0.0));
    s += texture(u_Low, v_UV + vec2(0.0, -2.0 * t.y));
    s += texture(u_Low, v_UV + vec2(0.0, 2.0 * t.y));
    s += texture(u_Low, v_UV + vec2(-t.x, t.y)) * 2.0;
    s += texture(u_Low, v_UV + vec2(t.x, t.y)) * 2.0;
    s += texture(u_Low, v_UV + vec2(t.x, -t.y)) * 2.0;
    s += texture(u_Low, v_UV + vec2(-t.x, -t.y)) * 2.0;
    fragColor = texture(u_High, v_UV) + s / 12.0 * u_Weight;
}
