/*
 * Immutable holder for four integer thresholds: latency, packet loss, download speed and upload
 * speed. The constructor sets them once, each getter returns its field unchanged, and toString
 * renders all four in constructor order.
 */
package com.fendatro.smartconnect;

import app.util.AppHelpers;

/**
 * This class represents the Quality of Experience (QoE) settings.
 */
public class SMCQoEParams
{
	public final int mLatency;
	public final int mPacketLoss;
	public final int mDownloadSpeed;
	public final int mUploadSpeed;
	
	public SMCQoEParams(final int latency, final int packetLoss, 
			final int downloadSpeed, final int uploadSpeed)
	{
		mLatency       = latency;
		mPacketLoss    = packetLoss;
		mDownloadSpeed = downloadSpeed;
		mUploadSpeed   = uploadSpeed;
	}

	public int getDownloadSpeedThreshold() 
	{
		return mDownloadSpeed;
	}

	public int getLatencyThreshold() 
	{
		return mLatency;
	}

	public int getPacketLossThreshold() 
	{
		return mPacketLoss;
	}

	public int getUploadSpeedThreshold() 
	{
		return mUploadSpeed;
	}
	
	@Override
	public String toString()
	{
			
		 // The builder comes from AppHelpers.concatToBuilder for the latency label and colon. Each
		 // later field is appended as a comma, its label, a colon and its decimal value.
		 return AppHelpers.concatToBuilder("Latency", ":").append(Integer.toString(mLatency))
	                      .append(", PacketLoss").append(":").append(Integer.toString(mPacketLoss))
	                      .append(", DownloadSpeed").append(":").append(Integer.toString(mDownloadSpeed))
	                      .append(", UploadSpeed").append(":").append(Integer.toString(mUploadSpeed)).toString();
		
	}

}
