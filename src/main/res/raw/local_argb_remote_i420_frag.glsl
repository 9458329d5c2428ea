precision mediump float;
// Task field: the local ARGB frame; helper: the remote I420 video.
uniform sampler2D s_sharingRGBA;
varying vec2 v_sharingRGBA;
uniform sampler2D s_mergingY;
uniform sampler2D s_mergingU;
uniform sampler2D s_mergingV;
varying vec2 v_mergingY;
varying vec2 v_mergingU;
varying vec2 v_mergingV;

// BT.601 video range YUV to RGB.
vec3 yuvToRgb(float y, float u, float v) {
    y = 1.1643 * (y - 0.0625);
    u = u - 0.5;
    v = v - 0.5;
    return clamp(vec3(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u), 0.0, 1.0);
}
// u_Blending 0 keys the helper's dark background out, so bright parts (hands, tools) show
// over the task field; any other value mixes both images evenly.
uniform int u_Blending;
// Valid sub-rects (x0, y0, x1, y1) of the merging and task field textures; outside is black.
uniform vec4 u_MergeSourceTextureRect;
uniform vec4 u_TaskFieldTextureRect;
varying vec2 v_TaskField;

bool inside(vec2 p, vec4 r) {
    return p.x >= min(r.x, r.z) && p.x <= max(r.x, r.z) && p.y >= min(r.y, r.w) && p.y <= max(r.y, r.w);
}

vec3 merge(vec3 taskField, vec3 helper, float helperLuma, vec2 helperCoord) {
    if (!inside(v_TaskField, u_TaskFieldTextureRect)) taskField = vec3(0.0);
    if (!inside(helperCoord, u_MergeSourceTextureRect)) return taskField;
    float alpha = u_Blending == 0 ? smoothstep(0.15, 0.35, helperLuma) : 0.5;
    return mix(taskField, helper, alpha);
}

void main() {
    float helperLuma = texture2D(s_mergingY, v_mergingY).r;
    gl_FragColor = vec4(merge(texture2D(s_sharingRGBA, v_sharingRGBA).rgb, yuvToRgb(texture2D(s_mergingY, v_mergingY).r, texture2D(s_mergingU, v_mergingU).r, texture2D(s_mergingV, v_mergingV).r), helperLuma, v_mergingY), 1.0);
}
