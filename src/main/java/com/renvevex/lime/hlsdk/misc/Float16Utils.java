/*
 * Converts between 32-bit floats and IEEE 754 half-precision bit patterns held in a short. Each
 * value is split into sign, exponent and significand fields, the exponent is rebiased and the
 * significand widened or narrowed. Zeros, subnormals, infinities and NaNs each take their own
 * branch.
 */
package com.renvevex.lime.hlsdk.misc;

public class Float16Utils {
    private static final int FP32_SIGN_SHIFT = 31;
    private static final int FP32_EXPONENT_SHIFT = 23;
    private static final int FP32_EXPONENT_MASK = 0xff;
    private static final int FP32_SIGNIFICAND_MASK = 0x7fffff;
    private static final int FP32_EXPONENT_BIAS = 127;
    private static final int FP32_QNAN_MASK = 0x400000;
    /**
     * Bit pattern of 0.5f: exponent field 126 and an empty significand.
     */
    private static final int FP32_DENORMAL_MAGIC = 126 << 23;
    private static final float FP32_DENORMAL_FLOAT = Float.intBitsToFloat(FP32_DENORMAL_MAGIC);

    private static final int FP16_SIGN_SHIFT = 15;
    private static final int FP16_EXPONENT_SHIFT = 10;
    private static final int FP16_EXPONENT_MASK = 0x1f;
    private static final int FP16_SIGNIFICAND_MASK = 0x3ff;
    private static final int FP16_EXPONENT_BIAS = 15;
    private static final int FP16_COMBINED = 0x7fff;
    private static final int FP16_EXPONENT_MAX = 0x7c00;
    private static final int FP16_SIGN_MASK = 0x8000;

    public static float toFloat(short hbits)
    {
        int mant = hbits & FP16_SIGNIFICAND_MASK;
        int exp  = (hbits & FP16_COMBINED) >>> FP16_EXPONENT_SHIFT
                & FP16_EXPONENT_MASK;
        int sign = (hbits & FP16_SIGN_MASK) << (FP32_SIGN_SHIFT - FP16_SIGN_SHIFT);

        if(exp == 0) // 0 or Subnormal
        {
            if(mant != 0)
            {
                // Adding the half significand to 0.5f and subtracting 0.5f leaves mant times
                // 2^-24; for example, mant 1 gives 2^-24. A zero significand skips this and keeps
                // its signed zero.
                float res = Float.intBitsToFloat(FP32_DENORMAL_MAGIC + mant) - FP32_DENORMAL_FLOAT;
                return sign != 0 ? -res : res;
            }
        }
        else if(exp == FP16_EXPONENT_MASK) // Inf or NaN
        {
            exp = FP32_EXPONENT_MASK;
            // quiet NaN bit, placed before the significand is widened
            if(mant != 0) mant |= FP32_QNAN_MASK >> (FP32_EXPONENT_SHIFT - FP16_EXPONENT_SHIFT);
        }
        else // Normalized
        {
            // Rebias by 112; for example, 0x3C00 has exp 15, which becomes 127 and gives 1.0f.
            exp += FP32_EXPONENT_BIAS - FP16_EXPONENT_BIAS;
        }

        return Float.intBitsToFloat(mant << (FP32_EXPONENT_SHIFT - FP16_EXPONENT_SHIFT)
                | exp << FP32_EXPONENT_SHIFT | sign);
    }

    public static short toHalf(float fval)
    {
        int fbits = Float.floatToRawIntBits(fval);
        int sign = fbits >>> FP32_SIGN_SHIFT;
        int exp = fbits >>> FP32_EXPONENT_SHIFT & FP32_EXPONENT_MASK;
        int mant = fbits & FP32_SIGNIFICAND_MASK;
        int outExp = FP16_EXPONENT_MASK;
        int outMant = 0;

        if(exp == FP32_EXPONENT_MASK) // Inf or NaN
        {
            // A NaN keeps only the quiet bit and drops its payload; infinity leaves outMant at 0.
            if(mant != 0) outMant = 0x200;
        }
        else
        {
            exp -= FP32_EXPONENT_BIAS - FP16_EXPONENT_BIAS;
            if(exp >= FP16_EXPONENT_MASK) // Overflow becomes infinity
            {
                outExp = FP16_EXPONENT_MASK;
            }
            else if(exp <= 0) // Subnormal or zero
            {
                outExp = 0;
                // Below -10 the result stays signed zero, since the implicit bit is shifted below
                // the rounding bit.
                if(exp >= -10)
                {
                    int shifted = (0x800000 | mant) >> (1 - exp);
                    // round half up
                    if((shifted & 0x1000) != 0) shifted += 0x2000;
                    outMant = shifted >> 13;
                }
            }
            else // Normalized
            {
                outMant = mant >> 13;
                if((fbits & 0x1000) != 0)
                {
                    // round half up, carrying into the exponent if needed
                    return (short) ((exp << FP16_EXPONENT_SHIFT | outMant) + 1 | sign << FP16_SIGN_SHIFT);
                }
                outExp = exp;
            }
        }

        return (short) (sign << FP16_SIGN_SHIFT | outExp << FP16_EXPONENT_SHIFT | outMant);
    }
}
