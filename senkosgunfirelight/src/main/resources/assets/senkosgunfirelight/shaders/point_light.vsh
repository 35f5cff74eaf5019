#version 150

// Full-screen triangle from gl_VertexID (no vertex attributes): (0,0), (2,0), (0,2) in screen units.
out vec2 texCoord;

void main() {
    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    texCoord = corner;
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
}
