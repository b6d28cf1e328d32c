#version 150

// A glass panel over the blurred copies of the window. u_Soft (unit 0) and u_Frost (unit 1) are
// whole-window copies with a bottom-left origin, so a pixel reads them at gl_FragCoord.xy /
// u_ScreenSize. The panel is the rounded rectangle u_Bounds (x, y, width, height, layout units,
// y down) with corner u_Radius. Within u_Bevel units of the edge the glass curves down, bending
// the backdrop inward by up to u_Refraction times the rim width, splitting colours by
// u_Dispersion and catching a highlight of strength u_Highlight.
in vec2 v_Pos;

uniform vec4 u_Bounds;
uniform float u_Radius;
uniform sampler2D u_Soft;
uniform sampler2D u_Frost;
uniform float u_FrostMix;
uniform vec4 u_Tint;
uniform float u_MaxLuma;
uniform float u_Saturation;
uniform float u_Refraction;
uniform float u_Bevel;
uniform float u_Dispersion;
uniform float u_Highlight;
uniform float u_Opacity;
uniform vec2 u_ScreenSize;

out vec4 fragColor;

const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);
// The light comes from the top-left (window pixels, y up).
const vec2 LIGHT = vec2(-0.70710678, 0.70710678);

// Signed distance to a rounded rectangle: negative inside, zero on the edge.
float roundedBox(vec2 p, vec2 center, vec2 halfSize, float radius) {
    float r = clamp(radius, 0.0, min(halfSize.x, halfSize.y));
    vec2 q = abs(p - center) - halfSize + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

vec3 backdrop(vec2 uv) {
    return mix(texture(u_Soft, uv).rgb, texture(u_Frost, uv).rgb, u_FrostMix);
}

void main() {
    vec2 halfSize = u_Bounds.zw * 0.5;
    float d = roundedBox(v_Pos, u_Bounds.xy + halfSize, halfSize, u_Radius);

    // The distance's change per window pixel: its direction is the outward normal in window
    // pixels (y up, as gl_FragCoord), its length is layout units per pixel.
    vec2 grad = vec2(dFdx(d), dFdy(d));
    float unitsPerPixel = max(length(grad), 1e-4);
    vec2 normal = grad / unitsPerPixel;
    float inside = clamp(0.5 - d / unitsPerPixel, 0.0, 1.0);

    // 1 on the edge, 0 where the rim meets the flat middle; the rim is at least two pixels wide.
    float rim = max(u_Bevel, 2.0 * unitsPerPixel);
    float edge = clamp(1.0 + d / rim, 0.0, 1.0);
    // A round profile: the surface tilts slowly at first and steeply at the very edge.
    float bend = 1.0 - sqrt(1.0 - edge * edge);

    // Refraction pulls the backdrop from further inside, magnifying the rim.
    vec2 shift = -normal * bend * u_Refraction * (rim / unitsPerPixel);
    vec2 uv = (gl_FragCoord.xy + shift) / u_ScreenSize;
    vec2 split = shift * u_Dispersion * 0.5 / u_ScreenSize;
    vec3 c = vec3(
        backdrop(uv + split).r,
        backdrop(uv).g,
        backdrop(uv - split).b
    );

    float luma = dot(c, LUMA);
    c = mix(vec3(luma), c, u_Saturation);
    luma = dot(c, LUMA);
    if (luma > u_MaxLuma) c *= u_MaxLuma / luma;

    c = mix(c, u_Tint.rgb, u_Tint.a);

    // A thin glint on the rim, strongest where it faces the light and weaker on the far side.
    float glint = edge * edge * edge * (0.35 + 0.65 * abs(dot(normal, LIGHT)));
    c += vec3(u_Highlight * glint);

    fragColor = vec4(clamp(c, 0.0, 1.0), inside * u_Opacity);
}
