/*
 * Checked exception that carries an IabResult. The public constructors build the result from a
 * response code and message, pass its message and an optional cause on to Exception, and keep the
 * result so that getResult can return it.
 */
package com.galmevan.android.billing;

class IabException extends Exception {
    private final IabResult mResult;
    
    private IabException(IabResult r) {
        this(r, null);
    }
    public IabResult getResult() { 
    	return mResult; 
    }

	public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    private IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
