#version 150

// A rounded rectangle with an inner border and a soft drop shadow, all in layout units.
// u_Bounds is (x, y, width, height) with y down. The shadow is the same rectangle moved by
// u_ShadowOffset, whose y is up (so (0, -10) drops it 10 units below the panel), and faded out
// over u_ShadowSize; like a CSS box-shadow it is only drawn outside the shape.
in vec2 v_Pos;

uniform vec4 u_Bounds;
uniform float u_Radius;
uniform vec4 u_FillColor;
uniform float u_BorderWidth;
uniform vec4 u_BorderColor;
uniform vec4 u_ShadowColor;
uniform float u_ShadowSize;
uniform vec2 u_ShadowOffset;
uniform float u_Opacity;

out vec4 fragColor;

// Signed distance to a rounded rectangle: negative inside, zero on the edge.
float roundedBox(vec2 p, vec2 center, vec2 halfSize, float radius) {
    float r = clamp(radius, 0.0, min(halfSize.x, halfSize.y));
    vec2 q = abs(p - center) - halfSize + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 halfSize = u_Bounds.zw * 0.5;
    vec2 center = u_Bounds.xy + halfSize;

    float d = roundedBox(v_Pos, center, halfSize, u_Radius);
    // One window pixel in layout units, for anti-aliased edges under any scale.
    float aa = max(fwidth(d), 1e-4);
    float inside = clamp(0.5 - d / aa, 0.0, 1.0);

    // Colours are combined premultiplied: the border is painted over the fill.
    vec4 fill = vec4(u_FillColor.rgb * u_FillColor.a, u_FillColor.a);
    vec4 border = vec4(u_BorderColor.rgb * u_BorderColor.a, u_BorderColor.a);
    float inBorder = u_BorderWidth > 0.0 ? clamp(0.5 + (d + u_BorderWidth) / aa, 0.0, 1.0) : 0.0;
    vec4 body = (border * inBorder + fill * (1.0 - border.a * inBorder)) * inside;

    float ds = roundedBox(v_Pos, center + vec2(u_ShadowOffset.x, -u_ShadowOffset.y), halfSize, u_Radius);
    float spread = max(u_ShadowSize, aa);
    float shadowA = u_ShadowColor.a * (1.0 - smoothstep(-spread, spread, ds)) * (1.0 - inside);
    vec4 shadow = vec4(u_ShadowColor.rgb * shadowA, shadowA);

    vec4 c = body + shadow * (1.0 - body.a);
    // Back to straight alpha for the SRC_ALPHA, ONE_MINUS_SRC_ALPHA blend.
    fragColor = vec4(c.rgb / max(c.a, 1e-5), c.a * u_Opacity);
}
