/*
 * Turns the server's answer to a PFX request into raw PKCS#12 bytes for a DSSPfxNetworkCallback.
 * On success it parses the response body as JSON, Base64-decodes its "pfx" string and hands the
 * bytes on. Any failure along that path is logged and reported as a cannot-parse-response network
 * error, while network errors are forwarded unchanged.
 */
package ru.zaltevio.mydss.sdk.v2;

import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPfxNetworkCallback;

class PfxFetchCallbackAdapter implements DSSNetworkCallback
        {
final DSSNetworkManager outer;
final NetResponse response;
final DSSPfxNetworkCallback callback;

    PfxFetchCallbackAdapter(
    DSSNetworkManager outer,
    NetResponse response,
    DSSPfxNetworkCallback callback)
            {
            this.outer = outer;
            // The response is held by reference and read only when success runs, so its body must
            // be filled in before that call.
            this.response = response;
            this.callback = callback;
            }

@Override
    public void error(DSSNetworkError error)
            {
            CallbackInvoker.finishWithError(callback, error);
            }

@Override
    public void success()
            {
                try
                    {
                    JSONObject json = new JSONObject(response.body);
                    //Import PFX from BASE64 body
                    byte[] p12 = ByteUtils.decodeBase64(json.getString("pfx"));
                    // A null from the decoder is turned into an exception so it takes the same
                    // error path as bad JSON.
                    if(p12 == null)
                        throw new IllegalStateException("Imported PFX is null");
                    //Log the PFX size and pass it to the callback
                    DssLog.info("NetworkManager", "Got Pfx of size " + p12.length + " bytes");
                    CallbackInvoker.finishWithSuccess(callback, p12);
                    }
                        catch (Exception ex)  //Failed to handle JSON or decoded invalid PFX data
                        {
                        DssLog.error("NetworkManager", "Failed to parse PFX from server", ex);
                        CallbackInvoker.finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
                        }
            }
        }
