/*
 * Checked exception that carries only a message string, with a fixed serialization version.
 */
package com.galmevan.android.billing;

class Base64DecoderException extends Exception
{
    private static final long serialVersionUID = 1L;

	public Base64DecoderException(String s)
    {
        super(s);
    }
}
