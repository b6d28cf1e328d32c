#version 150

// Full-screen pass: a_Pos is already in clip space (-1..1), a_UV runs 0..1 from the bottom-left.
in vec2 a_Pos;
in vec2 a_UV;

out vec2 v_UV;

void main() {
    v_UV = a_UV;
    gl_Position = vec4(a_Pos, 0.0, 1.0);
}
