/*
 * Declares no members, so it holds no state and writes nothing.
 */
package com.lanteza.util;

public class BitWriter
{
}
