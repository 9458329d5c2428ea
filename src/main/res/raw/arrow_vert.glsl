// 2D curves and arrows: points in screen pixels, transformationMatrix scales them to the unit
// square that modelViewProjectionMatrix (projection and photo pan/zoom) maps to clip space.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 transformationMatrix;
attribute vec4 position;

void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * position;
}
