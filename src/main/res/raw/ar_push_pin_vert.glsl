// AR push pin model, lit in world space (Phong).
uniform mat4 u_ModelMatrix;
uniform mat4 u_NormalMatrix;
uniform mat4 u_ViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform mat4 u_TransformationMatrix;
attribute vec4 a_Position;
attribute vec3 a_Normal;
varying vec3 v_WorldPosition;
varying vec3 v_Normal;

void main() {
    vec4 world = u_ModelMatrix * a_Position;
    v_WorldPosition = world.xyz;
    v_Normal = normalize((u_NormalMatrix * vec4(a_Normal, 0.0)).xyz);
    gl_Position = u_TransformationMatrix * u_ProjectionMatrix * u_ViewMatrix * world;
}
