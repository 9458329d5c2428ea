// Plane vertices in screen pixels; modelViewProjectionMatrix maps them to clip space.
uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 u_sharingTextureMatrix;
attribute vec2 a_sharingRGBACoordinate;
varying vec2 v_sharingRGBA;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_sharingRGBA = (u_sharingTextureMatrix * vec4(a_sharingRGBACoordinate, 0.0, 1.0)).xy;
}
