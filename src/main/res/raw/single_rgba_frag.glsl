precision mediump float;
// The texture holds the composed frame (video with overlays) as rendered.
uniform sampler2D s_sharingRGBA;
varying vec2 v_sharingRGBA;

void main() {
    gl_FragColor = vec4(texture2D(s_sharingRGBA, v_sharingRGBA).rgb, 1.0);
}
