package com.dalvetor.spotthenumber.util;

/**
 * The outcome of a billing operation: a response code (IabHelper's constants) and a message.
 */
public class IabResult
{
	private final int m_response;
	private final String m_message;

	public IabResult(int response, String message)
	{
		m_response = response;
		m_message = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return m_response;
	}

	public boolean isSuccess()
	{
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_message;
	}
}
