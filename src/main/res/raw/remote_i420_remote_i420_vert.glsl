// Plane vertices in screen pixels; modelViewProjectionMatrix maps them to clip space.
uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;
uniform mat4 u_sharingTextureYMatrix;
uniform mat4 u_sharingTextureUMatrix;
uniform mat4 u_sharingTextureVMatrix;
attribute vec2 a_sharingYCoordinate;
attribute vec2 a_sharingUCoordinate;
attribute vec2 a_sharingVCoordinate;
varying vec2 v_sharingY;
varying vec2 v_sharingU;
varying vec2 v_sharingV;
uniform mat4 u_mergingTextureYMatrix;
uniform mat4 u_mergingTextureUMatrix;
uniform mat4 u_mergingTextureVMatrix;
attribute vec2 a_mergingYCoordinate;
attribute vec2 a_mergingUCoordinate;
attribute vec2 a_mergingVCoordinate;
varying vec2 v_mergingY;
varying vec2 v_mergingU;
varying vec2 v_mergingV;
// Task field (the sharing source) coordinates, for the rect test in the fragment shader.
uniform mat4 u_TaskFieldMatrix;
attribute vec2 a_TaskFieldCoordinate;
varying vec2 v_TaskField;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_sharingY = (u_sharingTextureYMatrix * vec4(a_sharingYCoordinate, 0.0, 1.0)).xy;
    v_sharingU = (u_sharingTextureUMatrix * vec4(a_sharingUCoordinate, 0.0, 1.0)).xy;
    v_sharingV = (u_sharingTextureVMatrix * vec4(a_sharingVCoordinate, 0.0, 1.0)).xy;
    v_mergingY = (u_mergingTextureYMatrix * vec4(a_mergingYCoordinate, 0.0, 1.0)).xy;
    v_mergingU = (u_mergingTextureUMatrix * vec4(a_mergingUCoordinate, 0.0, 1.0)).xy;
    v_mergingV = (u_mergingTextureVMatrix * vec4(a_mergingVCoordinate, 0.0, 1.0)).xy;
    v_TaskField = (u_TaskFieldMatrix * vec4(a_TaskFieldCoordinate, 0.0, 1.0)).xy;
}
