/*
 * Records what rendering code sends to OpenGL ES 1.0 without a GL context. The GL10 in gl is a
 * dynamic proxy, so every call lands in invoke. glVertexPointer and glCullFace only update the
 * remembered buffer and face. Each later glDrawArrays copies its vertices out of that buffer into
 * a Draw appended to draws, so a draw must follow the vertex pointer it reads. All other calls do
 * nothing.
 */
package com.pellavan.mosaic.preview;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL10 that draws nothing and records each glDrawArrays call: its mode, the face culled at the
 * time and the (x, y, z) vertices it reads from the last glVertexPointer.
 */
class RecordingGl implements InvocationHandler {

    static class Draw {
        int mode;
        int culled;
        float[][] vertices;
    }

    final List<Draw> draws = new ArrayList<Draw>();
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, this);

    private FloatBuffer mVertices;
    private int mCulled;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("glVertexPointer")) {
            mVertices = (FloatBuffer) args[3];
        } else if (method.getName().equals("glCullFace")) {
            mCulled = (Integer) args[0];
        } else if (method.getName().equals("glDrawArrays")) {
            Draw draw = new Draw();
            draw.mode = (Integer) args[0];
            draw.culled = mCulled;
            int first = (Integer) args[1];
            draw.vertices = new float[(Integer) args[2]][3];
            for (int i = 0; i < draw.vertices.length; i++) {
                for (int c = 0; c < 3; c++) {
                    // Reads tightly packed three-float vertices by absolute index: with first 2,
                    // vertex 1 reads floats 9 to 11.
                    draw.vertices[i][c] = mVertices.get((first + i) * 3 + c);
                }
            }
            draws.add(draw);
        }
        // A proxy method with a primitive return type cannot return null, so int methods get 0 and
        // all others get null.
        return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
    }
}
