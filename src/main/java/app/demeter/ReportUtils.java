/*
 * Static helpers that read connection end time, status code, login result and Am-I-On times out of
 * an Accumulator tree, and map access types and connection triggers to the short labels used in
 * reports. Where several children of the Authentication accumulator hold a value, each one
 * overwrites the last, so the last child in the list wins. A frequency is formatted as an
 * F:...:MHz string.
 */
package app.demeter;

import app.connection.telemetry.NetworkUtil;
import app.device.state.NumberParser;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import themis.NetworkResponse;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;
import wifi.network.WiFiNetwork;

import java.util.List;

public class ReportUtils
{
	public static long getConnectionEndTime(Accumulator rootAccumulator)
	{
		// The current time is returned when neither the root nor any Authentication child holds
		// ConnectionEndTimeMillis.
		long endTime =  System.currentTimeMillis();
		
		if(rootAccumulator != null)
		{
			String strEndTime = rootAccumulator.getValue("ConnectionEndTimeMillis");
			if (!StringUtils.isNullOrEmpty(strEndTime))				
			{
				endTime = NumberParser.getLong(strEndTime);
			}
		}
		
		Accumulator bwtAccumulator = rootAccumulator != null ? rootAccumulator.getAccumulator("Authentication") : null;
		if(bwtAccumulator != null)
		{
			// Each child with a non-empty end time overwrites the result, so children holding
			// 1000, empty and 2000 give 2000.
			for (Accumulator pacc : (List<Accumulator>) (List) bwtAccumulator.children) 
			{
				
				String strEndTime = pacc.getValue("ConnectionEndTimeMillis");
				if (!StringUtils.isNullOrEmpty(strEndTime))				
				{
					endTime = NumberParser.getLong(strEndTime);
				}
				
			}
			
		}
		

		return endTime;
	}

	public static int getConnectionStatusCode(Accumulator rootAccumulator)
	{
		// This is 0 when there is no root, no Authentication accumulator or no children; otherwise
		// it is the last child's parsed connectionStatusCode, even when earlier children held
		// other codes.
		int rc = 0;
		if (rootAccumulator != null)
		{
			Accumulator bwtAccumulator = rootAccumulator.getAccumulator("Authentication");

			if (bwtAccumulator != null && bwtAccumulator.children != null)
			{
				for (int i=0; i< bwtAccumulator.children.size(); i++) 
				{
					Accumulator pacc = (Accumulator)bwtAccumulator.children.get(i);
					int statusCode = NumberParser.getInteger(pacc.getValue("connectionStatusCode"));
					rc = statusCode;

				}
			}
		}
		return rc;
	}

	public static int getLoginResult(Accumulator rootAccumulator)
	{
		// As with the status code, the last Authentication child's connectionStatus decides, and 0
		// means nothing was found.
		int loginStatus = 0;
		if (rootAccumulator != null)
		{
			Accumulator bwtAccumulator = rootAccumulator.getAccumulator("Authentication");

			if (bwtAccumulator != null && bwtAccumulator.children != null)
			{
				for (int i=0; i< bwtAccumulator.children.size(); i++) 
				{
					Accumulator pacc = (Accumulator)bwtAccumulator.children.get(i);
					int statusCode = NumberParser.getInteger(pacc.getValue("connectionStatus"));
					loginStatus = statusCode;

				}
			}
		}

		return loginStatus;		
	}
	
	public static String getAccessTypeLabel(String type)
	{
		String accessTypeValue;
		// Access types not listed below, including unrecognized strings, map to "Other".
		switch (NetworkUtil.getAccessType(type))
		{
			case PRP1:
				accessTypeValue = "PRP.1";
				break;
			case FHIS:
				accessTypeValue = "FH.1";
				break;
			case FHIS2:
				accessTypeValue = "FH.2";
				break;
			case FLT1:
				accessTypeValue = "FLT.1";
				break;
			case FLT2:
				accessTypeValue = "FLT.2";
				break;
			case GIS:
				accessTypeValue = "GI";
				break;
			case GC:
				accessTypeValue = "GC.1";
				break;
			case CG:
				accessTypeValue = "CG.1";
				break;
			case DS:
				accessTypeValue = "DS.1";
				break;
			case X8021:
				accessTypeValue = "8021x";
				break;
			default:
				accessTypeValue = "Other";
		}
		return accessTypeValue;
	}

	public static String getSessionMode(ConnectionTrigger connectionTrigger, WiFiNetwork network)
	{
		// The result is "probe" only when the network is pending recheck and none of its FHIS2
		// responses has predictedSuccess above 0 with predictedBytes equal to 1; in every other
		// case the label comes from the trigger.
		boolean pureOSFailure = false;
		List<NetworkResponse> responseList = network.getThemisNetworksResponse();
		if (responseList != null)
		{
			for (NetworkResponse response : responseList)
			{
				if (NetworkUtil.getAccessType(response.type).equals(AccessType.FHIS2))
				{
					if (response.predictedSuccess > 0 && response.predictedBytes == 1)
					{
						pureOSFailure = true;
						break;
					}
				}
			}
		}
		if(pureOSFailure)
		{
			return getModeLabel(connectionTrigger);
		}
		else if(network.pendingRecheck)
		{
			return "probe";
		}
		return getModeLabel(connectionTrigger);
	}


	public static String getModeLabel(ConnectionTrigger type)
	{
		switch(type)
		{
		case USER_CONN:
			return "user";
		case AUTO_CONN:
			return "auto";
		case OS_CONN:
		// OS_CONN and any trigger not listed both report "os".
		default:
			return "os";
		}
	}
	public static long getAmIOnTime(Accumulator rootAccumulator, boolean isStart)
	{
		long amIOnTime = 0;
		
		if(rootAccumulator != null)
		{
			// isStart chooses the start or end key; with no root the result is 0.
			String strAmIOnTime = rootAccumulator.getValue(isStart?"AmIOnStartMillis":"AmIOnEndMillis");
			amIOnTime = NumberParser.getLong(strAmIOnTime);
		}
		return amIOnTime;
	}
	
	public static String getFrequency(Double frequency){
		StringBuilder freqStr = new StringBuilder();
		// A frequency of 2412.0 gives "F:2412.0:MHz", since Double.toString always keeps a decimal
		// point.
		freqStr.append("F:").append(Double.toString(frequency)).append(":").append( "MHz");
		return freqStr.toString();
	}
}
