package org.ellenix.messagehandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.config.DssosGlobals;
import org.ellenix.connector.Connector;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.dispatcher.ITransportDispatcher;
import org.ellenix.utils.CryptoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message dispatcher that handles (de-)serialization of Message objects.
 *
 *
 */
public class MessageHandler extends Observable implements IMessageHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

  // Encryption is disabled by default
  private static boolean encrypt = false;
  private static boolean compress = DssosGlobals.getBooleanProperty("transport.compress", true);

  private static final byte[] HEADER_VERSION = { 1, 6 };
  private static final byte ENCRYPTION_FLAG = -20; // 1110 1100
  private static final String HEADER_PREFIX = "ellenix";
  private static final int HEADER_BYTES = HEADER_VERSION.length + HEADER_PREFIX.length() + 1;

  private byte[] lastIncomingMessage = null;

  private final ClientRegister clientRegister;
  private static AgentRegister agentRegister;
  private final Map<String, TransportAddress> forwardAddressMapping;
  private final Map<String, String> forwardIdMapping;

  /**
   * Create a new message dispatcher with the given registers.
   *
   * @param ar the agent register to use for lookups of destination clients
   * @param cr the client register to use for client address lookups
   */
  public MessageHandler(AgentRegister ar, ClientRegister cr) {
    this.clientRegister = cr;
    agentRegister = ar;
    if (null != agentRegister) {
      Message.setLocalAgentId(ar.getMyId());
    }

    forwardAddressMapping = new ConcurrentHashMap<>();
    forwardIdMapping = new ConcurrentHashMap<>();
  }

  /**
   * Create a new message dispatcher without any registers.
   *
   */
  public MessageHandler() {
    this.clientRegister = null;
    agentRegister = null;
    forwardAddressMapping = new ConcurrentHashMap<>();
    forwardIdMapping = new ConcurrentHashMap<>();
  }

  /**
   * Update with the message passed from the observer.
   * <p>
   * This method is the central part of the work distribution. It takes messages and sends them to the
   * appropriate receiver.
   *
   * @param o
   *          The object this message originated from.
   *
   * @param arg
   *          The non-null message object passed by the dispatcher.
   *
   */
  @Override
  public final void update(Observable o, Object arg) {
    if (null == arg) {
      return;
    }

    if (o instanceof IWorkerDispatcher) {
      // A message that should be transferred to the other side
      Message msg = (Message) arg;
      send(msg);
    } else if (o instanceof ITransportDispatcher) {
      // Not serialized but raw data received by the transport layer
      final byte[] msg = (byte[]) arg;
      LOGGER.trace("Received {} byte message", msg.length);
      receive(msg);
    }
  }

  /**
   * Attach a new transport dispatcher to this message dispatcher.
   *
   * @param o
   *          The transport dispatcher to attach to this message dispatcher.
   */
  @Override
  public final void addNewObserver(Observer o) {
    addObserver(o);
  }

  /**
   * Handle a received raw message.
   * <p>
   * Stores the raw message and passes it on to the observers.
   *
   * @param data
   *          The raw message.
   */
  private void receive(final byte[] data) {
    // TODO: prevent reply attacks; check the validity of expiration times

    this.lastIncomingMessage = data;

    if (null == data) {
      return;
    }

    this.setChanged();
    this.notifyObservers(data);
  }

  /**
   * Send a message to its destination.
   *
   * @param message
   *          The message to be sent.
   */
  @Override
  public final void send(final Message message) {
    // If the sender did not set the destination address, try to determine it from the register
    String id = message.getDestinationId();

    // TODO: What to do if destination address is set? Still look up? If found, double check
    // that it aligns with settings in message (raise NON-FATAL exception?)?
    if (null != message.getDestinationAddress() && null != message.getDestinationAddress().getIpAddress()
      && null != message.getDestinationAddress().getPort()) {
      LOGGER.trace("Message's destination seems properly set to {}:{}, won't look it up in the register",
        message.getDestinationAddress().getIpAddress(), message.getDestinationAddress().getPort());
    } else if (null == id || id.isEmpty()) {
      // No address and no id set, nothing we can do
    } else if (null != clientRegister && clientRegister.containsClient(id)) {
      // The client is registered locally
      String osgiId = clientRegister.getOsgiId(id);
      Integer port = clientRegister.getTransportUDPPort(id);

      TransportAddress destination = null;

      if (null != osgiId && !osgiId.isEmpty()) {
        // Prefer the OSGi id if the client has one
        destination = new TransportAddress(osgiId);
      } else if (null != clientRegister.getTransportIPv4Address(id)) {
        destination = new TransportAddress(clientRegister.getTransportIPv4Address(id), port);
      } else if (null != clientRegister.getTransportIPv6Address(id)) {
        destination = new TransportAddress(clientRegister.getTransportIPv6Address(id), port);
      }

      if (null != destination) {
        message.setDestinationAddress(destination);
      }
    } else if (null != agentRegister && agentRegister.containsClient(id)) {
      InetAddress address = agentRegister.getTransportIPv4Address(id);
      Integer agentPort = agentRegister.getTransportUDPPort(id);
      final TransportAddress ta = new TransportAddress(address, agentPort);
      message.setDestinationAddress(ta);
    } else if (null == message.getDestinationAddress() || null == message.getDestinationAddress().getIpAddress()
      || null == message.getDestinationAddress().getPort()) {
      // Missing information:
      // Destination address is null or ip-address, or port are not set
      LOGGER.debug("Message's destination,address or port is null, cannot send.");
      return;
    }

    LOGGER.debug("Sending message {} to {}", message.getClass().getSimpleName(), message.getDestinationAddress());
    LOGGER.trace("{}", message);

    if (message.getExpirationTime() <= 0) {
      // Message was just created and does not have an expiration time set yet
      message.setExpirationTime(System.currentTimeMillis() + Connector.WAIT_FOR_TCP_RESPONSE);
    }

    this.setChanged();
    this.notifyObservers(message);
  }

  @Override
  public final void shutdown() {
  }

  /**
   * Serializes a message to a byte array.
   *
   * @param msg
   *          the message to serialize
   * @return the serialized form of the given message,
   *         or <code>null</code> if it could not be serialized
   */
  public static synchronized byte[] serializeToByteArray(final Message msg) {
    if (null == msg) {
      return null;
    }

    // The full sender address should already be set

    byte[] packet = null;
    final byte[] header;

    try {
      byte[] prefix = HEADER_PREFIX.getBytes("UTF-8");
      header = Arrays.copyOf(prefix, HEADER_BYTES);

      System.arraycopy(HEADER_VERSION, 0, header, prefix.length, HEADER_VERSION.length);

      // Encryption flag of header
      if (encrypt) {
        header[header.length - 1] = ENCRYPTION_FLAG;
      } else {
        header[header.length - 1] = 0;
      }
    } catch (final UnsupportedEncodingException e) {
      LOGGER.info("Unsupported encoding, cannot serialize message to string: {}", e.getMessage());
      return null;
    }

    final StringBuilder sBuff = new StringBuilder();
    sBuff.append("<message>");
    // -- generic fields --
    // type
    sBuff.append("<type>");
    sBuff.append(msg.getClass().getName());
    sBuff.append("</type>");
    // id
    if (null != msg.getId()) {
      sBuff.append("<id>");
      sBuff.append(msg.getId());
      sBuff.append("</id>");
    }
    // isError
    sBuff.append("<isError>");
    if (msg.isError()) {
      sBuff.append("1");
    } else {
      sBuff.append("0");
    }
    sBuff.append("</isError>");
    // errMsg
    if (null != msg.getErrorMessage()) {
      sBuff.append("<errMsg>");
      sBuff.append(StringEscapeUtils.escapeXml(msg.getErrorMessage()));
      sBuff.append("</errMsg>");
    }
    // errCMaj
    // errCMin
    if (msg.isError()) {
      sBuff.append("<errCMaj>");
      sBuff.append(msg.getErrorCodeMajor());
      sBuff.append("</errCMaj>");
      sBuff.append("<errCMin>");
      sBuff.append(msg.getErrorCodeMinor());
      sBuff.append("</errCMin>");
    }
    // isResponse
    sBuff.append("<isResponse>");
    if (msg.isResponse()) {
      sBuff.append("1");
    } else {
      sBuff.append("0");
    }
    sBuff.append("</isResponse>");
    // requesterId
    if (null != msg.getSourceId()) {
      sBuff.append("<requesterId>");
      sBuff.append(StringEscapeUtils.escapeXml(msg.getSourceId()));
      sBuff.append("</requesterId>");
    }
    if (null != msg.getDestinationId()) {
      sBuff.append("<destinationId>");
      sBuff.append(StringEscapeUtils.escapeXml(msg.getDestinationId()));
      sBuff.append("</destinationId>");
    }
    if (null != msg.getSourceId()) {
      sBuff.append("<srcAgentID>");
      sBuff.append(StringEscapeUtils.escapeXml(msg.getSourceId()));
      sBuff.append("</srcAgentID>");
    }
    if (null != msg.getAccessId() && !msg.getAccessId().isEmpty()) {
      sBuff.append("<accessId>");
      sBuff.append(StringEscapeUtils.escapeXml(msg.getAccessId()));
      sBuff.append("</accessId>");
    }
    if (null != msg.getExpirationTime()) {
      sBuff.append("<expires>");
      sBuff.append(msg.getExpirationTime());
      sBuff.append("</expires>");
    }
    if (null != msg.getGroupId()) {
      sBuff.append("<groupId>");
      sBuff.append(StringEscapeUtils.escapeXml(msg.getGroupId()));
      sBuff.append("</groupId>");
    }

    // -- message specific content --
    final String msgContent = msg.getTypeSpecificContentAsXML();
    if (null != msgContent) {
      sBuff.append(msgContent);
    }

    sBuff.append("</message>");

    byte[] result;

    try {
      result = sBuff.toString().getBytes("UTF-8");

      if (compress) {
        result = deflate(result);
      }

      if (encrypt && null != agentRegister) {
        // TODO: Use public keys to encrypt messages?
        Key symKey = agentRegister.getMySymKey();
        result = CryptoUtils.encrypt(result, symKey);
      }

    } catch (final UnsupportedEncodingException e) {
      LOGGER.debug("Unsupported encoding, cannot serialize message to string.");
      return null;
    }

    packet = Arrays.copyOf(header, header.length + result.length);
    System.arraycopy(result, 0, packet, header.length, result.length);

    return packet;
  }

  /**
   * Deserializes a message that was sent over the network.
   *
   * @param message
   *          the serialized message
   *
   * @return the deserialized message,
   *         or <code>null</code> if it could not be deserialized
   */
  public static synchronized Message deserializeFromByteArray(final byte[] message) {
    if (null == message) {
      return null;
    }

    if (message.length < HEADER_BYTES) {
      return null;
    }

    byte[] data = message.clone();

    // Check and remove encryption, if necessary
    if (data[HEADER_BYTES - 1] == ENCRYPTION_FLAG) {
      if (null == agentRegister) {
        return null;
      }

      LOGGER.trace("Message has encryption flag set, decrypting now.");

      Key symKey = agentRegister.getMySymKey();
      data = CryptoUtils.decrypt(data, symKey);
    }

    if (null == data || !hasValidHeader(data)) {
      LOGGER.debug("Message length < header or invalid header found, won't deserialize");
      return null;
    }

    // Header is valid -> decompress the message
    byte[] tmp = inflate(data);

    if (null != tmp) {
      data = tmp;
    } else {
      LOGGER.trace("Could not inflate a received message, remote agent might not use compression.");
    }

    // Only these bytes represent the message itself, the first HEADER_BYTES entries of
    // the message only store meta information (prefix, version and encryption)
    byte[] messageFields = Arrays.copyOfRange(data, HEADER_BYTES, data.length);

    try {
      final String content = new String(messageFields, "UTF-8");
      LOGGER.trace(content);
    } catch (final UnsupportedEncodingException e) {
      LOGGER.warn("Illegal encoding while deserializing message: {}", e.getMessage());
    }

    final ByteArrayInputStream input = new ByteArrayInputStream(messageFields);
    final XMLInputFactory factory = XMLInputFactory.newFactory();
    // Received data is untrusted: no DTDs or external entities
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

    Message result = null;
    final HashMap<String, String> typeParameters = new HashMap<String, String>();

    try {
      Class<?> clazz = null;
      final XMLStreamReader parser = factory.createXMLStreamReader(input);
      String elName = "";

      while (parser.hasNext()) {
        final int event = parser.next();
        switch (event) {
          case XMLStreamConstants.START_ELEMENT:
            elName = parser.getLocalName();
            if (elName.equals("type")) {
              // Handle first entry separately
              clazz = Class.forName(parser.getElementText(), false, MessageHandler.class.getClassLoader());
              if (!Message.class.isAssignableFrom(clazz)) {
                LOGGER.debug("Type {} is no message", clazz.getName());
                return null;
              }
              result = (Message) clazz.newInstance();
            } else if (null != result) {
              // Generic message content
              if (elName.equals("id")) {
                result.setId(parser.getElementText());
              } else if (elName.equals("isError")) {
                if ("1".equals(parser.getElementText())) {
                  result.setError(true);
                } else {
                  result.setError(false);
                }
              } else if (elName.equals("errMsg")) {
                result.setErrorMessage(parser.getElementText());
              } else if (elName.equals("errCMaj")) {
                result.setErrorCodeMajor(Byte.parseByte(parser.getElementText()));
              } else if (elName.equals("errCMin")) {
                result.setErrorCodeMinor(Byte.parseByte(parser.getElementText()));
              } else if (elName.equals("isResponse")) {
                if ("1".equals(parser.getElementText())) {
                  result.setResponse(true);
                } else {
                  result.setResponse(false);
                }
              } else if (elName.equals("requesterId")) {
                result.setSourceId(parser.getElementText());
              } else if (elName.equals("destinationId")) {
                result.setDestinationId(parser.getElementText());
              } else if (elName.equals("dstAddr")) {
                try {
                  result.setDestinationAddress(new TransportAddress(InetAddress.getByName(parser.getElementText())));
                } catch (final UnknownHostException e) {
                  LOGGER.warn(e.getMessage());
                }
              } else if (elName.equals("dstPort")) {
                Integer dstPort = null;
                try {
                  dstPort = Integer.parseInt(parser.getElementText());
                } catch (final NumberFormatException e) {
                  LOGGER.info(e.getMessage());
                  dstPort = -1;
                }
                if (null != result.getDestinationAddress()) {
                  result.getDestinationAddress().setPort(dstPort);
                }
              } else if (elName.equals("srcAddr")) {
                try {
                  result.setSourceAddress(new TransportAddress(InetAddress.getByName(parser.getElementText())));
                } catch (final UnknownHostException e) {
                  LOGGER.warn(e.getMessage());
                }
              } else if (elName.equals("srcAgentID")) {
                result.setSourceId(parser.getElementText());
              } else if (elName.equals("srcPort")) {
                try {
                  // Double-check if we have the needed entry
                  if (null != result.getSourceAddress()) {
                    result.getSourceAddress().setPort(Integer.parseInt(parser.getElementText()));
                  }
                } catch (final NumberFormatException e) {
                  LOGGER.info(e.getMessage());
                }
              } else if (elName.equals("accessId")) {
                result.setAccessId(parser.getElementText());
              } else if (elName.equals("expires")) {
                try {
                  result.setExpirationTime(Long.parseLong(parser.getElementText()));
                } catch (final NumberFormatException e) {
                  LOGGER.info(e.getMessage());
                }
              } else if (elName.equals("groupId")) {
                result.setGroupId(parser.getElementText());
              } else {
                // Message type specific fields
                typeParameters.put(elName, parser.getElementText());
              }
            }
            break;
          case XMLStreamConstants.END_ELEMENT:
            break;
          case XMLStreamConstants.START_DOCUMENT:
            break;
          case XMLStreamConstants.END_DOCUMENT:
            parser.close();
            break;
          default:
            break;
        }
      }
    } catch (final XMLStreamException e) {
      LOGGER.debug("Parsing error: {} {}", e.getMessage(), message.toString(), e);
      return null;
    } catch (final ClassNotFoundException e) {
      LOGGER.debug("Could not locate a class: {}", e.getMessage(), e);
      return null;
    } catch (final InstantiationException e) {
      LOGGER.debug("Could not create instance of a class: {}", e.getMessage(), e);
      return null;
    } catch (final IllegalAccessException e) {
      LOGGER.debug("A class constructor is not available: {}", e.getMessage(), e);
      return null;
    }

    if (null == result) {
      LOGGER.debug("Message has no type element, won't deserialize");
      return null;
    }
    result.finishDeserializationFromHashMap(typeParameters);

    return result;
  }

  /**
   * Compresses the given data with GZIP.
   *
   * @param data
   *          the data to deflate
   * @return the compressed data
   */
  private static synchronized byte[] deflate(final byte[] data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream out = null;
    try {
      GZIPOutputStream gzOut = new GZIPOutputStream(baos);
      out = new ObjectOutputStream(gzOut);
      out.writeObject(data);
      out.close();
    } catch (IOException e) {
      LOGGER.debug("Error deflating data: {}", e.getMessage());
      IOUtils.closeQuietly(out);
    }
    byte[] result = baos.toByteArray();

    LOGGER.trace("Compressed {} -> {} bytes.", data.length, result.length);

    return result;
  }

  /**
   * Inflate the given incoming (header + data) byte array.
   *
   * @param message
   *          the incoming data packet
   *
   * @return the inflated data packet, or <code>null</code> if it could not be inflated
   */
  private static synchronized byte[] inflate(final byte[] message) {
    if (null == message || message.length < HEADER_BYTES) {
      return null;
    }

    // Get compressed data to inflate
    byte[] data = Arrays.copyOfRange(message, HEADER_BYTES, message.length);

    byte[] decomp;

    ObjectInputStream in = null;

    try {
      GZIPInputStream gzIn = new GZIPInputStream(new ByteArrayInputStream(data));
      in = new ObjectInputStream(gzIn) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!byte[].class.getName().equals(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in compressed message");
          }
          return super.resolveClass(desc);
        }
      };
      decomp = (byte[]) in.readObject();

      byte[] result = Arrays.copyOf(message, HEADER_BYTES + decomp.length);
      System.arraycopy(decomp, 0, result, HEADER_BYTES, decomp.length);
      in.close();
      return result;
    } catch (IOException e) {
      LOGGER.trace("Data is not compressed, cannot inflate: {} ", e.getMessage());
      IOUtils.closeQuietly(in);
    } catch (ClassNotFoundException e) {
      LOGGER.debug("Cannot defalte data: {}", e.getMessage());
      IOUtils.closeQuietly(in);
    }
    return null;
  }

  private static boolean hasValidHeader(byte[] data) {
    byte[] prefix = new byte[HEADER_PREFIX.length()];
    byte[] version = new byte[HEADER_VERSION.length];

    for (int i = 0; i < HEADER_BYTES; i++) {
      if (i < prefix.length) {
        prefix[i] = data[i];
      } else if (i < prefix.length + version.length) {
        version[i - prefix.length] = data[i];
      }
    }

    try {
      String prefixString = new String(prefix,"UTF-8");
      if (!prefixString.equals(HEADER_PREFIX) || !Arrays.equals(version, HEADER_VERSION)) {
        LOGGER.debug("Header prefix or header version didn't match.");
        return false;
      }
    } catch (UnsupportedEncodingException e) {
      return false;
    }
    return true;
  }

  /**
   * Serialize an internet address to a string.
   *
   * @param address
   *          the address to serialize
   * @return the address as a string
   */
  public static String serializeInetAddress(final InetAddress address) {
    if (null == address) {
      return "";
    }
    return address.getHostAddress();
  }

  /**
   * Deserialize an inet address from a string.
   *
   * @param address
   *          the address represented as a string
   * @return the InetAddress represented by the given string
   */
  public static InetAddress deserializeInetAddress(final String address) {
    if (null == address || address.equals("")) {
      return null;
    }

    try {
      return InetAddress.getByName(address);
    } catch (final UnknownHostException e) {
      LOGGER.debug("Cannot deserialize inet address for host {}: {}", address, e.getMessage(), e);
      return null;
    }
  }

  /**
   * The last incoming message from the transport layer.
   *
   * @return the last incoming message
   */
  public final byte[] getLastIncomingMessage() {
    return null == lastIncomingMessage ? null : lastIncomingMessage.clone();
  }

  /**
   * Identify the target agent id from a service address.
   *
   * @param address
   *          a service address, e.g. "/mco1/folder3/folder2/SFa:Temp:Access"
   * @return the first segment of the address, e.g. "mco1"
   */
  public static final String getTargetAgentId(final String address) {
    String requestAgent = "";
    String requestAddress = address;

    // Strip a leading separator
    if (null != requestAddress && !requestAddress.isEmpty()) {
      if (requestAddress.startsWith("/")) {
        requestAddress = requestAddress.substring(1);
      }
      String[] adrParts = requestAddress.split("/");

      if (adrParts.length >= 1) {
        requestAgent = adrParts[0];
      }
    }

    return requestAgent;
  }

  @Override
  public void addForwardDestinationMapping(String messageId, String destinationId, TransportAddress destinationAddress) {
    forwardAddressMapping.put(messageId, destinationAddress);
    forwardIdMapping.put(messageId, destinationId);
  }

  @Override
  public String getForwardDestinationId(String messageId) {
    return forwardIdMapping.get(messageId);
  }

  @Override
  public TransportAddress getForwardDestinationAddress(String messageId) {
    return forwardAddressMapping.get(messageId);
  }

  /**
   * Get the recipients service id from the service uri.
   *
   * @param address
   *          - the service address, e.g. "/mco1/client:SFc/folder1"
   * @return the segment following "/client:" in the address, e.g. "SFc",
   *         or <code>null</code> if there is none
   */
  public static final String getTargetServiceId(final String address) {
    if (null == address || address.isEmpty()) {
      return null;
    }

    String id = address;
    if (id.startsWith("/")) {
      id = id.substring(1);
    }

    if (null != agentRegister) {
      String myId = agentRegister.getMyId();
      if (id.startsWith(myId)) {
        id = id.substring(agentRegister.getMyId().length());
      }
    }

    String clientPrefix = "/client:";
    int index = id.indexOf(clientPrefix);
    if (index > -1) {
      id = id.substring(index + clientPrefix.length());
      if (id.contains("/")) {
        id = id.substring(0, id.indexOf('/'));
      }
      return id;
    } else {
      // No client prefix in the string, cannot determine client id
      return null;
    }
  }

}
