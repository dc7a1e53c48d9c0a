/*
 * Scores a finished speed test against the profile held by a ConnectionsProfileParser. hasQuality
 * checks measured rates, latency and loss against thresholds in the profile's schedule entries for
 * one test type. getQualityType turns each measurement into points from the profile's samples,
 * takes a weighted average over the four measurement types, and maps that score to a named band
 * and then to a SPEED_QUALITY value. Sorting happens in place on the profile's own lists, so later
 * readers of those lists see the sorted order.
 */
package com.fendatro.smartconnect.connection.speedtest;

import app.config.ConnectionsProfileParser;
import app.config.NameRank;
import app.config.QualityProbe;
import app.config.RankedItem;
import app.config.ScheduleEntry;
import app.device.state.Logger2;

import java.util.ArrayList;
import java.util.Collections;

public class ConnectionQualityEvaluate
{
   public static String TAG = "OM.ConnectionQualityEvaluate";
   /**
    * 1024 * 128 = 131,072; getScore uses it to scale sample thresholds given in MEGABITSPERSEC
    * before comparing them with observed rates.
    */
   public final static int MEGABITTOBYTE = 1024 * 128;
   /**
    * Observed download and upload rates are multiplied by this before any comparison, in both
    * hasQuality and getNetScore.
    */
   public final static double BIT_TO_BYTE = 0.125;

   public ConnectionsProfileParser mConnectionsProfiler;

   public float getWeight(QualityProbe.QualityType type)
   {
      return mConnectionsProfiler.getParameter(type).weight;
   }

   /**
    * Check if connection quality has met the requirements specified in scheduler
    * 
    * @param testType
    *           the network probe
    * @param statsInstance
    *           probe performance measurement parameters
    * 
    * @return true if requirements are met, false otherwise
    */
   public boolean hasQuality(ConnectionsProfileParser.TestType testType, 
         SMCSpeedTestStats statsInstance)
   {
      if(statsInstance == null)
      {
         Logger2.e(TAG, "stats instance is null");
         return false;
      }
      int averageLatencyInMillisecs = (int) statsInstance.getAverageRttTime();
      int packetLossPercentage = statsInstance.getPacketLossPercentage();
      double avgDownloadRateInKbps = statsInstance.getAverageDownloadRate() * BIT_TO_BYTE;
      double avgUploadRateInKbps = statsInstance.getAverageUploadRate() * BIT_TO_BYTE;
      
      ArrayList<ScheduleEntry> schedules = mConnectionsProfiler.profile.applications;
      
      // Every matching entry must pass each of its set thresholds; if no entry has this resource,
      // or all its thresholds are UNSET, the result stays true.
      boolean qualityMet = true;
      for (int j = 0; j < schedules.size(); j++) 
      {
         if (schedules.get(j).resource == testType) 
         {
            // Latency
            int retry_count = schedules.get(j).retryCount;

            // Required download speed
            long averageDownloadSpeedInKBps = schedules.get(j).startTime;

            // Required upload speed
            long averageUploadSpeedInKBps = schedules.get(j).endTime;

            // Required packet loss
            int flags = schedules.get(j).flags;
            // Rates are minimums, while latency and loss are maximums. Example: a required
            // download of 500 passes for a raw rate of 4,800, since 4,800 * 0.125 = 600.
            if(averageDownloadSpeedInKBps != ScheduleEntry.UNSET)
            {
               qualityMet = qualityMet && averageDownloadSpeedInKBps <= avgDownloadRateInKbps;
            }
            if(averageUploadSpeedInKBps != ScheduleEntry.UNSET)
            {
               qualityMet = qualityMet && averageUploadSpeedInKBps <= avgUploadRateInKbps;
            }
            if(retry_count != ScheduleEntry.UNSET)
            {
               qualityMet = qualityMet
                        && retry_count >= averageLatencyInMillisecs;
            }
            if(flags != ScheduleEntry.UNSET)
            {
               qualityMet = qualityMet
                        && flags >= packetLossPercentage;
            }
         }
      }

      return qualityMet;
   }

   /**
    * Get connection quality based metrics provided in the configuration file
    * 
    * @param statsInstance
    *           probe performance measurement parameters
    * @return SPEED_QUALITY enum value
    */
   public SMCSpeedTestStats.SPEED_QUALITY getQualityType(SMCSpeedTestStats statsInstance)
   {
      int netScore = getNetScore(statsInstance);
      ArrayList<NameRank> rank = mConnectionsProfiler.profile.scores;
      // Orders the bands by the reverse of NameRank's natural order, and the loop takes the first
      // band whose rank the score reaches; with bands Excellent 80, Good 60, Fair 40, Poor 0 in
      // that order, a score of 65 lands on Good. The last band is the fallback, and an empty list
      // makes rank.get(-1) throw.
      Collections.sort(rank, Collections.reverseOrder());
      String qualityType = rank.get(rank.size() - 1).name;
      for (int j = 0; j < rank.size(); j++)
      {
         if (netScore >= rank.get(j).rank)
         {
            qualityType = rank.get(j).name;
            break;
         }
      }
      Logger2.i(TAG, "connection quality:", qualityType);
      // Names compare case-insensitively: Excellent maps to EXCELLENT, Good to VERY_GOOD, Fair to
      // GOOD, and any other name to FAIR.
      if (qualityType.equalsIgnoreCase("Excellent"))
      {
         return SMCSpeedTestStats.SPEED_QUALITY.EXCELLENT;
      }
      else if (qualityType.equalsIgnoreCase("Good"))
      {
         return SMCSpeedTestStats.SPEED_QUALITY.VERY_GOOD;
      }
      else if (qualityType.equalsIgnoreCase("Fair"))
      {
         return SMCSpeedTestStats.SPEED_QUALITY.GOOD;
      }
      else
      {
         return SMCSpeedTestStats.SPEED_QUALITY.FAIR;
      }

   }

   /**
    * Get net score based on performance measurement
    * 
    * @param statsInstance
    *           probe performance measurement parameters
    * 
    * @return integer value indicating the score based on the network
    *         performance
    */
   private int getNetScore(SMCSpeedTestStats statsInstance)
   {
      if(statsInstance == null)
      {
         Logger2.e(TAG, "stats instance is null");
         return 0;
      }
      double downloadSpeed = (statsInstance.getAverageDownloadRate() * BIT_TO_BYTE) ;
      double uploadSpeed = (statsInstance.getAverageUploadRate() * BIT_TO_BYTE) ;
      float rtt = statsInstance.getAverageRttTime();
      int loss = statsInstance.getPacketLossPercentage();

      float downloadSpeedW = getWeightedScore(QualityProbe.QualityType.DOWNLOAD,
            downloadSpeed);
      float uploadSpeedW = getWeightedScore(QualityProbe.QualityType.UPLOAD,
            uploadSpeed);
      float rttW = getWeightedScore(QualityProbe.QualityType.LATENCY, rtt);
      float lossW = getWeightedScore(QualityProbe.QualityType.PACKETLOSS, loss);

      float netScore = downloadSpeedW + uploadSpeedW + rttW + lossW;
      // Weighted average of the four scores, truncated to int. Example: download 5 at weight 2,
      // upload 3, latency 4 and loss 4 each at weight 1 give 19 / 5 = 3.8, so 3. If all weights
      // are 0 the sum is also 0, and 0/0 gives NaN, which the cast turns into 0.
      int netScoreInt = (int) (netScore / (getWeight(QualityProbe.QualityType.DOWNLOAD)
            + getWeight(QualityProbe.QualityType.LATENCY)
            + getWeight(QualityProbe.QualityType.UPLOAD)
      + getWeight(QualityProbe.QualityType.PACKETLOSS)));
      return netScoreInt;
   }

   private float getWeightedScore(QualityProbe.QualityType type, double observedVal)
   {
      float weight = mConnectionsProfiler.getParameter(type).weight;
      float score = getScore(type, observedVal);
      Logger2.d(TAG, type.toString(), "weight score: ", Float.toString(score * weight));
      return score * weight;
   }

   /**
    * Returns the priority of the first sample whose threshold is at or below the observed value,
    * or 0 if none is. Download and upload samples are first sorted in reverse of RankedItem's
    * natural order; latency and loss samples are checked in the order the profile lists them, so
    * that order decides which one matches.
    */
   private int getScore(QualityProbe.QualityType type, double observedVal)
   {
      ArrayList<RankedItem> rankedItems = mConnectionsProfiler.getParameter(type).samples;

      if (type == QualityProbe.QualityType.DOWNLOAD || type == QualityProbe.QualityType.UPLOAD)
      {
         Collections.sort(rankedItems, Collections.reverseOrder());
      }
      int score = 0;
      for (int i = 0; i < rankedItems.size(); i++)
      {
         RankedItem item = rankedItems.get(i);
         ConnectionsProfileParser.MetricUnit unit = item.option;
         float value = item.cost;
         // Example: a cost of 2 in MEGABITSPERSEC becomes 262,144 before the comparison; other
         // units are used as given.
         if (unit == ConnectionsProfileParser.MetricUnit.MEGABITSPERSEC)
         {
            value = MEGABITTOBYTE * value;
         }
         if (observedVal >= value)
         {
            score = item.priority;
            break;
         }
      }
      Logger2.i(TAG, type.toString(), "Score:", Long.toString(score));
      return score;
   }

   
   /**
    * Every method reads the profile through this parser, so it must not be null.
    */
   public ConnectionQualityEvaluate(ConnectionsProfileParser connectionsProfiler)
   {
      mConnectionsProfiler = connectionsProfiler;
   }

}
