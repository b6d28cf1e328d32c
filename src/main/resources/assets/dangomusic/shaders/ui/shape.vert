#version 150

// a_Pos is in layout units. u_Transform maps it to window pixels (y down) and u_ScreenSize (the
// window size in pixels) maps those to clip space. a_UV is not used by shapes.
in vec2 a_Pos;
in vec2 a_UV;

uniform mat4 u_Transform;
uniform vec2 u_ScreenSize;

// The untransformed layout position, for the distance field in the fragment shader.
out vec2 v_Pos;

void main() {
    vec4 p = u_Transform * vec4(a_Pos, 0.0, 1.0);
    v_Pos = a_Pos;
    gl_Position = vec4(p.x / u_ScreenSize.x * 2.0 - 1.0, 1.0 - p.y / u_ScreenSize.y * 2.0, 0.0, 1.0);
}
