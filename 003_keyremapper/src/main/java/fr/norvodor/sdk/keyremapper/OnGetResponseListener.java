/*
 * Declares a single-method callback through which a string response is passed to its implementer.
 */
package fr.norvodor.sdk.keyremapper;

public interface OnGetResponseListener {

    void onGetResponse(String response);
}
