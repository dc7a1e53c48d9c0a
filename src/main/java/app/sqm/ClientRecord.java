/*
 * Builds the XML client record from the record's stored attributes and says where it is written.
 * getFormattedRecord puts together one clientList element from several parts: the clientId
 * element, an optional companyId element, an environment block filled by addAttribute, the install
 * id, and the raw product, component and profile values. networkDirectories and hostDevice are
 * added only when non-empty. appendFile returns false, and both file-name methods return the same
 * sqm_client.xml path in the private SQM directory, which SqmDataCollector uses when it writes the
 * record.
 */
package app.sqm;

import android.content.Context;

import app.device.state.StringUtils;

import java.io.File;

  public class ClientRecord extends BaseRecord implements SqmRecord{
	
	public String recType;
	public String subRecType;
	@Override
	public String getRecType()
	{
		return recType;
	}
	@Override
	public String getFormattedRecord(Context context) {

		String str = "";
		String timeStamp = getAttribute("timestamp");

		str += String.format("<clientId timestamp=\"%s\">%s</clientId>", timeStamp, getAttribute("clientId"));

		// Adding CompanyId to client record
		String companyId = getAttribute("companyId");
		String cmpIdStr = "";
		if( !StringUtils.isNullOrEmpty(companyId))
		{
			cmpIdStr = String.format("<companyId>%s</companyId>", companyId);
		}

		StringBuffer stbr = new StringBuffer(256);
		addAttribute(stbr,"locale");
		addAttribute(stbr,"os");
		addAttribute(stbr,"osVersion");

		// Placeholders fill in order: the clientId block, the companyId block (an empty string
		// when the attribute is missing), the environment elements, install id, product,
		// components and profiles. The last two are the optional elements, each replaced by an
		// empty string when its raw value is null or empty.
		str = String.format("<clientList><client>%s %s <environment>%s</environment> <installId>%s</installId> <products><product>%s %s</product></products> <profiles>%s</profiles> %s %s</client></clientList>",
				           str, cmpIdStr, stbr.toString(), getAttribute("installid"), getRawAttribute("product"), getRawAttribute("productcomponents"), getRawAttribute("profiles"),
				(StringUtils.isNullOrEmpty(getRawAttribute("networkDirectories")) ? "" : String.format("<networkDirectories>%s</networkDirectories>", getRawAttribute("networkDirectories"))),
				(StringUtils.isNullOrEmpty(getRawAttribute("hostDevice")) ? "" : String.format("<hostDevice>%s</hostDevice>",getRawAttribute("hostDevice"))));
		return str;
	}

	@Override
	public boolean appendFile()
	{
		return false;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_client.xml").toString();
	}

	@Override
	public String getFileName(Context context)
	{
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_client.xml").toString();
	}
	/**
	 * Appends "<name>value</name>" and a newline only for a non-null, non-empty value, so a
	 * missing locale, os or osVersion leaves no empty tag in the environment block.
	 */
	public void addAttribute(StringBuffer stbr , String attrName)
	{
		String value = getAttribute(attrName);
		if(value != null && value.length() > 0)
		{
			stbr.append(String.format("<%s>%s</%s>\n", attrName, value,attrName ));
		}
	}
	@Override
	public boolean containsAttribute(String attrName){
		return containsKey(attrName);
	}
	@Override
	public String getAtrributeValue(String attrName){
		return get(attrName);
	}
	@Override
	public String getSubRecType() {
		return subRecType;
	}
	
   /**
    * Two objects count as equal when their toString results match; a null argument is never equal.
    */
   @Override
   public synchronized boolean equals(final Object obj) {
      return obj != null && this.toString().equals(obj.toString());
   }

}
