// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common), which no registry
// here serves. It carries method calls between the app and the Dart side without byte encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Installs the handler that answers the Dart side's calls on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the app to the Dart side. */
    void send(String channel, MethodCall call);
}
