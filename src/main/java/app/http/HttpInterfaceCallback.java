/*
 * Callback that receives a RequestData result through its single method.
 */
package app.http;

public interface HttpInterfaceCallback
{
    public void httpInterfaceCallback(RequestData httpInterfaceReturnData);
}
