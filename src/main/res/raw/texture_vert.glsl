// 2D push pins: a textured plane in screen pixels, placed by modelMatrix, ordered by z_index.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 transformationMatrix;
uniform mat4 modelMatrix;
uniform float z_index;
attribute vec4 position;
attribute vec2 a_textureCoordinate;
varying vec2 v_textureCoordinate;

void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * modelMatrix * vec4(position.xy, z_index, 1.0);
    v_textureCoordinate = a_textureCoordinate;
}
