/*
 * Classifies network type strings and converts between AccessType values and their short text
 * codes. getAccessType parses a code case-insensitively, while getAccessProcedure and
 * getAuthMethodStr produce two slightly different spellings. Every non-empty string that either
 * producer emits maps back to the same enum value through getAccessType.
 */
package app.connection.telemetry;

import app.device.state.StringUtils;
import app.wlan.types.AccessType;
import logging.connection.ConnectionLogger;

public class NetworkUtil
{
    public static String tag = "OM.NetworkUtil";
    public static boolean isMobileType(String networkType)
    {
        // Null or empty input is logged as an error and counts as neither type.
        if (StringUtils.isNullOrEmpty(networkType))
        {
            ConnectionLogger.error(tag, "networkType is empty");
            return false;
        }
        // Exact, case-sensitive comparison: "wimax" is grouped with mobile, while "Mobile" would
        // not match.
        return (networkType.equals("mobile") || networkType.equals("wimax"));
    }

    public static boolean isWiFiType(String networkType)
    {
        if (StringUtils.isNullOrEmpty(networkType))
        {
            ConnectionLogger.error(tag, "networkType is empty");
            return false;
        }
        return (networkType.equals("wifi"));
    }

    public static String getAccessProcedure(AccessType accessType)
    {
        String accessProcedure = "";
        // A null argument throws NullPointerException here; CUSTOM and any unlisted value fall
        // through to the empty string, which getAccessType reads back as Other.
        switch (accessType)
        {
            case FHIS:
                accessProcedure = "FH";
                break;
            case FHIS2:
                accessProcedure = "FH.2";
                break;
            case GIS:
                accessProcedure = "GI";
                break;
            case DS:
                accessProcedure = "DS";
                break;
            case FLT1:
                accessProcedure = "FLT1";
                break;
            case FLT2:
                accessProcedure = "FLT.2";
                break;
            case GC:
                accessProcedure = "GC";
                break;
            case CG:
                accessProcedure = "CG";
                break;
            case PRP1:
                accessProcedure = "PRP1";
                break;
            case X8021:
                accessProcedure = "8021x";
                break;
            default:
                accessProcedure = "";
        }
        return accessProcedure;
    }

    /**
     * Create and return an AccessType based on the passed string.
     */
    public static AccessType getAccessType(String accessType)
    {
        if (accessType == null)
            return AccessType.Other;

        // Input that matches no rule, including the empty string, stays Other.
        AccessType retValue = AccessType.Other;

        // Most checks are case-insensitive prefix matches, so order matters: FH.2 and FHIS2 are
        // tested before FH, which would otherwise claim them. For example "FHIS2" gives FHIS2,
        // "fhis" gives FHIS, and "GI.1" gives GIS.
        if (accessType.regionMatches(true,0,"FH.2",0,4) || accessType.regionMatches(true,0,"FHIS2",0,5))
            retValue = AccessType.FHIS2;
        else if (accessType.regionMatches(true,0,"FH",0,2) )
            retValue = AccessType.FHIS;
        else if (accessType.regionMatches(true,0,"GI",0,2) )
            retValue = AccessType.GIS;
        else if (accessType.regionMatches(true,0,"DS",0,2) )
            retValue = AccessType.DS;
        else if (accessType.regionMatches(true,0,"GC",0,2) )
            retValue = AccessType.GC;
        else if (accessType.regionMatches(true,0,"CG",0,2) )
            retValue = AccessType.CG;
        else if (accessType.regionMatches(true,0,"PRP1",0,4) || accessType.regionMatches(true,0,"PRP.1",0,5))
            retValue = AccessType.PRP1;
        else if (accessType.regionMatches(true, 0, "FLT.1", 0, 5) || accessType.regionMatches(true, 0, "FLT1", 0, 4))
            retValue = AccessType.FLT1;
        else if (accessType.compareToIgnoreCase("CUSTOM") == 0)
            retValue = AccessType.CUSTOM;
        else if (accessType.regionMatches(true, 0, "8021x", 0, 5))
            retValue =  AccessType.X8021;
        else if (accessType.regionMatches(true, 0, "FLT.2", 0, 5) )
            retValue = AccessType.FLT2;
        return retValue;
    }

    public static String getAuthMethodStr(AccessType accessType)
    {
        String authMethodStr = "";
        // Like getAccessProcedure but with versioned spellings such as FH.1 and DS.1, plus names
        // for CUSTOM and the default case; a null argument throws NullPointerException.
        switch (accessType)
        {
            case FHIS:
                authMethodStr = "FH.1";
                break;
            case FHIS2:
                authMethodStr = "FH.2";
                break;
            case GIS:
                authMethodStr = "GI";
                break;
            case DS:
                authMethodStr = "DS.1";
                break;
            case FLT1:
                authMethodStr = "FLT.1";
                break;
            case FLT2:
                authMethodStr = "FLT.2";
                break;
            case GC:
                authMethodStr = "GC.1";
                break;
            case CG:
                authMethodStr = "CG.1";
                break;
            case PRP1:
                authMethodStr = "PRP.1";
                break;
            case X8021:
                authMethodStr = "8021x";
                break;
            case CUSTOM:
                authMethodStr = "Custom";
                break;
            default:
                authMethodStr = "Other";
        }
        return authMethodStr;
    }

}
