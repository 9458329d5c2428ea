package com.renvevex.lime.hlsdk.misc;

/**
 * Stateless float math for poses; arrays are filled in place, so callers reuse buffers instead of
 * allocating.
 */
public class PoseUtils {

    /**
     * Convert a quaternion to euler angles.
     * @param euler Angles (in rad) to be modified in place
     * @param quaternion Quaternion values in the order of [X, Y, Z, W]
     */
    public static void convertQuaternionToEulerAngles(float[] euler, float[] quaternion) {
        float x = quaternion[0];
        float y = quaternion[1];
        float z = quaternion[2];
        float w = quaternion[3];
        float sqw = w * w;
        float sqx = x * x;
        float sqy = y * y;
        float sqz = z * z;
        float unit = sqx + sqy + sqz + sqw; // if normalised is one, otherwise is correction factor
        // test is half the sine of the asin angle, scaled by unit. Identity [0,0,0,1]: unit 1,
        // test 0, general branch, all three angles 0.
        float test = x * y + z * w;
        // Within 0.002 of a pole both atan2 arguments of the general branch approach zero, so the
        // whole rotation goes into euler[1] and euler[0] is pinned to 0.
        if (test > 0.499 * unit) { // singularity at north pole
            euler[1] = (float) (2f * Math.atan2(x, w));
            euler[2] = (float) Math.PI / 2;
            euler[0] = 0;
        }
        else if (test < -0.499 * unit) { // singularity at south pole
            euler[1] = (float) (-2f * Math.atan2(x, w));
            euler[2] = (float) (-Math.PI / 2);
            euler[0] = 0;
        }
        else {
            euler[1] = (float) Math.atan2(2 * y * w - 2 * x * z, sqx - sqy - sqz + sqw);
            // Dividing by unit lets non-normalised quaternions work. Here |2 * test / unit| <
            // 0.998, so asin stays inside its domain.
            euler[2] = (float) Math.asin(2 * test / unit);
            euler[0] = (float) Math.atan2(2 * x * w - 2 * y * z, -sqx + sqy - sqz + sqw);
        }
    }

    /**
     * Convert rotation matrix to quaternion.
     * @param quaternion Output array to hold the quaternion values, will be modified in place
     * @param rotationMat Rotation matrix values.
     */
    public static void rotationMatrixToQuaternion(float[] quaternion, float[] rotationMat) {
        float w,x,y,z,invS;
        float qX, qY, qZ, qW;
        double magX, magY, magZ;

        float m00 = rotationMat[0];
        float m01 = rotationMat[1];
        float m02 = rotationMat[2];
        float m10 = rotationMat[4];
        float m11 = rotationMat[5];
        float m12 = rotationMat[6];
        float m20 = rotationMat[8];
        float m21 = rotationMat[9];
        float m22 = rotationMat[10];

        // Need to normalize the matrix to get correct quaternion values
        double mag0 = m00 * m00 + m01 * m01 + m02 * m02;
        // Each row is scaled to unit length on its own, which strips scale but does not
        // re-orthogonalise. Zero rows are left alone to avoid dividing by zero.
        if (mag0 != 1.0f && mag0 != 0.0f) {
            float mag = (float) (1.0 / Math.sqrt(mag0));
            m00 *= mag;
            m01 *= mag;
            m02 *= mag;
        }

        double mag1 = m10 * m10 + m11 * m11 + m12 * m12;
        if (mag1 != 1.0f && mag1 != 0.0f) {
            float mag = (float) (1.0 / Math.sqrt(mag1));
            m10 *= mag;
            m11 *= mag;
            m12 *= mag;
        }

        double mag2 = m20 * m20 + m21 * m21 + m22 * m22;
        if (mag2 != 1.0f && mag2 != 0.0f) {
            float mag = (float) (1.0 / Math.sqrt(mag2));
            m20 *= mag;
            m21 *= mag;
            m22 *= mag;
        }

        // The branch picks the larger square root so invS stays finite. Identity: tr 3, w 2, qW 1,
        // invS 0.25, giving [0,0,0,1].
        float tr = m00 + m11 + m22;
        if (tr >= 0) {
            w = (float) Math.sqrt(tr + 1);
            qW = w * 0.5f;
            invS = 0.5f / w;
            qX = (m12 - m21) * invS;
            qY = (m20 - m02) * invS;
            qZ = (m01 - m10) * invS;
        } else if ((m00 > m11) && (m00 > m22)) {
            x = (float) Math.sqrt(m00 + 1.0f - m11 - m22);
            invS = 0.5f / x;
            magX = (m20 + m02) * invS;
            magY = (m12 - m21) * invS;
            magZ = (m01 + m10) * invS;
            qX = x * 0.5f;
            qY = (float) magZ;
            qZ = (float) magX;
            qW = (float) magY;
        } else if (m11 > m22) {
            y = (float) Math.sqrt(m11 + 1.0f - m00 - m22);
            invS = 0.5f / y;
            magX = (m01 + m10) * invS;
            magY = y * 0.5f;
            magZ = (m12 + m21) * invS;
            qW = (m20 - m02) * invS;
            qX = (float) magX;
            qY = (float) magY;
            qZ = (float) magZ;
        } else {
            z = (float) Math.sqrt(m22 + 1.0f - m00 - m11);
            invS = 0.5f / z;
            qZ = z * 0.5f;
            qX = (m20 + m02) * invS;
            qY = (m12 + m21) * invS;
            qW = (m01 - m10) * invS;
        }

        // Output order is [X, Y, Z, W], matching the input of convertQuaternionToEulerAngles.
        quaternion[0] = qX;
        quaternion[1] = qY;
        quaternion[2] = qZ;
        quaternion[3] = qW;
    }
}
