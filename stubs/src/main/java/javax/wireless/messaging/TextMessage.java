/*
 * Stand-in for the WMA (JSR-120) text message, which MicroEmulator 2.0.4 does not provide.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
