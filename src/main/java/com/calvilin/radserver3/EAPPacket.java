/*
 * Converts between EAP packets and the EAP-Message attributes of a RADIUS attribute list. The list
 * constructor joins every EAP-Message value in order and treats an empty result as EAP-Start.
 * Otherwise it checks the length field before taking code, identifier, Type and Type-Data. The
 * encoder writes the four-octet header, adds Type and Type-Data unless the type is 0, and cuts the
 * result into attributes of at most 253 octets.
 */
package com.calvilin.radserver3;

import java.util.Arrays;

/**
 * An EAP packet (RFC 3748 section 4) carried in EAP-Message attributes
 * (RFC 3579 section 3.1). An empty EAP-Message is an EAP-Start.
 * The create methods build new packets and leave this one alone.
 */
public class EAPPacket
{
	private static final String[] CODE_NAMES = { "", "Request", "Response", "Success", "Failure" };

	private int code;
	private int identifier;
	private int type;	// 0: no Type field
	private byte[] data = new byte[0];	// Type-Data
	private boolean start;

	public EAPPacket()
	{
	}

	public EAPPacket(int code, int identifier)
	{
		this.code = code;
		setPacketIdentifier(identifier);
	}

	/**
	 * Parses the EAP-Message attributes of a list, joined in order.
	 */
	public EAPPacket(AttributeList list) throws EAPException
	{
		Attribute[] msg = list.getAttributeArray(79);	// EAP-Message
		if(msg.length == 0)
			throw new EAPException("no EAP-Message");
		byte[] b = new byte[0];
		for(int i = 0; i < msg.length; i++)
		{
			byte[] part = msg[i].getAttributeData();
			b = Arrays.copyOf(b, b.length + part.length);
			System.arraycopy(part, 0, b, b.length - part.length, part.length);
		}
		if(b.length == 0)
		{
			start = true;
			return;
		}
		// The length is big-endian in octets 2 and 3. Fewer than four octets leaves len at 0, so
		// the check below throws.
		int len = b.length < 4 ? 0 : (b[2] & 0xFF) << 8 | b[3] & 0xFF;
		// Octets past the length field are ignored, but a length field larger than what arrived is
		// an error.
		if(len < 4 || len > b.length)
			throw new EAPException("bad EAP length " + len + " in " + b.length + " octets");
		code = b[0] & 0xFF;
		identifier = b[1] & 0xFF;
		// With len 4 the packet has no Type, so type stays 0 and data stays empty.
		if(len > 4)
			setData(b[4] & 0xFF, Arrays.copyOfRange(b, 5, len));
	}

	public int getCode()
	{
		return code;
	}

	public int getType()
	{
		return type;
	}

	public int getPacketIdentifier()
	{
		return identifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(int type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public void setPacketIdentifier(int identifier)
	{
		// Keeps only the low octet, so 257 becomes 1.
		this.identifier = identifier & 0xFF;
	}

	public boolean isEAPStart()
	{
		return start;
	}

	public boolean isIdentity()
	{
		return type == 1;
	}

	public boolean isSuccess()
	{
		return code == 3;
	}

	public byte[] getIdentityBytes()
	{
		return data;
	}

	public String getCodeName()
	{
		// CODE_NAMES covers codes 1 to 4. Any other code, 0 included, is shown as "code n".
		return code > 0 && code < CODE_NAMES.length ? CODE_NAMES[code] : "code " + code;
	}

	public String getTypeName()
	{
		switch(type)
		{
			case 1: return "Identity";
			case 2: return "Notification";
			case 3: return "Nak";
			case 4: return "MD5-Challenge";
			case 17: return "LEAP";
			default: return "type " + type;
		}
	}

	public AttributeList createIdentityRequest(int id, byte[] text)
	{
		return toAttributeList(1, id, 1, text);
	}

	public AttributeList createIdentityResponse(int id, byte[] identity)
	{
		return toAttributeList(2, id, 1, identity);
	}

	public AttributeList createNAKResponse(int id, byte[] desiredTypes)
	{
		return toAttributeList(2, id, 3, desiredTypes);
	}

	/**
	 * A request of the given type whose Type-Data is Value-Size and the challenge.
	 */
	public AttributeList createMD5Request(int type, int id, byte[] challenge)
	{
		byte[] value = new byte[1 + challenge.length];
		// A 16-octet challenge gives 17 octets of Type-Data and a 22-octet packet.
		value[0] = (byte)challenge.length;
		System.arraycopy(challenge, 0, value, 1, challenge.length);
		return toAttributeList(1, id, type, value);
	}

	public AttributeList createSuccess(int id)
	{
		// Type 0 means no Type field, so the null data is never read.
		return toAttributeList(3, id, 0, null);
	}

	public AttributeList createFailure(int id)
	{
		return toAttributeList(4, id, 0, null);
	}

	/**
	 * This packet as the EAP-Message attributes of a request.
	 */
	public AttributeList toAttributeList()
	{
		// Uses the fields as they are now, so a packet parsed as EAP-Start encodes as a bare
		// 4-octet header with code 0 and identifier 0.
		return toAttributeList(code, identifier, type, data);
	}

	/**
	 * This packet as the EAP-Message attributes of a reply.
	 */
	public AttributeList toServerAttributeList()
	{
		return toAttributeList();
	}

	/**
	 * Encodes a packet and splits it into EAP-Message attributes of at most
	 * 253 octets. Type 0 leaves out Type and Type-Data.
	 */
	private static AttributeList toAttributeList(int code, int id, int type, byte[] data)
	{
		// Example: 295 octets of Type-Data make len 300.
		int len = type == 0 ? 4 : 5 + data.length;
		byte[] b = new byte[len];
		b[0] = (byte)code;
		b[1] = (byte)id;
		b[2] = (byte)(len >> 8);
		b[3] = (byte)len;
		if(type != 0)
		{
			b[4] = (byte)type;
			System.arraycopy(data, 0, b, 5, data.length);
		}
		AttributeList list = new AttributeList();
		// A 300-octet packet becomes two EAP-Message attributes of 253 and 47 octets. 253 is the
		// most an attribute value can hold next to its two header octets.
		for(int off = 0; off < len; off += 253)
			list.addAttribute(79, Arrays.copyOfRange(b, off, Math.min(len, off + 253)));	// EAP-Message
		return list;
	}
}
