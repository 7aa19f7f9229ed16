/*
 * Holds one audio codec type code together with an enabled flag. AudioCodecContainer fills it
 * through the two-argument constructor, and callers read it back through the two getters. No
 * setters exist, so the values stay fixed once constructed. The no-argument constructor leaves the
 * type at 0, which equals eAudioCodecTypeNone, and enabled at false.
 */
package com.ixsarix.uniphone.wrappers;

public class AudioCodecTypeAndEnablePair
{
    /**
     * Each non-zero type code is a distinct power of two, for example PCMU 8 = 1<<3 and PCMA 16 =
     * 1<<4, so no two codecs share a bit.
     */
    public static final int eAudioCodecTypePCMU8000 = 8;
    public static final int eAudioCodecTypePCMA8000 = 16;
    public static final int eAudioCodecTypeEG711U8000 = 2;
    public static final int eAudioCodecTypeEG711A8000 = 4;
    public static final int eAudioCodecTypeILBC8000 = 32;
    public static final int eAudioCodecTypeSpeex8000 = 1024;
    public static final int eAudioCodecTypeSpeex16000 = 2048;
    public static final int eAudioCodecTypeSpeex32000 = 4096;
    public static final int eAudioCodecTypeG7228000 = 256;
    public static final int eAudioCodecTypeG7298000 = 128;
    public static final int eAudioCodecTypeIPCMWB16000 = 1;
    public static final int eAudioCodecTypeISACLC16000 = 64;
    public static final int eAudioCodecTypeGsm8000 = 512;
    public static final int eAudioCodecTypeNone = 0;
    public static final int eAudioCodecTypeUnknown = 268435456;


    private int m_nAudioCodec;
    private boolean m_bEnabled;


    // Constructors
    public AudioCodecTypeAndEnablePair()
    {
    }

    public AudioCodecTypeAndEnablePair(int naAudioCodec, boolean baEnabled)
    {
        m_nAudioCodec = naAudioCodec;
        m_bEnabled    = baEnabled;
    }


    // Public methods
    public int getAudioCodec()
    {
        return m_nAudioCodec;
    }

    public boolean isEnabled()
    {
        return m_bEnabled;
    }



}
