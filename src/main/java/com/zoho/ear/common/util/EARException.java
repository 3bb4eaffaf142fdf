/*
 * Checked exception that carries an error code and its description, looked up from EARErrorCodes
 * when it is built, and joins both into one message.
 */
package com.zoho.ear.common.util;

public class EARException extends Exception
{
	
	private static final long serialVersionUID = 5505069019525704883L;
	private String errorCode;
	private String errorDesc;
	
	public EARException(String errorCode)
	{
		this.errorCode = errorCode;
		// The description is looked up once here and stored; getErrorDescription returns this
		// stored value.
		this.errorDesc = EARErrorCodes.getErrorDescription(errorCode);
	}
	
	public EARException(Throwable cause, String errorCode)
	{
		super(cause);
		this.errorCode = errorCode;
		this.errorDesc = EARErrorCodes.getErrorDescription(errorCode);
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorDescription()
	{
		return errorDesc;
	}
	
	@Override
	public String getMessage() {
		// The cause's own message is not included; only the code and the description appear.
		return "KMS Error:::ErrorCode: "+ errorCode +"::::Description : "+errorDesc;
	}
	
}
