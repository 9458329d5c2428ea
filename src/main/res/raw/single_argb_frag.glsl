precision mediump float;
// The texture holds the local ARGB frame as uploaded (GL_RGBA byte order).
uniform sampler2D s_sharingRGBA;
varying vec2 v_sharingRGBA;

void main() {
    gl_FragColor = vec4(texture2D(s_sharingRGBA, v_sharingRGBA).rgb, 1.0);
}
