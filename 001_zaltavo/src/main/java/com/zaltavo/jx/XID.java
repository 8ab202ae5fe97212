package com.zaltavo.jx;

/**
 * Transaction identifier passed to the services of a session.
 */

public class XID
{
    long formatId = 0;
    long gtridLength = 0;
    long bqualLength = 0;

    char []data = new char[128];
    public XID()
    {
      // Every new XID has formatId 1, gtridLength 10 and bqualLength 0.
      formatId = 1;
      gtridLength = 10;
    }
}
