#version 150

// a_Pos in layout units (u_Transform maps them to window pixels, y down); a_UV (0, 0) is the
// top-left of the image, whose row 0 is its top.
in vec2 a_Pos;
in vec2 a_UV;

uniform mat4 u_Transform;
uniform vec2 u_ScreenSize;

out vec2 v_UV;

void main() {
    vec4 p = u_Transform * vec4(a_Pos, 0.0, 1.0);
    v_UV = a_UV;
    gl_Position = vec4(p.x / u_ScreenSize.x * 2.0 - 1.0, 1.0 - p.y / u_ScreenSize.y * 2.0, 0.0, 1.0);
}
