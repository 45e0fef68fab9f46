package com.calvilin.radserver3;

import com.calvilin.radserver3.dmcoaserver.SendDMCOA;
import com.calvilin.radserver3.radutil.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Handles RADIUS Disconnect packets received from the DMCOA services
 */
public final class DMCOASession extends RADIUSSession {
   private PendingDMCOARequest state;
   
   private RADIUSSession sourceSession;
   
   private static Field[] fields;
   
   private static SignalValue fieldLock = new SignalValue();
   
   private static InetAddress localAddress;
   
   /**
    * Constructor
    */
   protected DMCOASession(ServerConfig context) {
      super(context);
      
      try {
         localAddress = InetAddress.getByName(StringCodec.toString(""));
      } catch (UnknownHostException uhx) {
      }
   }
   
   /**
    * Copies the packet data from the given session
    *
    * @param session   the session from which to copy
    */
   protected void copyFrom(RADIUSSession session) {
      sourceSession = session;
      
      synchronized (fieldLock) {
         /*
          * Get the field list the first time
          * through
          */
         if (fields == null) {
            fields = RADIUSSession.class.getDeclaredFields();
         }
      }
      
      /*
       * Use reflection to get the fields
       */
      for (int i = 0; i < fields.length; ++i) {
         Field f = fields[i];
         
         /*
          * Only copy public or protected fields
          */
         int mod = f.getModifiers();
         
         if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod)) {
            continue;
         }
         
         try {
            f.set(this, f.get(session));
         } catch (IllegalAccessException iax) {
         }
      }
   }
   
   /**
    * Processes the incoming packet
    */
   protected void process() {
      if (!verifyMessageAuthenticator()) {
         return;
      }
      
      if (packetType.isResponse()) {
         forwardResponse();
         
      } else {
         forwardRequest();
      }
   }
   
   /**
    * Processes an incoming request and forwards it
    */
   private final void forwardRequest() {
      if (super.packet.getAddress().equals(localAddress)) {
         byte[] nasAttribute = requestAttributes.getBinaryAttribute(20);
         
         if (nasAttribute == null) {
            recordDropped(packetType.getLabel() + StringCodec.toString("")
               + sourceAddress.getHostAddress() + StringCodec.toString(""));
            
            return;
         }
         
         InetAddress nasAddr = requestAttributes.getIPAttribute(20);
         
         if (nasAddr != null) {
            this.state = new PendingDMCOARequest();
            responseAttributes = new AttributeList(requestAttributes);
            responseAttributes.deleteAll(20);
            this.sourceAddress = nasAddr;
            
            NAS nasClient = super.context.clientNASList.getNAS(nasAddr);
            
            if (nasClient == null) {
               nasClient = super.context.proxyNASList.getNAS(nasAddr);
            }
            
            if (nasClient == null) {
               recordDropped(packetType.getLabel() + StringCodec.toString("")
                  + sourceAddress.getHostAddress() + StringCodec.toString("")
                  + nasAddr.getHostAddress());
               
               return;
            }
            
            // save things we might need later
            this.state.setOriginNAS(nas);
            this.state.setServerPort(remotePort);
            this.state.setRequestAuthenticator(requestAuthenticator);
            this.state.setTargetAddress(nasAddr);
            this.state.setTargetNAS(nasClient);
            this.state.setForwardPort(localPort);
            persistentState.addStateObject(PersistentState.STATE_DMCOA, this.state);
            
            // send to the Dynamic Authorization port
            this.remotePort = RADIUSServer.DMCOA_PORT;
            
            sendPacket(false);
            
            return;
         }
      }
      
      ProxyTarget pt = findRequestingTarget();
      
      if (pt == null) {
         recordDropped(packetType.getLabel() + StringCodec.toString("")
            + sourceAddress.getHostAddress() + StringCodec.toString(""));
         
         return;
      }
      
      nas = pt.getNAS();
      
      // See if we have any matching attributes
      proxyNas = matchProxyNas();
      
      if (proxyNas == null) {
         proxyNas = super.context.coaRouter.find(requestAttributes);
         
         if (proxyNas == null) {
            recordMalformed(packetType.getLabel() + StringCodec.toString("")
               + sourceAddress.getHostAddress() + StringCodec.toString(""));
            
            sendError(packetCode, 502);
            
            return;
         } else if (packetCode == 40 ? !proxyNas.allowDisconnectRequests() : !proxyNas.allowCoARequests()) {
            recordMalformed(packetType.getLabel() + StringCodec.toString("") +
               sourceAddress.getHostAddress() + StringCodec.toString(""));
            
            sendError(packetCode, 502);
            
            return;
         }
      }
      
      // Add a proxy state attribute
      this.proxyStateAttribute = createProxyState(proxyNas, clientAddress, remotePort);
      
      // Merge in the request attributes
      responseAttributes.mergeAttributes(requestAttributes);
      
      // Send to the Dynamic Authorization port
      remotePort = RADIUSServer.DMCOA_PORT;
      
      // detect a proxy loop
      if (hasLoopedProxyState(responseAttributes)) {
         recordMalformed(StringCodec.toString(""));
         sendError(packetCode, 505);
         
         return;
      }
      
      sendResponse(false);
   }
   
   /**
    * Processes a packet that answers a forwarded request
    */
   private final void forwardResponse() {
      // See if we know this NAS object
      if (!resolveNas()) {
         return;
      }
      
      // Forward a proxy request
      try {
         if (proxyRequest()) {
            sendResponse(true);
            
            return;
         }
      } catch (AccessDropException adx) {
         this.recordDropped(StringCodec.toString("") + new PacketType().getName(packetCode)
            + StringCodec.toString("") + adx);
         
         return;
      }
      
      // We got here, so we have a pending request waiting
      persistentState.decodeState(sourceSession.requestAttributes);
      
      state = (PendingDMCOARequest)persistentState.getStateObject(PersistentState.STATE_DMCOA);
      
      if (state == null) {
         recordMalformed(StringCodec.toString(""));
         
         return;
      }
      
      // Verify the response
      if (!verifyAuthenticator(nas, state.getProxyAuthenticator())) {
         recordBadAuthenticator(StringCodec.toString(""));
         
         return;
      }
      
      // Start constructing the reply
      responseAttributes = new AttributeList(requestAttributes);
      
      sendPacket(true);
   }
   
   /*
    * Uses the configured proxy targets to determine if one of them matches
    * the incoming session
    * 
    * @returns	the ProxyTarget, if any
    */
   private final ProxyTarget findRequestingTarget() {
      ProxyTarget[] list = super.context.server.getProxyTargetList();
      ProxyTarget pt = null;
      
      for (int i = 0; i < list.length; ++i) {
         if (this.sourceAddress.equals(list[i].targetAddr)) {
            if (this.packetCode == 40) {
               if (list[i].allowDisconnectRequests()) {
                  pt = list[i];
               }
            } else if (this.packetCode == 43) {
               if (list[i].allowCoARequests()) {
                  pt = list[i];
               }
            }
            
            // If we have a target, then quit now
            if (pt != null) {
               break;
            }
         }
      }
      
      return pt;
   }
   
   /**
    * Finds the proxy NAS named by the NAS attributes of the request
    *
    * @return    the matching NAS if found
    */
   private final NAS matchProxyNas() {
      return matchNas(requestAttributes, super.context.getProxyServerList());
   }
   
   /**
    * Sends back an error code in reply to this request
    *
    * @param requestCode   the code of the request being answered
    * @param errorCode     the error code for the response
    */
   private final void sendError(int requestCode, int errorCode) {
      responseAttributes = new AttributeList();
      responseAttributes.addAttribute(101, errorCode);
      responseAttributes.mergeAttributes(SendDMCOA.extractIdentfiers(requestAttributes));
      
      // Copy the items necessary for the response to go out
      this.pendingRequest = sourceSession.pendingRequest;
      this.proxyStateAttribute = sourceSession.proxyStateAttribute;
      this.proxyNas = sourceSession.proxyNas;
      this.remotePort = sourceSession.remotePort;
      
      if (requestCode == 40) {
         packetCode = 42;
      } else {
         packetCode = 45;
      }
      
      sendResponse(true);
   }
   
   /**
    * Utility method to try to match a NAS given certain attributes
    *
    * @param attrs   the incoming RADIUS attributes
    * @param list    the list of NAS objects for matching
    *
    * @returns       the matching NAS if found
    */
   private final NAS matchNas(AttributeList attrs, NAS[] list) {
      InetAddress v4 = null;
      InetAddress v6 = null;
      String id = null;
      
      if (attrs.exists(4)) {
         v4 = attrs.getIPAttribute(4);
      }
      
      if (attrs.exists(95)) {
         v6 = attrs.getIPAttribute(95);
      }
      
      if (attrs.exists(32)) {
         id = attrs.getStringAttribute(32);
      }
      
      NAS match = null;
      
      for (int i = 0; i < list.length; ++i) {
         if ((v4 != null) && list[i].NASAddress.equals(v4)) {
            match = list[i];
         } else if ((v6 != null) && list[i].NASAddress.equals(v6)) {
            match = list[i];
         } else if ((id != null) && list[i].NASIdentifier.equals(id)) {
            match = list[i];
         }
         
         if (match != null) {
            break;
         }
      }
      
      return match;
   }
   
   /**
    * Verifies the authenticator
    *
    * @param nas     the NAS to use for verification
    * @param reqAuth the authenticator of the forwarded request
    *
    * @return        true if the packet verified; false otherwise
    */
   private final boolean verifyAuthenticator(NAS nas, byte[] reqAuth) {
      byte[] authenticator = computeAuthenticator(nas, reqAuth, requestAttributes.createRadiusAttributeBlock());
      
      return Util.cmp(authenticator, requestAuthenticator);
   }
   
   /**
    * Computes a response authenticator
    *
    * @param nas     the NAS to use for verification
    * @param reqAuth the request authenticator
    *
    * @param attrs   a pre-formatted block of attributes
    * @return        the new response authenticator
    */
   private final byte[] computeAuthenticator(NAS nas, byte[] reqAuth, byte[] attrs) {
      byte[] pkt = new byte[HEADERSIZE + attrs.length];
      
      writeHeader(pkt, pkt.length);
      
      // Copy in the request authenticator
      System.arraycopy(reqAuth, 0, pkt, AUTHPOSN, AUTHSIZE);
      
      System.arraycopy(attrs, 0, pkt, ATTRPOSN, attrs.length);
      
      md5Digest.reset();
      md5Digest.update(pkt);
      md5Digest.update(nas.getSecret());
      
      return md5Digest.digest();
   }
   
   /**
    * Adds attributes and sends the packet to the client
    * or server
    *
    * @param reply   true if this is a reply to a client; false
    * if this is a forwarding request going to a server
    */
   private final void sendPacket(boolean reply) {
      int tries = 0;
      
      NAS nas = null;
      int sendPort = 0;
      InetAddress sendAddr = null;
      
      byte[] reqAuth = null;
      
      /*
       * Forwarding the request to the target NAS
       */
      if (!reply) {
         responseAttributes.addAttribute(persistentState.getStateAttribute());
         
         nas = state.getTargetNAS();
         
         sendPort = remotePort;
         sendAddr = state.getTargetNAS().getAddress();
         reqAuth = ServerConfig.EmptyAuthenticator;
         
         /*
          * Replying to the original client
          */
      } else {
         responseAttributes.deleteAll(24);
         reqAuth = state.getRequestAuthenticator();
         nas = state.getOriginNAS();
         sendPort = state.getServerPort();
         sendAddr = state.getOriginNAS().getAddress();
      }
      
      byte[] block = responseAttributes.createRadiusAttributeBlock();
      
      byte[] authenticator;
      
      if (reply) {
         authenticator = computeAuthenticator(nas, reqAuth, block);
      } else {
         authenticator = reqAuth;
      }
      
      byte[] pkt = new byte[HEADERSIZE + block.length];
      
      writeHeader(pkt, pkt.length);
      
      System.arraycopy(authenticator, 0, pkt, AUTHPOSN, AUTHSIZE);
      
      // Copy in the attributes
      System.arraycopy(block, 0, pkt, ATTRPOSN, block.length);
      
      // Copy the message authenticator in if necessary
      addMessageAuthenticator(reqAuth, pkt);
      
      if (reply) {
         // Sign the reply over the Message-Authenticator just filled in
         System.arraycopy(pkt, ATTRPOSN, block, 0, block.length);
         authenticator = computeAuthenticator(nas, reqAuth, block);
      }

      if (!reply) {
         md5Digest.reset();
         md5Digest.update(pkt);
         md5Digest.update(nas.getSecret());
         
         authenticator = md5Digest.digest();
      }
      
      // Put it in the packet buffer
      System.arraycopy(authenticator, 0, pkt, AUTHPOSN, AUTHSIZE);
      
      if (!reply) {
         state.setProxyAuthenticator(authenticator);
      }
      
      requestAttributes = responseAttributes;
      
      DatagramPacket packet = new DatagramPacket(pkt, pkt.length, sendAddr, sendPort);
      
      if (isDebugEnabled()) {
         logDebug(StringCodec.toString(""));
         dumpPacket(StringCodec.toString(""), packet.getData(),
            packet.getLength(), packet.getAddress(), packet.getPort());
      }
      
      for (; tries < 3; ++tries) {
         try {
            socket.send(packet);
            
            break;
         } catch (IOException iox) {
            try {
               logDebug(StringCodec.toString("") + tries
               + StringCodec.toString("") + 3 + " " + iox);
               
               Thread.sleep(500);
            } catch (InterruptedException ix) {
               this.stopped = true;
               
               return;
            }
         }
      }
      
      if (tries == 3) {
         this.recordDropped(StringCodec.toString("")
            + this.clientAddress.getHostAddress() + "" + this.remotePort);
      } else {
         updateResponseStats();
         this.logDebug(StringCodec.toString(""));
      }
   }
   
   /*
    * Write the initial 4 bytes of data of a packet
    */
   private final void writeHeader(byte[] buf, int length) {
      // Packet type
      buf[0] = (byte)(packetCode & 0xff);
      
      // ID
      buf[1] = (byte)identifier;
      
      // MSB
      buf[2] = (byte)(length >>> 8);
      
      // LSB
      buf[3] = (byte)(length & 0xff);
   }
   
   static class PendingDMCOARequest extends PendingRequest {
      private int serverPort;
      
      public void setServerPort(int port) {
         this.serverPort = port;
      }
      
      public int getServerPort() {
         return serverPort;
      }
   }
}
