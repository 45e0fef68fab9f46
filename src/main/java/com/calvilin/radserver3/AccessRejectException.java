package com.calvilin.radserver3;

/**
 * This exception is thrown when a user is to be rejected.<br>
 * The reason for the rejection will appear in the error log.
 * <br>
 * The AccessImpl object should use this exception if the
 * user's username is not found in the database or the username exists,
 * but the password supplied is incorrect, etc.  
 */
public class AccessRejectException extends Exception {
   private AttributeList attributeList;
   private String message;

   /**
	* Instantiates this exception with a message.
	*/		
	
   public AccessRejectException(String message) {
      this.message = message;
   }
      
   /**
	* Returns the message specified at construction.
	*/		
	
   public String toString()
   {
      return StringDecoder.toString("") + message;
   }
   
   public void setAttributes(Attribute[] list) {
      this.attributeList = new AttributeList(list);
   }
   
   public void setAttributes(AttributeList list) {
      this.attributeList = list;
   }
   
   public AttributeList getAttributeList() {
      return this.attributeList;
   }
	
   public String getMessage() {
      return this.message;
   }

}
