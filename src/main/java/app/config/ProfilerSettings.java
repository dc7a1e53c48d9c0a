/*
 * Results of ConnectionsProfileParser: application thresholds, score ranges, weighted quality
 * probes, and manual, mini and full transfer limits.
 */
package app.config;

import java.util.ArrayList;

public class ProfilerSettings {
    public ArrayList<ScheduleEntry> applications = new ArrayList<>();
    public ArrayList<NameRank> scores = new ArrayList<>();
    public ArrayList<QualityProbe> parameters = new ArrayList<>();
    public TransferLimits manualTest;
    public TransferLimits miniTest;
    public TransferLimits fullTest;
}
