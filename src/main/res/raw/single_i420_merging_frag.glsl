precision mediump float;
uniform sampler2D s_mergingY;
uniform sampler2D s_mergingU;
uniform sampler2D s_mergingV;
varying vec2 v_mergingY;
varying vec2 v_mergingU;
varying vec2 v_mergingV;
// The helper's video alone: only its valid sub-rect shows.
uniform vec4 u_MergeSourceTextureRect;

// BT.601 video range YUV to RGB.
vec3 yuvToRgb(float y, float u, float v) {
    y = 1.1643 * (y - 0.0625);
    u = u - 0.5;
    v = v - 0.5;
    return clamp(vec3(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u), 0.0, 1.0);
}

void main() {
    vec4 r = u_MergeSourceTextureRect;
    bool inside = v_mergingY.x >= min(r.x, r.z) && v_mergingY.x <= max(r.x, r.z)
        && v_mergingY.y >= min(r.y, r.w) && v_mergingY.y <= max(r.y, r.w);
    gl_FragColor = inside ? vec4(yuvToRgb(texture2D(s_mergingY, v_mergingY).r, texture2D(s_mergingU, v_mergingU).r, texture2D(s_mergingV, v_mergingV).r), 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
