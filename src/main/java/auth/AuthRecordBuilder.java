/*
 * Turns a NetworkRecordList into an AuthRecordList, expanding networks of selected access types
 * into one or more prefix/suffix candidates that are ranked against a rate policy. A lazily
 * created shared instance loads the per-rate-type prefix policies from GlobalCMPolicy.xml and the
 * rate type and contract from Contract.xml; both parsers are handed this object. buildAuthRecords
 * walks the networks in order and collects candidates for consecutive selected networks. Whenever
 * an unselected network appears, the collected candidates go through createRecords first, so
 * groups keep their input order. createRecords orders each group High, Normal, Low and drops
 * records whose placeholder rendering repeats.
 */
package auth;

import android.content.Context;

import app.config.AuthCredential;
import app.config.Config;
import app.config.NetworkRecord;
import app.config.NetworkRecordList;
import app.config.RateMapParser;
import app.config.RateSelectorParser;
import app.credential.StringNaiTemplate;
import app.credential.TypedNaiTemplate;
import app.connection.telemetry.NetworkUtil;
import logging.connection.ConnectionLogger;
import app.device.state.AppConstants.LimitType;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthRecordBuilder implements RateSelectorParser.RateSelectionTarget, RateMapParser.RateMapOwner
{
	/**
	 * Created by init; getInstance calls init on first use.
	 */
	public static AuthRecordBuilder instance;
	/**
	 * True only when the loaded policies contain an entry for the current rateType. While false,
	 * buildAuthRecords skips policy matching and gives every selected network a single High
	 * candidate.
	 */
	public boolean loaded;
	
	public class PrefixPair
	{
		public String primaryPrefix;
		public String secondaryPrefix;
		
		public PrefixPair(String primary, String secondary)
		{
			primaryPrefix = primary;
			secondaryPrefix = secondary;
		}
	}
	
	/**
	 * Declaration order is the output order in createRecords, High first.
	 */
	private enum Priority
	{
		High,
		Normal,
		Low
	}
	
	/**
	 * A null prefix means no realm or domain; AuthRecord turns null into "".
	 */
	private class RecordCandidate
	{
		NetworkRecord network;
		Priority priority;
		String innerPrefix;
		String outerPrefix;
		
		public RecordCandidate(NetworkRecord network)
		{
			super();
			this.priority = Priority.Normal;
			this.innerPrefix = null;
			this.outerPrefix = null;
			this.network = network;
		}
	}
	
	/**
	 * The pair picked for rateType in init: primaryPrefix is matched against a network's
	 * supportedPrefixes and secondaryPrefix against its supportedSuffixes.
	 */
	public PrefixPair policy;
	public Map<LimitType, PrefixPair> policiesByRateType = new HashMap<LimitType, PrefixPair>();
	public LimitType rateType = LimitType.Time;
	public String contractId = "0.V0";
	
	/**
	 * Uses Config.profileDir, passing null when no profile directory is set.
	 */
	public static AuthRecordBuilder getInstance()
	{
		// lazy init
		if (instance == null)
		{
			File profileDir = Config.profileDir;
			init(profileDir != null ? profileDir.toString() : null);
		}
		return instance;
	}
	
	/**
	 * A repeat call reuses the instance but reloads both files. Policies are read before the
	 * contract, because the rateType set by the contract picks the policy. If that rate type has
	 * no entry, policy and loaded keep their previous values.
	 */
	public synchronized static void init(String profileDir)
	{
		if (instance == null)
		{
			instance = new AuthRecordBuilder();
		}
		instance.loadGlobalPolicy(profileDir);
		instance.loadContract(profileDir);

		if (instance.policiesByRateType.containsKey(instance.rateType))
		{
			instance.policy = instance.policiesByRateType.get(instance.rateType);
			instance.loaded = true;
		}
	}
	
	public final void loadGlobalPolicy(String profileDir)
	{
		// Clearing first means a reload with no policy file leaves no policies at all.
		instance.policiesByRateType.clear();
		
		FileInputStream istream = null;
		RateMapParser mc = new RateMapParser(profileDir, this);
		try
		{
			// The parser's mapName is prefixed directly, with no path separator added here.
			File cmf = new File(mc.mapName + "GlobalCMPolicy.xml");			
			if (cmf.exists())
			{
				istream = new FileInputStream(cmf);
				mc.readXML(istream);
			}
		}
		catch (Exception e)
		{
			Logger2.warn("OM.RateMapXml", String.format("%s does not exist", "GlobalCMPolicy.xml"));
		}
		finally
		{
			Config.close(istream);
		}
	}
	
	@SuppressWarnings("unchecked")
	public final <T> ArrayList<T> toArrayList(T[] ts)
	{
		ArrayList<T> list;
		
		if (ts == null)
		{
			list = new ArrayList<T>();
		}
		else
		{
			list = new ArrayList<T>(ts.length);
			for (T t : ts)
			{
				list.add(t);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the first entry equal to match ignoring case, in the list's own casing, so a later
	 * remove() finds it; a null match or no match gives null.
	 */
	public final String findIgnoreCase(String match, List<String> sources)
	{
		String value = null;
		
		for (String test : sources)
		{
			if (test.equalsIgnoreCase(match))
			{
				value = test;
				break;
			}
		}
		
		return value;
	}
	
	private List<AuthRecord> createRecords(Context context, List<RecordCandidate> recordCandidates)
	{
		Config config = Config.getInstance(context);
		
		Map<Priority, List<AuthRecord>> recordSubsets = new HashMap<Priority, List<AuthRecord>>();
		
		List<AuthRecord> subset;
		
		for (RecordCandidate rc : recordCandidates)
		{
			NetworkRecord network = rc.network;
			String id = network.sourceId;
			// The auth format and directory record are looked up by the network's sourceId;
			// without a directory record USID stays off.
			String authMethod = config.getAuthFormat(id);
			AuthCredential ai = config.getDirectoryRecord(id);
			boolean usidEnabled = ai != null ? ai.isUsidEnabled() : false;
			AuthRecord timeRecord;
			
			// 802.1X records take the account and tunnel templates from the network's accountInfo
			// when present, and an empty account otherwise.
			if (network.is8021X())
			{
				ConnectionLogger.info("OM.AuthRecordBuilder", new Object[]{"create8021xRecord"});
				StringNaiTemplate innerFormat = null;
				TypedNaiTemplate outerFormat = null;
				String account = "";
				if (network.accountInfo != null)
				{
					innerFormat = network.accountInfo.getInnerTunnelFormat();
					outerFormat = network.accountInfo.getOuterTunnelFormat();
					account = network.accountInfo.getAccount();
				}
				timeRecord = new AuthRecord(network, authMethod, account, innerFormat, outerFormat, rc.innerPrefix, rc.outerPrefix, usidEnabled);
			}
			else
			{
				timeRecord = new AuthRecord(network, authMethod, rc.innerPrefix, rc.outerPrefix, usidEnabled, false, false);
			}
			
			subset = recordSubsets.get(rc.priority);
			if (subset == null)
			{
				subset = new ArrayList<AuthRecord>();
				recordSubsets.put(rc.priority, subset);
			}
			
			subset.add(timeRecord);
		}
		
		List<AuthRecord> all = new ArrayList<AuthRecord>();
		Set<String> dupes = new HashSet<String>();
		// Records are emitted by priority in declaration order. The dedupe key is toString, so two
		// candidates with the same access type and the same placeholder NAI keep only the first;
		// for example, two networks with equal auth format and prefixes collapse to one.
		Priority[] prios = Priority.values();
		
		for (Priority p : prios)
		{
			subset = recordSubsets.get(p);
			if (subset != null)
			{
				for (AuthRecord t : subset)
				{
					String dmy = t.toString(context);
					if (!dupes.contains(dmy))
					{
						all.add(t);
						dupes.add(dmy);
					}
				}
			}
		}
		
		return all;
	}
	
	public AuthRecordList buildAuthRecords(Context context, NetworkRecordList networks)
	{
		List<AuthRecord> authRecords = new LinkedList<AuthRecord>();
		List<RecordCandidate> candidates = new ArrayList<AuthRecordBuilder.RecordCandidate>();
		List<RecordCandidate> temp;
		RecordCandidate candidate;
		String contract;
		
		for(NetworkRecord nr : networks)
		{
			// Selection is by AccessType ordinal: ordinals 0, 1, 10 and anything above 12 pass
			// through unchanged, so reordering that enum changes which networks are expanded.
			boolean collecting = false;
			
			// access types (by ordinal) whose candidates are evaluated against the rate policy
			switch (NetworkUtil.getAccessType(nr.authMethod).ordinal())
			{
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
					collecting = true;
					break;
				default:
					break;
			}
			
			if (collecting)
			{
				temp = new ArrayList<AuthRecordBuilder.RecordCandidate>();
				candidate = new RecordCandidate(nr);
				
				// Policy matching runs only once a policy is loaded and the network lists at least
				// one prefix or suffix.
				if (loaded && (nr.supportedPrefixes != null && nr.supportedPrefixes.length != 0 ||
					nr.supportedSuffixes != null && nr.supportedSuffixes.length != 0))
				{
					String match, found;
					boolean needAnother = true;
					ArrayList<String> prefixes = toArrayList(nr.supportedPrefixes);
					ArrayList<String> suffixes = toArrayList(nr.supportedSuffixes);
					
					// Each pass emits one candidate and removes at least one entry it used, so the
					// loop ends. For example, with prefixes [A, B], no suffixes and primaryPrefix
					// "b", pass 1 yields B at Normal. Unless the contract stops the loop, pass 2
					// matches nothing and falls back to A at Low.
					while (!prefixes.isEmpty() || !suffixes.isEmpty())
					{
						boolean matched = false;
						match = policy.primaryPrefix;
						found = findIgnoreCase(match, prefixes);
						if (found != null)
						{
							candidate.innerPrefix = found;
							candidate.priority = Priority.Normal;
							matched = true;
						}
						
						match = policy.secondaryPrefix;
						found = findIgnoreCase(match, suffixes);
						if (found != null)
						{
							candidate.outerPrefix = found;
							candidate.priority = Priority.Normal;
							matched = true;
						}
						
						// The fallback applies only when neither side matched; a one-sided match
						// leaves the other side null.
						if (candidate.innerPrefix == null && candidate.outerPrefix == null)
						{
							// just go with what we have
							if (prefixes.size() > 0)
							{
								candidate.innerPrefix = prefixes.get(0);
							}
							
							if (suffixes.size() > 0)
							{
								candidate.outerPrefix = suffixes.get(0);
							}
							
							candidate.priority = Priority.Low;
						}
						
						temp.add(candidate);
						
						// The network's extraInfo controls the loop. "*" stops after the first
						// candidate. After a policy match, the loop stops when the contract is "T"
						// under Time or "V" under Volume. Every other case continues to the next
						// pass.
						contract = nr.extraInfo;
						
						if ("*".equals(contract))
						{
							// wildcard contract - only a single (the last) iteration here
							needAnother = false;
						}
						else if (matched)
						{
							switch (rateType)
							{
								case Time:
									needAnother = !contract.equals("T");
									break;
								case Volume:
									needAnother = !contract.equals("V");
									break;
								default:
									needAnother = true;
									break;
							}
						}
						else // no policy match, contract doesn't matter
						{
							needAnother = true;
						}
						
						if (!needAnother)
						{
							break;
						}
						
						// Removing the used entries keeps the next pass from picking them again.
						if (candidate.innerPrefix != null && prefixes.size() > 0)
						{
							prefixes.remove(candidate.innerPrefix);
						}
						if (candidate.outerPrefix != null && suffixes.size() > 0)
						{
							suffixes.remove(candidate.outerPrefix);
						}
						candidate = new RecordCandidate(nr);				
					}
				}
				else
				{
					// not our business, use the records as they are
					candidate.priority = Priority.High;
					// These candidates use the network's own prefix and suffix.
					candidate.innerPrefix = nr.getPrefix();
					candidate.outerPrefix = nr.suffix;
					temp.add(candidate);
				}
				
				// add all candidates for this network
				candidates.addAll(temp);
			}
			else
			{
				// force previous network candidates to be evaluated and added
				if (!candidates.isEmpty())
				{
					// Flushing here confines ordering and dedupe to each run of consecutive
					// selected networks; they never reach across a pass-through network.
					authRecords.addAll(createRecords(context, candidates));
					candidates.clear();
				}
				
				// this network is not for us, but keep it in line
				authRecords.add(new AuthRecord(nr));
			}
		}
		
		// Flushes candidates from selected networks at the end of the list.
		if (!candidates.isEmpty())
		{
			authRecords.addAll(createRecords(context, candidates));
		}
		
		// Carries the input list's exclusive flag over to the result.
		return new AuthRecordList(authRecords, networks.exclusive);
	}
	
	public final void loadContract(String profileDir)
	{
		// Defaults are restored before parsing, so a missing Contract.xml leaves contract "0.V0"
		// and rate type Time.
		contractId = "0.V0";
		instance.rateType = LimitType.Time;
		FileInputStream istream = null;
		RateSelectorParser ctc = new RateSelectorParser(profileDir, this);
		try
		{
			// The parser's contractName is prefixed directly to the file name.
			File cmf = new File(ctc.contractName + "Contract.xml");
			if (cmf.exists())
			{
				istream = new FileInputStream(cmf);
				ctc.readXML(istream);
			}
		}
		catch (Exception e)
		{
			Logger2.error("OM.ContractXml", String.format("%s does not exist", "Contract.xml"));
		}
		finally
		{
			Config.close(istream);
		}
	}

	public String getContractId()
	{
		// With the defaults this returns "&contractid=0.V0".
		return "&contractid=" + contractId;
	}

	public void setPreferedRateSelectionType(LimitType rateSelectionType)
	{
		// Only rateType changes here; policy is re-picked from policiesByRateType when init runs.
		ConnectionLogger.info("OM.AuthRecordBuilder", new Object[]{"Preferred rate type = " + rateSelectionType.name()}); 
		this.rateType = rateSelectionType;
	}

}
