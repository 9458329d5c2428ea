precision mediump float;
uniform vec3 u_ObjectColor;
uniform vec3 u_LightPos;
uniform vec3 u_ViewPos;
uniform vec3 u_AmbientColor;
uniform vec3 u_SpecularColor;
uniform float u_AmbientCoefficient;
uniform float u_DiffuseCoefficient;
uniform float u_SpecularCoefficient;
uniform float u_Shininess;
varying vec3 v_WorldPosition;
varying vec3 v_Normal;

void main() {
    vec3 normal = normalize(v_Normal);
    vec3 toLight = normalize(u_LightPos - v_WorldPosition);
    vec3 toViewer = normalize(u_ViewPos - v_WorldPosition);
    vec3 ambient = u_AmbientCoefficient * u_AmbientColor;
    vec3 diffuse = u_DiffuseCoefficient * max(dot(normal, toLight), 0.0) * vec3(1.0);
    float shine = pow(max(dot(toViewer, reflect(-toLight, normal)), 0.0), u_Shininess);
    vec3 specular = u_SpecularCoefficient * shine * u_SpecularColor;
    gl_FragColor = vec4((ambient + diffuse) * u_ObjectColor + specular, 1.0);
}
