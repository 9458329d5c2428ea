precision mediump float;
uniform sampler2D s_sharingY;
uniform sampler2D s_sharingU;
uniform sampler2D s_sharingV;
varying vec2 v_sharingY;
varying vec2 v_sharingU;
varying vec2 v_sharingV;

// BT.601 video range YUV to RGB.
vec3 yuvToRgb(float y, float u, float v) {
    y = 1.1643 * (y - 0.0625);
    u = u - 0.5;
    v = v - 0.5;
    return clamp(vec3(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u), 0.0, 1.0);
}

void main() {
    gl_FragColor = vec4(yuvToRgb(texture2D(s_sharingY, v_sharingY).r, texture2D(s_sharingU, v_sharingU).r, texture2D(s_sharingV, v_sharingV).r), 1.0);
}
