/*
 * The calls the page can make through its JavaScript bridge: location, media and camera pickers,
 * and platform checks.
 */
package de.tellavio.webview;

public interface TellavioWebViewBridge {
    void requestLocation();
    void openMediaPicker(String options);
    void openCameraPicker(String options);
    boolean isNativeAndroid();
    boolean isNativeIOS();
}
