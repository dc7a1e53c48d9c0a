/*
 * Rewrites attributes of one record in place, using groups of rules. For each group that has a key
 * and at least one rule, the key is turned by ClientUtil.getSqmFileName into an attribute name,
 * and the group is skipped when the record lacks that attribute. The group's rules are tried in
 * order, and the first rule that applies and yields a value overwrites that attribute, which ends
 * the group. A replace rule takes a static string or another attribute's value and may encrypt,
 * hash or keep it. A discard rule blanks the attribute.
 */
package app.sqm.filter;

import android.util.Base64;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.sqm.SqmRecord;
import app.sqm2.ClientUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SqmFilter
{
	public String recordType;							// Record type to which this SQMFilter applies
	/**
	 * Read by SqmFilterManager.isRecordingDisabled when it looks for a discard rule; applyFilter
	 * works only on groups.
	 */
	public ArrayList<SqmFilterRule> filterRules = new ArrayList<SqmFilterRule>();
	public String discardValue;							// If discardValue contains empty string, recording is disabled for that filter
	/**
	 * Each group targets one attribute, and groups are processed in list order.
	 */
	public ArrayList<SqmFilterGroup> groups=new ArrayList<SqmFilterGroup>();
	
	/** Applies SQMFilter based on groups which containing SQM rules to the provided sqmRecord/
	 *  NOTE: This class will modify the provided sqmRecord,
	 *  hence caller is advised to pass in a copy
	 *  @param sqmRecord    the record on which the SQMFilter rules are applied
	 */
	public void applyFilter(SqmRecord sqmRecord)
	{
		// The sub-record type serves both to resolve attribute names and as input to each rule's
		// conditions.
		String subRecordType=sqmRecord.getSubRecType();

		// The loop variable has the same name as the field, so inside the loop groups means the
		// current group.
		for (SqmFilterGroup groups: groups)
		{
			String filterRecordType = this.recordType;
			// A group with no key or no rules has nothing to target or apply, so it is skipped.
			if(StringUtils.isNullOrEmpty(groups.key)||groups.rules.size()<=0)
			   continue;
			// The attribute name comes from the key together with this filter's record type and
			// the record's sub-record type.
			String existingSqmFileName = ClientUtil.getSqmFileName(groups.key, filterRecordType, subRecordType);

			// Only attributes already in the record are rewritten; no rule adds a new one.
			if (StringUtils.isNullOrEmpty(existingSqmFileName) || !sqmRecord.containsAttribute(existingSqmFileName))
			{
				continue;
			}
			for (SqmFilterRule rule: groups.rules)
			{
				String newSqmAttributeValue = null;
				boolean valueFound = false;
				StringBuffer attributeData = new StringBuffer();
				boolean conditionSatisfied=false;
				// The size check keeps an empty list out of checkConditions. The next test treats
				// an empty list as "always applies", so both paths agree.
				if (rule.conditions!=null && rule.conditions.size()>0 &&  rule.checkConditions(sqmRecord, subRecordType))
				{
					conditionSatisfied=true;
				}
				if((rule.conditions==null || rule.conditions.size()<=0)||(conditionSatisfied==true))
				{
					if (rule.getType() != null)
					{
						valueFound = false;
						switch (rule.getType())
						{
							case replace:
								StringBuffer sourceAttributeData = new StringBuffer();
							// With no dataSource, or one other than static or sqmelement,
							// valueFound stays false and the next rule is tried.
							if (!StringUtils.isNullOrEmpty(rule.dataSource))
							{
								// For static, sourceName itself becomes the new value.
								if (rule.dataSource.equalsIgnoreCase("static")) {
									Logger2.debug(rule.logTag, "DataSource=", "static");
									if (!StringUtils.isNullOrEmpty(rule.sourceName)) {
										sourceAttributeData.append(rule.sourceName);
										valueFound = true;
									}
								}
								else if (rule.dataSource.equalsIgnoreCase("sqmelement"))
								{
									Logger2.debug(rule.logTag, "DataSource=", "sqmelement");
									Logger2.debug(rule.logTag, "sourceAttributeName=", rule.sourceName);
									if (!StringUtils.isNullOrEmpty(rule.sourceName))
									{
										// For sqmelement, sourceName is resolved like a group key,
										// and the value is copied only if the record has that
										// attribute.
										String sourceAttributeName = ClientUtil.getSqmFileName(rule.sourceName, filterRecordType, subRecordType);

										if (!StringUtils.isNullOrEmpty(sourceAttributeName) && sqmRecord.containsAttribute(sourceAttributeName))
										{
											sourceAttributeData.append(sqmRecord.getAtrributeValue(sourceAttributeName));
											valueFound = true;
										}
									}
								}

							}

								if (valueFound)
								{
									newSqmAttributeValue = sourceAttributeData.toString();
									// Encoding is skipped for an empty value or an unset encoding.
									// In that case the source value is written as is, so an empty
									// source blanks the target.
									if ((!StringUtils.isNullOrEmpty(newSqmAttributeValue)) && (!StringUtils.isNullOrEmpty(rule.encoding)))
									{
										if (rule.encoding.equalsIgnoreCase("encrypted"))
										{
											try
											{
												byte[] crc = new byte[]{};
												String encryptedSQmAttributeData =
														ClientUtil.encryptAesCbc(crc,
																crc, newSqmAttributeValue);
												// encryptionPrefix defaults to empty, so by default
												// only the ciphertext is stored.
												newSqmAttributeValue = rule.encryptionPrefix + encryptedSQmAttributeData;
											}

											catch (Exception e)
											{
												// On any encryption failure an empty string is
												// written instead of the source value.
												newSqmAttributeValue = "";
												Logger2.info(rule.logTag, e.getMessage());
											}
										}
										else if (rule.encoding.equalsIgnoreCase("hashed"))
										{
											String hashedData = null;
											try
											{
												MessageDigest messagedigest = MessageDigest.getInstance("");
												byte[] attributeDataBytes = newSqmAttributeValue.getBytes();
												messagedigest.update(attributeDataBytes, 0, attributeDataBytes.length);
												byte[] finalValue = messagedigest.digest();
												// NO_WRAP keeps the Base64 digest on one line with
												// no trailing newline.
												hashedData = Base64.encodeToString(finalValue, Base64.NO_WRAP);
											}
											catch (NoSuchAlgorithmException e)
											{
												Logger2.error("SqmFilterUtil", e.getMessage());
											}
											// hashPrefix defaults to empty, so by default only the
											// encoded digest is stored.
											newSqmAttributeValue = new StringBuilder().append(rule.hashPrefix).append(hashedData).toString();
			
										}
										else if (rule.encoding.equalsIgnoreCase("plain"))
										{
										}
										else
										{
											// An unrecognised encoding yields null, so this rule
											// writes nothing and the next rule in the group is
											// tried.
											newSqmAttributeValue = null;
										}
									}
			
								}
								break;

							case discard:
								// The empty string still counts as a value, so discard blanks the
								// attribute and ends the group.
								newSqmAttributeValue = "";
								break;			

							default:
								newSqmAttributeValue = null;
								break;
						}
						// Only null means "no value"; an empty string is written like any other
						// value.
						if (newSqmAttributeValue != null)
						{
							valueFound = true;
							attributeData.append(newSqmAttributeValue);
						}
						else
						{
							valueFound = false;
						}
					}
					else
					{
						valueFound = false;
					}
			
					// The first rule to produce a value wins. The break leaves the rule loop, so
					// later rules in this group never run.
					if (valueFound)
					{
						sqmRecord.setAttribute(existingSqmFileName, attributeData.toString());
						break;
					}
				}
			}
		}
	}
}
