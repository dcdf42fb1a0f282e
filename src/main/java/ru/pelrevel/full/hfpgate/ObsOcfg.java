/*
 * Plain data holder whose constructor sets every field to zero, false or empty.
 */
package ru.pelrevel.full.hfpgate;

public class ObsOcfg
{
	int iD;
	int iSsid;
	boolean bEnable;
	String strEmail;
	int iSmtpNumber;

    ObsOcfg()
    {
	    iD=0;
		iSsid=0;
		bEnable=false;
		strEmail="";
		iSmtpNumber=0;
    }

}
