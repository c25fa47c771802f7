/*
 * Checked exception with no message or cause, constructible only inside this package.
 */
package com.solvelix.connect.client.launcher;

public final class MultipleDigestException extends Exception
{
    MultipleDigestException()
    {}
}
