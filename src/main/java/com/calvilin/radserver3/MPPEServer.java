/*
 * Builds Microsoft vendor-specific attributes (vendor 311) that carry MPPE key material from an
 * MS-CHAP password or hash, from an MS-CHAPv2 exchange, or from keys supplied by the caller. Each
 * create method derives or copies the key bytes, wraps them in VendorSpecific objects, and puts
 * the two policy attributes from createDefaultVendorAttributes at the end of any non-empty array
 * it returns. The caller then passes that array to encode with the shared secret and response
 * bytes. encode replaces the plain key data in place and returns the same array.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.RadRand;

/**
 * MPPEServer.java - Creates and encodes MPPE key attributes
 *
 */
public final
class MPPEServer {

	/** MPPE 40-bit Keys */
public static final int KEY_40 = 40;

	/** MPPE 56-bit Keys */
public static final int KEY_56 = 56;

	/** MPPE 128-bit Keys */
public static final int KEY_128 = 128;



/**
 * With NTHashProvided set, NTHash must hold at least 16 bytes and only the first 16 are used;
 * otherwise it is treated as a password, converted to Unicode and hashed. The 32-byte keys value
 * holds 8 bytes of the LM hash, then 16 bytes of the hash of the NT hash; bytes 24 to 31 stay
 * zero.
 */
public
VendorSpecific[] createMPPEKeys( byte[] NTHash, boolean NTHashProvided) 
                        throws RADIUSException
{
MSChapV2 chap = new MSChapV2();

byte[] NTHashHash;
byte[] unicodeHash;

if ( NTHashProvided) {

  unicodeHash = new byte[16];
  System.arraycopy( NTHash, 0, unicodeHash, 0, 16);
  }
else {
  byte[] unicodePass;

  unicodePass = chap.toUnicode( NTHash);
  unicodeHash = chap.NtPasswordHash( unicodePass);
	}

byte[] LMHash = chap.LmPasswordHash( NTHash);

NTHashHash = chap.HashNtPasswordHash( unicodeHash);

byte[] keys = new byte[32];

System.arraycopy( LMHash, 0, keys, 0, 8);
System.arraycopy( NTHashHash, 0, keys, 8, 16);

	// 311 = Microsoft vendor code, 12 = MS-CHAP-MPPE-Keys
	VendorSpecific[] vsa = new VendorSpecific[3];
	vsa[0] = new VendorSpecific( 311);
	vsa[0].addAttribute( 12, keys);
	VendorSpecific[] defaultAttributes = createDefaultVendorAttributes();
	vsa[1] = defaultAttributes[0];
	vsa[2] = defaultAttributes[1];
	return vsa;
}





// Creates the MPPE keys from the MS-CHAPv2 response
public
VendorSpecific[] createV2MPPEKeys( byte[]        userPassword,
                                   boolean       userPasswordHashed,
                                   int           keyLength,
                                   AttributeList attList)
                                   throws IllegalArgumentException,
                                                RADIUSException
{
	// 25 = MS-CHAP2-Response
	Attribute[] csresponse = attList.getVendorSpecific( 311, 25);

	// Exactly one MS-CHAP2-Response is required
	if ( csresponse.length != 1)
		return new VendorSpecific[0];

	// Verify its 50 octets
	byte[] rcvdMSChap2Response = csresponse[0].getAttributeData();
	// Any length other than 50 throws, so the fixed offsets below never read outside the array.
	if ( rcvdMSChap2Response.length != 50)
		throw new IllegalArgumentException( A.toString("") +
	   	rcvdMSChap2Response.length);

	// Extract the NT-Response
	byte[] ntResponse = new byte[24];
	// The 24-byte NT-Response sits at offsets 26 through 49 of the 50-octet response.
	System.arraycopy( rcvdMSChap2Response, 26, ntResponse, 0, ntResponse.length);

	// Compute initial keys
	MSChapV2 chap = new MSChapV2();

	byte[] unicodePass, authNTHash;
	if ( userPasswordHashed)
	{
		authNTHash = new byte[16];
		System.arraycopy( userPassword, 0, authNTHash, 0, 16);
	}
	else
	{
		unicodePass = chap.toUnicode( userPassword);
		authNTHash = chap.NtPasswordHash( unicodePass);
	}

	byte[] HashNtPasswordHash = chap.
	                                    HashNtPasswordHash( authNTHash);
	// The master key combines the hash of the NT hash with the NT-Response; send and receive keys
	// are then taken from it with the direction flag set to true or false.
	byte[] masterKey = chap.getMasterKey( HashNtPasswordHash, ntResponse);

	byte[] sendKey, receiveKey;
	// Compute keys based on user's supported key-length
	switch ( keyLength)
	{
		// KEY_40 falls through to KEY_56, so both get 8-byte keys. KEY_128 gets 16 bytes, and any
		// other value throws before any attribute is built.
		case KEY_40:

		case KEY_56:
			sendKey = chap.getAsymmetricStartKey( masterKey, 8, true, true);
			receiveKey = chap.getAsymmetricStartKey( masterKey, 8, false, true);
			break;

		case KEY_128:
			sendKey = chap.getAsymmetricStartKey( masterKey, 16, true, true);
			receiveKey = chap.getAsymmetricStartKey( masterKey, 16, false, true);
			break;

		default:
			throw new IllegalArgumentException( A.toString("") +
										keyLength +
										A.toString(""));
	}

	// Create attributes: 16 = MS-MPPE-Send-Key, 17 = MS-MPPE-Recv-Key
	VendorSpecific[] vsa = new VendorSpecific[4];

	vsa[0] = new VendorSpecific( 311);
	vsa[0].addAttribute( 16, sendKey);

	vsa[1] = new VendorSpecific( 311);
	vsa[1].addAttribute( 17, receiveKey);

	VendorSpecific[] defaultAttributes = createDefaultVendorAttributes();
	vsa[2] = defaultAttributes[0];
	vsa[3] = defaultAttributes[1];

	return vsa;
}

public
VendorSpecific[] createTLSMPPEKeys( byte[] sendKey, byte[] recvKey)  
{
	int sendLength = sendKey.length;
	int recvLength = recvKey.length;

	// The lengths are capped at 16 so arraycopy never writes past the 16-byte buffer; for example,
	// a 24-byte send key contributes only its first 16 bytes.
	if (sendKey.length > 16)
		sendLength = 16;

	if ( recvKey.length > 16)
		recvLength = 16;

	VendorSpecific[] vsa = new VendorSpecific[4];

	byte[] temp = new byte[16];

	vsa[0] = new VendorSpecific( 311);
	System.arraycopy( sendKey, 0, temp, 0, sendLength);
	vsa[0].addAttribute( 16, temp);

	vsa[1] = new VendorSpecific( 311);
	System.arraycopy( recvKey, 0, temp, 0, recvLength);
	vsa[1].addAttribute( 17, temp);

	VendorSpecific[] defaultAttributes = createDefaultVendorAttributes();
	vsa[2] = defaultAttributes[0];
	vsa[3] = defaultAttributes[1];

	return vsa;
}

// Creates default attributes for Encryption-Policy (7) & MPPE-EncryptionTypes (8)
private final
VendorSpecific[] createDefaultVendorAttributes()
{
	VendorSpecific[] vsa = new VendorSpecific[2];
	
	vsa[0] = new VendorSpecific( 311);
	// Each value is a 4-byte big-endian integer with only the low byte set.
	byte [] val = new byte[4];
	// 0000 0001 = Encryption allowed
	val[3] = 0x01;
	vsa[0].addAttribute( 7, val);

	vsa[1] = new VendorSpecific( 311);
	val = new byte[4];
	// Use 40- and 128-bit-encryption
	val[3] = 0x00000006;
	vsa[1].addAttribute( 8, val);
	
	return vsa;
}

/**
 * Only tags 16, 17 and 12 are rewritten; every other attribute is left as it is.
 */
public
VendorSpecific[] encode( VendorSpecific[] vsa, byte[] sharedSecret, byte[] response)
{
    for ( int i=0; i<vsa.length; i++) {
        Attribute[] attrs =  vsa[i].getAttributes();
        for( int j=0; j<attrs.length; j++) {
			Attribute attr = attrs[j];
			byte[] encryptedData = null;
			switch( attr.getTag()) {
				case 16 :	// MS-MPPE-Send-Key
				case 17 :	// MS-MPPE-Recv-Key
					byte[] keyData  = attr.getAttributeData();
					byte[] saltData = new byte[2]; 
			        // Each key attribute gets two fresh random salt bytes. The high bit of the
			        // first byte is always forced on, so that byte is never below 0x80.
			        RadRand.nextBytes( saltData);
			        saltData[0] |= (byte)0x80;
					encryptedData = RADIUSEncrypt.saltEncode( saltData, keyData, sharedSecret, response);
					// replace the attribute elements
					vsa[i].setAttributeAt( j, new Attribute( attr.getTag(), encryptedData));
					break;
				case 12 :	// MS-CHAP-MPPE-Keys
					// MS-CHAP-MPPE-Keys takes no salt and is encrypted only with the secret and
					// the response.
					encryptedData = RADIUSEncrypt.password( attr.getAttributeData(), sharedSecret, response);
					vsa[i].setAttributeAt( j, new Attribute( attr.getTag(), encryptedData));
					break;
				default :
					break;
			} // Switch
			  
        } // End for j 
    } // End for i
    
    return vsa;
}
} //EOC
