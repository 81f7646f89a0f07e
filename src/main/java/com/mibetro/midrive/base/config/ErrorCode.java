/*
 * Named numeric error codes; each name carries its own value, for comparison with codes seen
 * elsewhere in the program.
 */
package com.mibetro.midrive.base.config;

public class ErrorCode {

    /**
     * These are compile-time int constants, so they are inlined where used and can serve as switch
     * case labels.
     */
    public static final int ERROR_500001 = 500001;
    public static final int ERROR_500002 = 500002;
    public static final int ERROR_500006 = 500006;

    public static final int ERROR_5003001 = 5003001;

    public static final int ERROR_500500 = 500500;

    public static final int ERROR_500200 = 500200;
    public static final int ERROR_5002001 = 5002001;
    public static final int ERROR_5002002 = 5002002;
    public static final int ERROR_5002003 = 5002003;
    public static final int ERROR_5002004 = 5002004;
    public static final int ERROR_5002005 = 5002005;
    public static final int ERROR_5002006 = 5002006;
    public static final int ERROR_5002007 = 5002007;


    public static final int ERROR_500005 = 500005;

    public static final int ERROR_5002008 = 5002008;
    public static final int ERROR_5002009 = 5002009;
    public static final int ERROR_5002010 = 5002010;
    public static final int ERROR_5002011 = 5002011;


    public static final int ERROR_501600 = 501600;
    public static final int ERROR_5002012 = 5002012;
    public static final int ERROR_5002013 = 5002013;


    public static final int ERROR_500900 = 500900;
    public static final int ERROR_500901 = 500901;
    public static final int ERROR_500902 = 500902;
    public static final int ERROR_500903 = 500903;
    public static final int ERROR_500904 = 500904;


    public static final int ERROR_501200 = 501200;
    public static final int ERROR_501201 = 501201;

    /**
     * Unlike the constants above, these are mutable static Integer fields: not usable as case
     * labels, open to reassignment, and == between two Integer objects of this size compares
     * references, so compare with equals or unbox first.
     */
    public static Integer ERROR_503002 = 503002;
    public static Integer ERROR_503003 = 503003;

}
