// AR curves and arrows: world-space vertices; u_TransformationMatrix adjusts the projected
// image to the video rect.
uniform mat4 u_ModelMatrix;
uniform mat4 u_ViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform mat4 u_TransformationMatrix;
attribute vec4 a_Position;

void main() {
    gl_Position = u_TransformationMatrix * u_ProjectionMatrix * u_ViewMatrix * u_ModelMatrix * a_Position;
}
