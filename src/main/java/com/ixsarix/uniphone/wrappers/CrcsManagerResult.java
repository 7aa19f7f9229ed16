package com.ixsarix.uniphone.wrappers;

/**
 * A wrapper class for returning the result of RCS Manager related methods
 */
public class CrcsManagerResult
{
}
