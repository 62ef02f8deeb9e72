/*
 * Connection modes that Gson serializes as the lowercase strings offline, master and online.
 */
package app.logging;

import com.google.gson.annotations.SerializedName;

public enum ConnectionMode {
  @SerializedName("offline") OFFLINE,
  @SerializedName("master") MASTER,
  @SerializedName("online") ONLINE
}
