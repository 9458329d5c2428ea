/*
 * Holds the projection matrix, pose matrix and two mirror flags for AR photo metadata, supplied
 * either directly or parsed from a map. The map constructor copies numeric arrays into new
 * 16-float arrays and falls back to an identity matrix when an array is null or has fewer than 16
 * entries. A null map gives two identity matrices and no mirroring. The getters and setters hand
 * out and store the arrays by reference.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.opengl.Matrix;

import java.util.Map;

public class PhotoArMetaData {
    private float[] projectionMatrix;
    private boolean mirrorX;
    private boolean mirrorY;
    private float[] poseMatrix;

    /**
     * Stores the arrays as given, with no copy and no length check. The viewProjMatrix argument
     * becomes the projection matrix.
     */
    public PhotoArMetaData(float[] viewProjMatrix, float[] poseMatrix, boolean mirrorX, boolean mirrorY) {
        projectionMatrix = viewProjMatrix;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.poseMatrix = poseMatrix;
    }

    public PhotoArMetaData( Map<String, Object> data ) {

        if( data != null ) {

            // If the key is absent, projectionMatrix stays null, unlike the null-map case, which
            // sets identity.
            if( data.containsKey( "projection_matrix" ) ) {
                Object[] viewProjMatrix = (Object[]) data.get( "projection_matrix" );

                if( viewProjMatrix == null || viewProjMatrix.length < 16 ) {
                    projectionMatrix = new float[16];
                    Matrix.setIdentityM( projectionMatrix, 0 );
                }
                else {
                    projectionMatrix = new float[16];
                    // Only the first 16 entries are read, so longer arrays are cut short. Each
                    // entry must be a Number.
                    for( int i = 0; i < projectionMatrix.length; ++i ) {
                        projectionMatrix[i] = ((Number) viewProjMatrix[i]).floatValue();
                    }
                }
            }

            // The cast unboxes a Boolean, so a key that is present but holds null throws
            // NullPointerException.
            mirrorX = data.containsKey( "mirror_x" ) ? (boolean) data.get( "mirror_x" ) : false;
            mirrorY = data.containsKey( "mirror_y" ) ? (boolean) data.get( "mirror_y" ) : false;


            // As with the projection matrix, a missing "pose_matrix" key leaves poseMatrix null.
            if( data.containsKey( "pose_matrix" ) ) {
                Object[] inputPose = (Object[]) data.get( "pose_matrix" );

                if( inputPose == null || inputPose.length < 16 ) {
                    poseMatrix = new float[16];
                    Matrix.setIdentityM( poseMatrix, 0 );
                }
                else {
                    poseMatrix = new float[16];
                    for( int i = 0; i < poseMatrix.length; ++i ) {
                        poseMatrix[i] = ((Number) inputPose[i]).floatValue();
                    }
                }
            }

        }
        else {
            projectionMatrix = new float[16];
            poseMatrix = new float[16];
            Matrix.setIdentityM( projectionMatrix, 0 );
            Matrix.setIdentityM( poseMatrix, 0 );
            mirrorX = false;
            mirrorY = false;
        }
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public void setProjectionMatrix( float[] projectionMatrix ) {
        this.projectionMatrix = projectionMatrix;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public void setMirrorX( boolean mirrorX ) {
        this.mirrorX = mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void setMirrorY( boolean mirrorY ) {
        this.mirrorY = mirrorY;
    }

    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public void setPoseMatrix( float[] poseMatrix ) {
        this.poseMatrix = poseMatrix;
    }
}
