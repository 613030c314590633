/*
 * Converts between Kotlin domain objects and the JSON that the station API sends and receives.
 * Builders like registrationBody and verificationBody return JSON strings, while parsers turn
 * response strings into domain objects. Every parser uses getX lookups, so a missing or mistyped
 * required field throws JSONException rather than yielding a default.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RegisteredStationDestination
import com.dorvonor.carrier.domain.StationIssuedQr
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import org.json.JSONObject

object StationApiJson {
  /**
   * A null label or destination is written as JSONObject.NULL, so the key is still sent with a
   * JSON null; putting a Kotlin null would drop the key instead.
   */
  fun registrationBody(terminalId: String, terminalLabel: String?, stationId: String, destination: DestinationConfig?): String =
    JSONObject().put("terminal_id", terminalId).put("terminal_label", terminalLabel ?: JSONObject.NULL).put("station_id", stationId)
      .put("destination", destination?.let { JSONObject().put("label", it.label).put("latitude", it.latitude).put("longitude", it.longitude).put("radius_m", it.radiusMeters) } ?: JSONObject.NULL).toString()

  fun parseEnrollment(baseUrl: String, json: String): StationTerminalEnrollment {
    val root=JSONObject(json); val st=root.getJSONObject("station"); val dest=st.getJSONObject("destination")
    // terminal_label becomes null when it is absent, JSON null or blank. The destination label
    // fills both its own field and the DestinationConfig, and station_credential comes from the
    // root rather than from station.
    return StationTerminalEnrollment(baseUrl, st.getString("terminal_id"), st.takeIf { it.has("terminal_label") && !it.isNull("terminal_label") }?.optString("terminal_label")?.takeIf { it.isNotBlank() }, st.getString("station_id"), dest.getString("label"), DestinationConfig(dest.getString("label"), dest.getDouble("latitude"), dest.getDouble("longitude"), dest.getDouble("radius_m")), root.getString("station_credential"))
  }

  fun parseIssuedQr(json: String): StationIssuedQr {
    val root=JSONObject(json); val st=root.getJSONObject("station")
    // All four epoch-millisecond times are required longs, and server_time lets callers compare
    // them with the server clock.
    return StationIssuedQr(root.getString("token"), st.getString("station_id"), st.getJSONObject("destination").getString("label"), root.getLong("issued_at_epoch_ms"), root.getLong("expires_at_epoch_ms"), root.getLong("refresh_after_epoch_ms"), root.getLong("server_time_epoch_ms"))
  }

  /**
   * The token and verification ID go with the session's organization, trip and session IDs, so the
   * server can tie the proof to that trip.
   */
  fun verificationBody(token: String, verificationId: String, session: TrackingSession, deviceId: String): String =
    JSONObject().put("token", token).put("verification_id", verificationId).put("organization_id", session.organizationId)
      .put("trip_id", session.tripId).put("session_id", session.sessionId).put("device_id", deviceId).toString()

  fun parseVerification(json: String): VerifiedStationArrivalProof {
    // A response with verified false throws IllegalArgumentException before the proof object is
    // read.
    val root=JSONObject(json); require(root.getBoolean("verified")) { "server did not verify the station proof" }; val proof=root.getJSONObject("proof")
    return VerifiedStationArrivalProof(proof.getString("proof_id"), proof.getString("verification_id"), proof.getString("organization_id"), proof.getString("trip_id"), proof.getString("session_id"), proof.getString("station_id"), proof.getJSONObject("destination").getString("label"), proof.getLong("verified_at_epoch_ms"))
  }

  fun parseRegisteredDestinations(json: String): List<RegisteredStationDestination> {
    // Only the exact schema string is accepted, and any other version throws before any
    // destination is parsed.
    val root=JSONObject(json); require(root.getString("schema_version")=="station.destinations.v1") { "unsupported station destination schema" }
    val array=root.getJSONArray("destinations")
    // Keeps server order; an empty array gives an empty list.
    return List(array.length()) { index ->
      val item=array.getJSONObject(index)
      RegisteredStationDestination(item.getString("station_id"), item.getString("kind"), DestinationConfig(item.getString("label"), item.getDouble("latitude"), item.getDouble("longitude"), item.getDouble("radius_m")), item.getString("destination_fingerprint"), item.getLong("updated_at_epoch_ms"))
    }
  }
}
