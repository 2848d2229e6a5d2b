/*
 * Stand-in for the WMA (JSR-120) message type, which MicroEmulator 2.0.4 does not provide.
 */
package javax.wireless.messaging;

public interface Message {
}
