/*
 * Holds security settings fixed at construction and answers which checks apply, each answer coming
 * from the single authentication-way code. The signing codes enable signature checks, the
 * asymmetric codes enable encryption checks, and only the symmetric code enables the symmetric-key
 * check.
 */
package com.torrazo.edeveloper.ssj.utils;

public class SsjSecurityHelper
{	
	private static final int AUTH_TYPE_NONE = 0;
	private static final int AUTH_TYPE_BASIC = 1;
	private static final int AUTH_TYPE_DIGEST = 2;
	
	private static final int AUTH_WAY_NONE         = 0;	
	private static final int AUTH_WAY_SIGN         = 1;
	private static final int AUTH_WAY_ASYM_EN      = 2;
	/**
	 * Code 3 combines signing with asymmetric encryption, so it turns on both EnableSignatureCheck
	 * and EnableEncryptionCheck.
	 */
	private static final int AUTH_WAY_SIGN_ASYM_EN = 3;
	private static final int AUTH_WAY_SYM_EN       = 4;
		
	private int AuthenticationType_;
	private int AuthenticationWay_;
	private boolean IncludeTimestamps_;
	private byte[] SymmetricKey_;
	
	
	/**
	 * Values are stored without range checks; an unknown way code such as 9 makes all three Enable
	 * checks false, yet IsSecuritySet returns true.
	 */
	public SsjSecurityHelper(int aAuthenticationType, int aAuthenticationWay, boolean aIncludeTimestamps, byte[] aSymmetricKey)
	{
		AuthenticationType_ = aAuthenticationType;
		AuthenticationWay_ = aAuthenticationWay;
		IncludeTimestamps_ = aIncludeTimestamps;
		SymmetricKey_ = aSymmetricKey;
	}
	
	public boolean IsIncludeTimeStamp()
	{
		return IncludeTimestamps_;
	}
	
	public boolean EnableSignatureCheck()
	{
		boolean returnValue = false;
		
		if ((AuthenticationWay_ == AUTH_WAY_SIGN) || (AuthenticationWay_ == AUTH_WAY_SIGN_ASYM_EN))
		{
			returnValue = true;  
		}
		
		return returnValue;
	}
	
	public boolean  EnableEncryptionCheck()
	{
		boolean returnValue = false;
		
		if ((AuthenticationWay_ == AUTH_WAY_SIGN_ASYM_EN) || (AuthenticationWay_ == AUTH_WAY_ASYM_EN))
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	public boolean EnableSymmetricEncryptionCheck()
	{
		boolean returnValue = false;
		
		if (AuthenticationWay_ == AUTH_WAY_SYM_EN)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	public boolean IsSecuritySet()
	{
		boolean returnValue = true;
		// Only way code 0 counts as unset.
		if (AuthenticationWay_ == AUTH_WAY_NONE)
		{
			returnValue = false;
		}
		return returnValue;
	}
	
	public byte[] GetSymmetricKey()
	{
		// Returns the same array reference the constructor received.
		return SymmetricKey_;
	}
	
	
	public static void main(String[] args) throws Throwable 
	{   
		
	}
}
