/*
 * Builds a list of SqmFilter records from SQMFilters XML as start and end tags arrive. A Record
 * start tag creates the record that later Rule and native Element tags attach to. A Rule tag
 * replaces currentRule, and each condition tag and Value end tag applies to the rule opened last.
 * Because these links live in fields, the XML must open a Record before its Rules or Elements, and
 * an Element before its native Rules. Custom element paths are recognised but build nothing, and
 * processXml returns true on every event.
 */
package app.config;

import app.sqm.filter.ConnectionStatusCondition;
import app.sqm.filter.DirectoryCondition;
import app.sqm.filter.EqualsCondition;
import app.sqm.filter.FilterAction;
import app.sqm.filter.FilterCondition;
import app.sqm.filter.NeverSatisfiedCondition;
import app.sqm.filter.SqmFilter;
import app.sqm.filter.SqmFilterGroup;
import app.sqm.filter.SqmFilterRule;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for the SQMFilters configuration file.
 * This parser collects SqmFilter records.
 * 
 */
public class SqmFilterParser extends XmlConfigParser{

	public static final PolicyFileName sqmFiltersDescriptor = new PolicyFileName("SQMFilters", "XML");

	/**
	 * Reused by every branch for the attribute just read, so it holds only the latest one.
	 */
	public String currentValue;

	/**
	 * The record that Rule and native Element tags attach to; it is replaced at each Record start
	 * tag.
	 */
	public SqmFilter   currentRecord;
	/**
	 * The rule that condition tags and Value text go to, whether it came from a record's Rules or
	 * an Element's Rules.
	 */
	public SqmFilterRule currentRule;
	
	// Group filter for native elements
	public SqmFilterGroup currentElement;

	// Supported Paths
	public final String[] recordPath = { "SQMFilters", "Records", "Record" };
	public final String[] rulePath = { "SQMFilters", "Records", "Record", "Rules", "Rule" };
	public final String[] ruleValuePath = { "SQMFilters", "Records", "Record", "Rules", "Rule", "Value" };
	public final String[] connectionTypePath = { "SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "ConnectionType" };
	public final String[] provisionerTypePath = { "SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "ProvisionerType" };
	public final String[] mediaTypePath = { "SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "MediaType" };
	public final String[] applicationTypePath = { "SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "ApplicationType" };
	
	// Group filter for native elements
	public final String[] nativeElementPath = { "SQMFilters", "Records", "Record", "NativeElements", "Element" };
	public final String[] nativeRulePath = { "SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule" };
	public final String[] nativeRuleValuePath = { "SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule", "Value" };
	public final String[] nativeConnectionTypePath = { "SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule", "Conditions", "ConnectionType" };
	public final String[] nativeProvisionerTypePath = { "SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule", "Conditions", "ProvisionerType" };
	public final String[] nativeMediaTypePath = { "SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule", "Conditions", "MediaType" };
	public final String[] nativeApplicationTypePath = { "SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule", "Conditions", "ApplicationType" };
	
	// Group filter for custom elements 
	public final String[] customRulePath = { "SQMFilters", "Records", "Record", "CustomElements", "Element", "Rules", "Rule" };
	public final String[] customRuleValuePath = { "SQMFilters", "Records", "Record", "CustomElements", "Element", "Rules", "Rule", "Value" };
	
	// SQMFilter Records
	public ArrayList<SqmFilter> records = new ArrayList<SqmFilter>();

	/**
	 * Creates a fresh rule and fills it from the tag's attributes; the caller then adds it to a
	 * record or a group. The type attribute must be present: discard or replace, in any case, sets
	 * the action, and any other value leaves it null. visibility is stored in encoding and
	 * dataSource is stored as read, null if absent.
	 */
	public final void parseRuleAttributes(XmlPullParser xmlPullParser) {
		currentRule = new SqmFilterRule();

		// Attribute: type
		currentValue = xmlPullParser.getAttributeValue(null, "type");
		currentRule.action = currentValue.equalsIgnoreCase(FilterAction.discard.toString()) ? FilterAction.discard
				: currentValue.equalsIgnoreCase(FilterAction.replace.toString()) ? FilterAction.replace
						: null;

		// Attribute: visibility
		currentValue = xmlPullParser.getAttributeValue(null, "visibility");
		currentRule.encoding = currentValue;

		// Attribute: dataSource
		currentValue = xmlPullParser.getAttributeValue(null, "dataSource");
		currentRule.dataSource = currentValue;
	}


	/*
	 * Callback method called by XmlConfigParser. Return true if successful,
	 * false otherwise. Parsing will be terminated if false is returned.
	 * 
	 * @see app.config.XmlConfigParser#processXml(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public boolean processXml(
		XmlPullParser xmlPullParser
		) throws XmlPullParserException {

		switch (xmlPullParser.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(recordPath)) {
				// Process Record start element
				currentRecord = new SqmFilter();
				// Added to records at once; attributes that are absent are stored as null.
				records.add(currentRecord);

				// Attribute: type
				currentValue = xmlPullParser.getAttributeValue(null, "type");
				currentRecord.recordType = currentValue;
				
				// Attribute: collect
				currentValue = xmlPullParser.getAttributeValue(null, "collect");
				currentRecord.discardValue = currentValue;
			}
			else if (isCurrentPath(rulePath)) {
				// Create a new SQMFilterRule object and set current rule
				parseRuleAttributes(xmlPullParser);
				currentRecord.filterRules.add(currentRule);
			}
			else if (isCurrentPath(connectionTypePath) || isCurrentPath(nativeConnectionTypePath)) {
				// Attribute: value
				currentValue = xmlPullParser.getAttributeValue(null, "value");
				// Each condition tag becomes a different FilterCondition subclass holding the
				// value attribute: ConnectionType gives ConnectionStatusCondition, ApplicationType
				// gives NeverSatisfiedCondition, MediaType gives EqualsCondition and
				// ProvisionerType gives DirectoryCondition.
				FilterCondition con = new ConnectionStatusCondition();
				con.conditionValue = currentValue;
				// The same check covers record and native paths, so the condition goes to the last
				// rule opened in either place.
				currentRule.conditions.add(con);
			}
			else if (isCurrentPath(applicationTypePath) || isCurrentPath(nativeApplicationTypePath)) {
				// Attribute: value
				currentValue = xmlPullParser.getAttributeValue(null, "value");
				FilterCondition con = new NeverSatisfiedCondition();
				con.conditionValue = currentValue;
				currentRule.conditions.add(con);
			}
			else if (isCurrentPath(mediaTypePath) || isCurrentPath(nativeMediaTypePath)) {
				// Attribute: value
				currentValue = xmlPullParser.getAttributeValue(null, "value");
				FilterCondition con = new EqualsCondition();
				con.conditionValue = currentValue;
				currentRule.conditions.add(con);
			}
			else if(isCurrentPath(provisionerTypePath) || isCurrentPath(nativeProvisionerTypePath)){
				// Attribute: value
				currentValue = xmlPullParser.getAttributeValue(null, "value");
				FilterCondition con = new DirectoryCondition();
				con.conditionValue = currentValue;
				currentRule.conditions.add(con);
			}
			
			// Native element case <NativeElement> - Start tag
			else if (isCurrentPath(nativeElementPath)) {
				
				// A native Element becomes a group keyed by its xpath attribute and attached to
				// the current record; its rules go to the group, not to filterRules.
				currentElement = new SqmFilterGroup();
				currentRecord.groups.add(currentElement);
				
				// Attribute: xpath
				currentValue = xmlPullParser.getAttributeValue(null, "xpath");
				currentElement.key = currentValue;
				
			}
			// Native element case <NativeElement> : Rules tree
			else if(isCurrentPath(nativeRulePath)){
				
				parseRuleAttributes(xmlPullParser);
				currentElement.rules.add(currentRule);
			}
			// Custom element case <CustomElement> - Start tag
			else if (isCurrentPath(customRulePath)) {
			}
			else if (isCurrentPath(customRuleValuePath)) {
			}
			break;

		case XmlPullParser.END_TAG:

			// Value text names the rule's source and goes to the most recently opened rule,
			// whether record or native.
			if (isCurrentPath(ruleValuePath) ||isCurrentPath(nativeRuleValuePath)) {
				// Set current rule's sourceName
				currentRule.sourceName = currentText;
			}

			break;
		}

		return true;
	}
}
