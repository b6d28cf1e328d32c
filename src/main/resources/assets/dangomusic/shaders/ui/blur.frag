#version 150

// One direction of a separable 9-tap Gaussian blur. u_Direction is the step between taps in UV
// units: (spread / width, 0) for the horizontal pass, (0, spread / height) for the vertical one.
in vec2 v_UV;

uniform sampler2D u_Texture;
uniform vec2 u_Direction;

out vec4 fragColor;

const float WEIGHTS[5] = float[](0.2270270, 0.1945946, 0.1216216, 0.0540541, 0.0162162);

void main() {
    vec4 sum = texture(u_Texture, v_UV) * WEIGHTS[0];
    for (int i = 1; i < 5; i++) {
        vec2 step = u_Direction * float(i);
        sum += texture(u_Texture, v_UV + step) * WEIGHTS[i];
        sum += texture(u_Texture, v_UV - step) * WEIGHTS[i];
    }
    fragColor = sum;
}
