/*
 * Keeps the last naSize integer samples and a running sum of them, so mean() returns their average
 * in constant time. put fills the slots in order, then wraps and overwrites the oldest one,
 * adjusting the sum.
 */
package com.ixsarix.uniphone;

public class RssiRingBuffer
{
    private int     m_Buffer[];
    private int     m_nMaxSize;
    private boolean m_bMaxSizeReached = false;
    private int     m_nNext           = 0;
    private int     m_nSum            = 0;

    public RssiRingBuffer(int naSize)
    {

        m_Buffer = new int[naSize];
        m_nMaxSize = naSize;
    }

    public int mean()
    {
        int nMean;

        // Before the first wrap the count of samples is m_nNext, e.g. size 4 after putting 10 and
        // 20 gives 30 / 2 = 15; with no samples it falls through to 0 / size = 0. Division
        // truncates toward zero.
        if (!m_bMaxSizeReached && m_nNext > 0)
        {
            nMean = m_nSum / m_nNext;
        }
        else
        {
            nMean = m_nSum / m_nMaxSize;
        }
        return nMean;
    }

    public void put(int naValue)
    {
        if (!m_bMaxSizeReached)
        {
            m_nSum += naValue;
        }
        else
        {
            // After wrapping, m_nNext points at the oldest sample, so its value is taken out of
            // the sum before it is overwritten.
            m_nSum -= m_Buffer[m_nNext];
            m_nSum += naValue;
        }

        m_Buffer[m_nNext] = naValue;
        ++m_nNext;
        if (m_nNext == m_nMaxSize)
        {
            m_nNext = 0;
            m_bMaxSizeReached = true;
        }
    }
}
