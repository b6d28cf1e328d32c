#version 150

// Tone-maps the glow buffer (u_Texture, unit 0) for additive blending: the tinted energy goes
// through 1 - exp(-x), dithered before 8-bit quantisation, with alpha following the brightness.
in vec2 v_UV;

uniform sampler2D u_Texture;
uniform vec4 u_Tint;
uniform float u_Exposure;

out vec4 fragColor;

float rand(vec2 co) {
    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    vec3 energy = texture(u_Texture, v_UV).rgb * u_Tint.rgb * u_Exposure;
    vec3 c = vec3(1.0) - exp(-energy);
    c = floor(c * 255.0 + rand(gl_FragCoord.xy)) / 255.0;
    fragColor = vec4(c, max(c.r, max(c.g, c.b)));
}
