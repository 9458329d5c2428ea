// Knowledge images placed on the video: the plane is posed by modelMatrix in annotation space,
// annotationMatrix and scaleMatrix bring it to the unit square of modelViewProjectionMatrix.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 scaleMatrix;
uniform mat4 annotationMatrix;
uniform mat4 modelMatrix;
uniform float z_index;
attribute vec4 position;
attribute vec2 a_textureCoordinate;
varying vec2 v_textureCoordinate;

void main() {
    gl_Position = modelViewProjectionMatrix * scaleMatrix * annotationMatrix * modelMatrix * vec4(position.xy, z_index, 1.0);
    v_textureCoordinate = a_textureCoordinate;
}
