/*
 * Wraps an accounting request and renders its request attributes as text log entries in three
 * layouts: getLivingstonEntry, getMSNTEntry and getSyslogEntry. Each formatter reads the inherited
 * request attribute list and stamps the current time, while getNASAddress supplies the NAS address
 * and falls back to the packet's source address. Both constructors set response type 5, so replies
 * are Accounting-Responses. The Livingston and MS-NT formatters call convertToTunnel on
 * tunnel-typed attributes, which changes those attribute objects in place. setDateFormat must be
 * called before getTime for a custom pattern to take effect.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class AccountingInfo extends PacketInfo {
   /**
    * Used only by getTime, where a new SimpleDateFormat is built from it on each call, so a
    * pattern it rejects fails there and not in setDateFormat.
    */
   private String dateFormat = StringDecoder.toString("");
   
   public static final int SHOW_NAMES = 1;
   public static final int SHOW_NUMBERS = 2;
   public static final int SHOW_NOTHING = 3;
   public static final int TIME1 = -1;
   public static final int TIME2 = -2;

   protected AccountingInfo() {
      // Set in both constructors so every instance, however built, answers with an
      // Accounting-Response.
      super.setResponseType(5);	// Accounting-Response
   }
   
   protected AccountingInfo(RADIUSSession session, ServerConfig config) {
      super(session, config);
      super.setResponseType(5);	// Accounting-Response
   }
   
   public void setDateFormat(String format) {
      this.dateFormat = format;
   }
   
   public AttributeList getClassAttributeList() {
      return super.getRequestAttributeList().getAttributeList(25);	// Class
   }

   public String getNASAddress() {
      InetAddress address = getRequestAttributeList().getIPAttribute(4);	// NAS-IP-Address
      // Without a NAS-IP-Address attribute, the address the packet came from stands in for the
      // NAS.
      if (address == null) address = getSourceAddress();
      return address.getHostAddress();
   }

   public String getTime() {
      Date currentDate = new java.util.Date();
      SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
      return formatter.format(currentDate);
   }

   public String getSessionID() {
      String sessionId = getRequestAttributeList().getStringAttribute(44);	// Acct-Session-Id
      if (sessionId == null) sessionId = StringDecoder.toString("");
      return sessionId;
   }

   public Date getAcctDelayDate(Attribute attribute) {
      // subtract the acct-delay from the current time
      long timeNow = System.currentTimeMillis();
      // Acct-Delay-Time is in seconds; multiplying by 1000L keeps the product in long, so a delay
      // of 3,000,000 s does not wrap as an int would. With a delay of 30, the date returned is
      // 30,000 ms before now.
      long delayMillis = (attribute.getInt() * 1000L);
      long delayTime = timeNow - delayMillis;
      return new Date(delayTime);
   }
   
   public String getLivingstonEntry() {
      Date currentDate = new java.util.Date();
      String time = (new SimpleDateFormat(StringDecoder.toString(""))).format(currentDate);
      
      StringBuffer result = new StringBuffer();

      result.append(time).append('\n');
      
      AttributeList list = getRequestAttributeList();
      // Keeps the entry naming its NAS even when the request omits attribute 4, by writing the
      // source address on its own line.
      if (list.exists(4) == false) {	// NAS-IP-Address
   	  result.append(StringDecoder.toString("")).append(getSourceAddress().getHostAddress()).append('\n');
      }
      
      for (Enumeration en=list.elements(); en.hasMoreElements();) {
	 Attribute attribute = (Attribute) en.nextElement();
	 int tag = attribute.getTag();
	 
	 result.append('\t');
	 result.append(AttributeName.lookup(tag)).append(StringDecoder.toString(""));
   
	 int dataType = attribute.getDataType();
	 // A data type with bit 32 set, such as 33 (33 & 32 = 32), or an attribute already flagged as
	 // tunnel, is converted in place and its tunnel tag is printed before the value.
	 if ((dataType & 32) == 32 || attribute.isTunnelAttribute()) {
    	  attribute.convertToTunnel();
    	  result.append(attribute.getTunnelTag()).append(' ');
	 }
   
	 // bit 32 of the data type marks the tunnelled variant
	 switch (dataType) {
	 // Each case pairs a base data type with its tunnel variant, which is 32 higher: 1 with 33, 16
	 // with 48, and so on.
	 case 1:
	 case 33:
	 {
	    int value = attribute.getInt();
	    String sval = AV.lookup(tag, value);
	    // An empty string from AV.lookup means no symbolic name exists for this tag and value, so
	    // the raw number is printed instead.
	    if (!sval.equals("")) result.append(sval);
	    else result.append(value);
	    break;
	 }
	 case 16:
	 case 48:
	 {
	    result.append(attribute.getIP().getHostAddress());
	    break;
	 }
	 case 8:
	 case 40:
	 {
	    // The attribute holds seconds since the epoch, while Date takes milliseconds.
	    result.append(new java.util.Date(attribute.getInt() * 1000L));
	    break;
	 }
	 case 4:
	 case 6:
	 case 36:
	 case 38:
	 {
	    // Text is written as-is only when printable; otherwise the raw bytes are written in hex.
	    if (attribute.isPrintable()) {
               result.append(attribute.getString());
            }
            else {
               result.append(Util.toHexString(attribute.getAttributeData()));
            }
	    break;
	 }
	 case 2:
	 case 34:
	 {
	    if (attribute.isTunnelAttribute()) {
	       result.append(Util.toHexString(attribute.getTunnelValue()));
	    }
	    else {
	       result.append(Util.toHexString(attribute.getAttributeData()));
	    }
	    break;
	 }
	 case 0:
	 {
	    result.append(Util.toHexString(attribute.getAttributeData()));
	    break;
	 }
	 default:
	 }
	 result.append('\n');
      }
      result.append('\n');
      return result.toString();
   }

   public String getMSNTEntry() {
      Date currentDate = new java.util.Date();
      String stamp = (new SimpleDateFormat(StringDecoder.toString(""))).format(currentDate);
      String leadingStamp = (new SimpleDateFormat(StringDecoder.toString(""))).format(currentDate);
      
      StringBuffer result = new StringBuffer();
		
      result.append(getNASAddress()).append(',');		// NAS IP address
      result.append(getUserName()).append(',');	// User name
	  
      // Two renderings of the same instant, each from its own decoded pattern, precede the server
      // name.
      result.append(leadingStamp).append(',');
      result.append(stamp).append(',');
      result.append(StringDecoder.toString(""));
      result.append(getServerName()).append(',');	// server name
	  
      AttributeList list = getRequestAttributeList();
      for (Enumeration en=list.elements(); en.hasMoreElements();) {
	 Attribute attribute = (Attribute) en.nextElement();

	 int attributeTag = attribute.getTag();
	 
	 // Skip the user name and the NAS address, both were written above
	 if (attributeTag == 1 || attributeTag == 4) {
	    continue;
	 }
	 
	 result.append(attribute.getTag()).append(',');
	 
	 // Any four-byte value is printed as an integer whatever its declared type, so four-character
	 // strings also come out as numbers.
	 if (attribute.getDataLength() == 4) {
	    result.append(attribute.getInt()).append(',');
	 }
	 else {
	    if ((attribute.getDataType() & 32) == 32) {
	       attribute.convertToTunnel();
	    }
	    if (attribute.isTunnelAttribute()) {
     	       result.append(attribute.getTunnelTag()).append(' ');
	    }
	    if (attribute.isPrintableAscii()) {
	       result.append(attribute.getString());
	    }
	    else if (attribute.isTunnelAttribute()) {
	       // For tunnel attributes the hex covers only the tunnel value and not the whole
	       // attribute data.
	       result.append(StringDecoder.toString("")).append(Util.toHexString(attribute.getTunnelValue()));
	    }
	    else {
   	       result.append(StringDecoder.toString("")).append(Util.toHexString(attribute.getAttributeData()));
	    }
	    result.append(',');
	 }
      }
      // Every field appended above ends with a comma, including the server name, so the final
      // character is always a comma; replacing it ends the record with a newline.
      result.setCharAt(result.length() - 1, '\n');

      return result.toString();
   }

   public String getSyslogEntry() {
      Date currentDate = new java.util.Date();
      AttributeList list = getRequestAttributeList();
      
      String time = (new SimpleDateFormat(StringDecoder.toString(""))).format(currentDate);
      list.getInt(5);
      list.getStringAttribute(44);

      StringBuffer result = new StringBuffer();

      result.append(time).append(' ');
      result.append(getNASAddress()).append(StringDecoder.toString(""));		//  NAS IP
      result.append(list.getInt(5)).append(' ');	// NAS-Port
      result.append(list.getStringAttribute(44)).append(StringDecoder.toString(""));	// Acct-Session-Id
      result.append(getUserName()).append(' ');								// User-Name
 
      // Each optional field is written only when its attribute is present and, for enumerated
      // ones, only when AV.lookup finds a name for the value.
      if (list.exists(40)) {		// Acct-Status-Type
	 String sval = AV.lookup(40, list.getInt(40));
	 if (!sval.equals("")) {
	    result.append(sval).append(' ');
	 }
      }
      if (list.exists(61)) {	// NAS-Port-Type
	 String sval = AV.lookup(61, list.getInt(61));
	 if (!sval.equals("")) {
	    result.append(StringDecoder.toString("")).append(sval).append(' ');
	 }
      }
      if (list.exists(7)) {		// Framed-Protocol
	 String sval = AV.lookup(7, list.getInt(7));
	 if (!sval.equals("")) {
	    result.append(StringDecoder.toString("")).append(sval).append(' ');
	 }
      }
      if (list.exists(6)) {		// Service-Type
	 String sval = AV.lookup(6, list.getInt(6));
	 if (!sval.equals("")) {
	    result.append(StringDecoder.toString("")).append(sval).append(' ');
	 }
      }
      if (list.exists(14)) {	// Login-IP-Host
	 String sval = list.getIPAttribute(14).getHostAddress();
	 result.append(StringDecoder.toString("")).append(sval).append(' ');
      }
      if (list.exists(77)) {		// Connect-Info
	 String sval = list.getStringAttribute(77);
	 if (sval != null) {
	    result.append(StringDecoder.toString("")).append(sval).append(' ');
	 }
      }
      if (list.exists(77)) {
	 list.getInt(77);
	 result.append(StringDecoder.toString("")).append(list.getInt(77)).append(' ');
      }
      if (list.exists(49)) {	// Acct-Terminate-Cause
	 String sval = AV.lookup(49, list.getInt(49));
	 if (!sval.equals("")) {
	    result.append(StringDecoder.toString("")).append(sval).append(' ');
	 }
      }
      
      result.append('\n');
      
      return result.toString();
   }


  /**
	* Returns the module object previously set in this AccountingInfo object.
	*/	

    public Object getModule () { 
       // Returns the module held by the inherited config, shared with whatever set it there.
       return config.module;
    }

}
